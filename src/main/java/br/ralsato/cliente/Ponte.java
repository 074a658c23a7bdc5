/*
 * Runs a single process-wide local TCP bridge: it listens on the route alias and, for each
 * accepted game connection, opens a CanalWs to the route host. One thread pumps game bytes up the
 * WebSocket, while the connection thread writes received messages back to the game. On ports other
 * than voice, incoming messages first pass through a Reescritor, which reassembles packets split
 * across messages, writes the alias over the server address in redirect packets and opens a
 * listener on the announced port. Listeners live in ouvintes, guarded by its own monitor; parar
 * sets parada and closes them, which ends each accept loop.
 */
package br.ralsato.cliente;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Ponte local. Escuta no alias da rota, nas portas que o jogo usa, e repassa
 * cada conexao aceita por um CanalWs aberto no host da rota.
 */
final class Ponte {

  private static final String TAG = "MUUNIT-PONTE";
  private static final int TIMEOUT_MS = 8000;

  /**
   * The one active bridge, replaced only inside the static synchronized methods.
   */
  private static Ponte atual;

  private final String alias;
  private final String host;
  private final int portaWs;
  private final int saida;
  private final int entrada;
  private final int portaConnect;
  private final int portaVoz;
  private final String userAgent;

  private final Map<Integer, ServerSocket> ouvintes = new HashMap<>();
  private volatile boolean parada;

  private Ponte(Rotas.Rota r, int portaConnect, int portaVoz, String ua) {
    this.alias = r.alias;
    this.host = r.host;
    // A route port of zero or less falls back to 443.
    this.portaWs = r.porta > 0 ? r.porta : 443;
    this.saida = r.saida;
    this.entrada = r.entrada;
    this.portaConnect = portaConnect;
    this.portaVoz = portaVoz;
    this.userAgent = ua;
  }

  static synchronized void iniciar(Rotas.Rota r, int portaConnect, int portaVoz,
                                   String userAgent) throws IOException {
    // The existing bridge is kept when alias, host and saida match, even if the requested ports,
    // entrada or user agent differ.
    Ponte existente = atual;
    if (existente != null
        && existente.alias.equals(r.alias)
        && existente.host.equals(r.host)
        && existente.saida == r.saida) {
      return;
    }
    parar();
    Ponte p = new Ponte(r, portaConnect, portaVoz, userAgent);
    // A bind failure on the connect port propagates with atual left null, because parar already
    // ran; a voice port failure is only logged by garantir.
    p.ouvir(portaConnect);
    if (portaVoz > 0) p.garantir(portaVoz);
    atual = p;
    Log.i(TAG, "ponte " + r.alias + " -> wss://" + r.host + " (" + r.nome + ")");
  }

  static synchronized String aliasVoz() {
    // The alias is returned only if the voice listener actually bound; otherwise the result is
    // empty.
    if (atual == null || atual.portaVoz <= 0) return "";
    synchronized (atual.ouvintes) {
      return atual.ouvintes.containsKey(atual.portaVoz) ? atual.alias : "";
    }
  }

  static synchronized void parar() {
    Ponte p = atual;
    if (p == null) return;
    p.parada = true;
    synchronized (p.ouvintes) {
      for (ServerSocket s : p.ouvintes.values()) {
        try {
          s.close();
        } catch (IOException ignored) {
        }
      }
      p.ouvintes.clear();
    }
    atual = null;
  }

  private void ouvir(int porta) throws IOException {
    synchronized (ouvintes) {
      // A repeated port is a no-op, and no listener opens after parada, so redirects seen during
      // shutdown cannot reopen ports.
      if (parada || ouvintes.containsKey(porta)) return;
      ServerSocket ss = new ServerSocket();
      ss.setReuseAddress(true);
      try {
        // If bind fails, the socket is closed before rethrowing, so no half-open listener is left;
        // 16 is the accept backlog.
        ss.bind(new InetSocketAddress(InetAddress.getByName(alias), porta), 16);
      } catch (IOException e) {
        ss.close();
        throw e;
      }
      ouvintes.put(porta, ss);
      Thread t = new Thread(() -> aceitar(ss, porta), "ponte-" + porta);
      t.setDaemon(true);
      t.start();
    }
  }

  private void garantir(int porta) {
    if (porta <= 0 || porta > 65535) return;
    try {
      ouvir(porta);
    } catch (IOException e) {
      Log.w(TAG, "nao abriu " + alias + ":" + porta + ": " + e.getMessage());
    }
  }

  private void aceitar(ServerSocket ss, int porta) {
    while (!parada) {
      final Socket cliente;
      try {
        // accept throws once parar closes the socket, which ends this loop.
        cliente = ss.accept();
      } catch (IOException e) {
        return;
      }
      Thread t = new Thread(() -> atender(cliente, porta), "ponte-con-" + porta);
      t.setDaemon(true);
      t.start();
    }
  }

  private void atender(Socket sock, int porta) {
    CanalWs ws = null;
    try {
      sock.setTcpNoDelay(true);
      // For port 55901 with saida 6 the path is "/55901?saida=6"; otherwise it is just "/55901".
      String path = "/" + porta + (saida == 6 ? "?saida=6" : "");
      ws = CanalWs.abrir(host, portaWs, path, entrada, userAgent, TIMEOUT_MS);
      ws.semTimeout();
      Log.i(TAG, "porta " + porta + " aberta por " + ws.familia + " (" + ws.colo + ")");

      final CanalWs ws0 = ws;
      final InputStream entradaJogo = sock.getInputStream();
      Thread sobe = new Thread(() -> {
        byte[] buf = new byte[16384];
        int n;
        try {
          while ((n = entradaJogo.read(buf)) > 0) {
            // Each send gets its own copy because buf is reused on the next read. When the game
            // side ends, the finally block closes ws, which also stops the receive loop below.
            ws0.enviar(Arrays.copyOf(buf, n));
          }
        } catch (IOException ignored) {
        } finally {
          ws0.close();
        }
      }, "ponte-sobe-" + porta);
      sobe.setDaemon(true);
      sobe.start();

      OutputStream saidaJogo = sock.getOutputStream();
      // Voice traffic is forwarded untouched; the connect port uses classic framing, and every
      // other port uses the 8-byte-header framing.
      Reescritor reescritor = porta == portaVoz
          ? null
          : new Reescritor(porta != portaConnect);
      byte[] pacote;
      while ((pacote = ws.receber()) != null) {
        if (reescritor != null) pacote = reescritor.processar(pacote);
        // An empty result means the whole message is held in resto until more bytes arrive.
        if (pacote.length > 0) {
          saidaJogo.write(pacote);
          saidaJogo.flush();
        }
      }
    } catch (IOException e) {
      Log.w(TAG, "porta " + porta + ": " + e.getMessage());
    } finally {
      if (ws != null) ws.close();
      try {
        sock.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * Troca o IP dos pacotes que mandam o jogo conectar em outro servidor pelo
   * alias da ponte e abre a porta indicada nele.
   */
  private final class Reescritor {
    private final boolean olc;
    /**
     * The alias in ASCII, zero-padded to 16 bytes; at most 15 bytes are copied, so the last byte
     * is always zero.
     */
    private final byte[] ip = new byte[16];
    private boolean apertoFeito;
    /**
     * Holds the tail of an incomplete packet for the next processar call.
     */
    private byte[] resto = new byte[0];

    Reescritor(boolean olc) {
      this.olc = olc;
      byte[] alvo = alias.getBytes(StandardCharsets.US_ASCII);
      System.arraycopy(alvo, 0, ip, 0, Math.min(alvo.length, ip.length - 1));
    }

    /**
     * The result is -1 while the header is incomplete, the declared length for C1/C3 (one byte) or
     * C2/C4 (two bytes, big-endian), or 0 for an unknown lead byte; for example, C2 01 0A gives
     * 266.
     */
    private int tamanhoClassico(byte[] b, int pos, int limite) {
      int restante = limite - pos;
      if (restante < 2) return -1;
      int tipo = b[pos] & 0xff;
      if (tipo == 0xc1 || tipo == 0xc3) return b[pos + 1] & 0xff;
      if (tipo == 0xc2 || tipo == 0xc4) {
        if (restante < 3) return -1;
        return ((b[pos + 1] & 0xff) << 8) | (b[pos + 2] & 0xff);
      }
      return 0;
    }

    private void gravarIp(byte[] b, int offset) {
      System.arraycopy(ip, 0, b, offset, ip.length);
      // The port is little-endian after the 16 address bytes, so 95 DA gives 0xDA95 = 55957.
      // Callers require tam >= 22 from offset pos+4, so these bytes exist.
      int porta = (b[offset + ip.length] & 0xff)
          | ((b[offset + ip.length + 1] & 0xff) << 8);
      garantir(porta);
    }

    private void dentroDoOlc(byte[] b, int ini, int fim) {
      // Classic packets nested after the 8-byte header are scanned; the scan stops at the first
      // short or overrunning one.
      int pos = ini + 8;
      while (pos < fim) {
        int tam = tamanhoClassico(b, pos, fim);
        if (tam < 3) return;
        int limite = pos + tam;
        if (limite > fim) return;
        int id = b[pos] & 0xff;
        if (id == 0xc1 && tam >= 22 && (b[pos + 2] & 0xff) == 0xb1 && b[pos + 3] == 0) {
          gravarIp(b, pos + 4);
        }
        pos = limite;
      }
    }

    byte[] processar(byte[] novo) {
      byte[] total = new byte[resto.length + novo.length];
      System.arraycopy(resto, 0, total, 0, resto.length);
      System.arraycopy(novo, 0, total, resto.length, novo.length);

      ByteArrayOutputStream saida = new ByteArrayOutputStream(total.length);
      int pos = 0;
      while (pos < total.length) {
        if (olc) {
          if (!apertoFeito) {
            if (total.length - pos < 8) break;
            saida.write(total, pos, 8);
            pos += 8;
            apertoFeito = true;
            continue;
          }
          if (total.length - pos < 8) break;
          // The length is little-endian in bytes 4 to 7 and excludes the 8-byte header.
          long tamanhoOlc = (total[pos + 4] & 0xffL)
              | ((total[pos + 5] & 0xffL) << 8)
              | ((total[pos + 6] & 0xffL) << 16)
              | ((total[pos + 7] & 0xffL) << 24);
          // A length over 1 MiB is not parsed; the rest passes through raw and resto becomes
          // empty.
          if (tamanhoOlc > 1024 * 1024) {
            saida.write(total, pos, total.length - pos);
            pos = total.length;
            break;
          }
          int tam = (int) tamanhoOlc + 8;
          if (total.length - pos < tam) break;
          int id = (total[pos] & 0xff) | ((total[pos + 1] & 0xff) << 8);
          // Only id 11, read little-endian from bytes 0 and 1, carries nested redirects.
          if (id == 11) dentroDoOlc(total, pos, pos + tam);
          saida.write(total, pos, tam);
          pos += tam;
          continue;
        }

        int tam = tamanhoClassico(total, pos, total.length);
        if (tam < 0) break;
        // An unknown lead byte, or a declared length below 2, stops parsing and forwards the
        // remainder unchanged.
        if (tam < 2) {
          saida.write(total, pos, total.length - pos);
          pos = total.length;
          break;
        }
        if (total.length - pos < tam) break;
        int tipo = total[pos] & 0xff;
        // A C1 F4 03 packet of at least 22 bytes has the address at bytes 4 to 19 and the port at
        // bytes 20 and 21.
        if (tipo == 0xc1
            && tam >= 22
            && (total[pos + 2] & 0xff) == 0xf4
            && total[pos + 3] == 0x03) {
          gravarIp(total, pos + 4);
        }
        saida.write(total, pos, tam);
        pos += tam;
      }
      resto = Arrays.copyOfRange(total, pos, total.length);
      return saida.toByteArray();
    }
  }
}
