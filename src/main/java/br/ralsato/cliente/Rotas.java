package br.ralsato.cliente;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rotas da ponte, lidas de assets/rotas.json, com medicao da latencia ate a
 * resposta da lista de servidores.
 */
public final class Rotas {

  private static final String PREFS = "rotas";

  /** Uma rota do conjunto. */
  public static final class Rota {
    public String nome = "";
    public String cidade = "";
    /** Host do WebSocket (ou do TCP, na rota direta). */
    public String host = "";
    /** IP/alias em que o jogo conecta. */
    public String alias = "";
    public int entrada;
    public int saida;
    /** Ordem de exibicao. */
    public int ordem;
    /** 0 = porta padrao. */
    public int porta;
    public boolean padrao;
    /** Rota sem WebSocket: a medicao conecta direto por TCP no host. */
    public boolean direta;
  }

  /** Resultado da medicao de uma rota. */
  public static final class Medida {
    public long media = -1;   // ms; -1 = nao respondeu
    public long minimo = -1;
    public String erro;       // motivo quando media < 0
    public String familia = ""; // camada de transporte usada
    public String colo = "";
  }

  /** Pede a lista de servidores (C1 04 F4 06). */
  private static final byte[] PEDIDO_LISTA = {(byte) 0xc1, 0x04, (byte) 0xf4, 0x06};

  private Rotas() {}

  /** Carrega as rotas de assets/rotas.json, ordenadas por ordem. */
  public static List<Rota> carregar(Context ctx) {
    List<Rota> out = new ArrayList<>();
    try (InputStream in = ctx.getAssets().open("rotas.json")) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
      JSONArray arr = new JSONArray(baos.toString("UTF-8"));
      for (int i = 0; i < arr.length(); i++) {
        JSONObject o = arr.getJSONObject(i);
        Rota r = new Rota();
        r.nome = o.optString("nome", "");
        // cidade defaults to nome, saida to 4 and ordem to the position in the file.
        r.cidade = o.optString("cidade", r.nome);
        r.host = o.optString("host", "");
        r.alias = o.optString("alias", "");
        r.entrada = o.optInt("entrada", 0);
        r.saida = o.optInt("saida", 4);
        r.ordem = o.optInt("ordem", i);
        r.porta = o.optInt("porta", 0);
        r.padrao = o.optBoolean("padrao", false);
        r.direta = o.optBoolean("direta", false);
        // A direct route with no alias uses its host as the alias.
        if (r.direta && r.alias.isEmpty()) r.alias = r.host;
        if (!r.host.isEmpty()) out.add(r);
      }
    } catch (Exception ignored) {
      // Any read or parse error gives an empty list, never a partial one.
      out.clear();
    }
    // The sort is stable, so routes with equal ordem keep their order in the file.
    Collections.sort(out, new Comparator<Rota>() {
      @Override
      public int compare(Rota x, Rota y) {
        return Integer.compare(x.ordem, y.ordem);
      }
    });
    return out;
  }

  /**
   * Mede a rota pedindo a lista de servidores varias vezes pelo CanalWs e
   * cronometrando cada resposta.
   */
  public static Medida medir(Rota rota, int portaEntrada, int amostras, String ua) {
    if (rota.direta) {
      // A direct route falls back to portaEntrada rather than 443.
      return medirDireta(rota, rota.porta > 0 ? rota.porta : portaEntrada, amostras);
    }
    Medida m = new Medida();
    String path = "/" + portaEntrada + (rota.saida == 6 ? "?saida=6" : "");
    int porta = rota.porta > 0 ? rota.porta : 443;
    try (CanalWs ws = CanalWs.abrir(rota.host, porta, path, rota.entrada, ua, 4000)) {
      m.familia = ws.familia;
      m.colo = ws.colo;
      long soma = 0;
      int ok = 0;
      for (int i = 0; i < amostras; i++) {
        long inicio = System.nanoTime();
        ws.enviar(PEDIDO_LISTA);
        byte[] pacote = null;
        // Packets that are not the list are skipped. Their time counts toward the sample.
        while ((pacote = ws.receber()) != null) {
          if (ehLista(pacote)) break;
        }
        if (pacote == null) {
          m.erro = "canal fechado";
          break;
        }
        // Milliseconds are truncated, so a reply faster than 1 ms counts as 0.
        long ms = (System.nanoTime() - inicio) / 1_000_000L;
        soma += ms;
        ok++;
        if (m.minimo < 0 || ms < m.minimo) m.minimo = ms;
        try {
          Thread.sleep(120); // pausa entre amostras
        } catch (InterruptedException e) {
          break;
        }
      }
      // The average is rounded over successful samples only. For example, a sum of 250 over 3
      // samples gives 83.
      if (ok > 0) m.media = Math.round((double) soma / ok);
      else if (m.erro == null) m.erro = "sem resposta";
    } catch (IOException e) {
      // An exception here leaves media at -1, even if some samples already set minimo.
      m.erro = e.getMessage();
    }
    return m;
  }

  /** Medicao da rota direta: TCP puro no host. */
  private static Medida medirDireta(Rota rota, int porta, int amostras) {
    Medida m = new Medida();
    m.familia = "tcp";
    try (Socket s = new Socket()) {
      s.connect(new InetSocketAddress(rota.host, porta), 4000);
      // A read waiting more than 4 s throws, and the catch below records that as erro.
      s.setSoTimeout(4000);
      s.setTcpNoDelay(true);
      InputStream in = s.getInputStream();
      OutputStream out = s.getOutputStream();
      long soma = 0;
      int ok = 0;
      for (int i = 0; i < amostras; i++) {
        long inicio = System.nanoTime();
        out.write(PEDIDO_LISTA);
        out.flush();
        byte[] pacote = null;
        while ((pacote = lerPacote(in)) != null) {
          if (ehLista(pacote)) break;
        }
        if (pacote == null) {
          m.erro = "canal fechado";
          break;
        }
        long ms = (System.nanoTime() - inicio) / 1_000_000L;
        soma += ms;
        ok++;
        if (m.minimo < 0 || ms < m.minimo) m.minimo = ms;
        try {
          Thread.sleep(120);
        } catch (InterruptedException e) {
          break;
        }
      }
      if (ok > 0) m.media = Math.round((double) soma / ok);
      else if (m.erro == null) m.erro = "sem resposta";
    } catch (IOException e) {
      m.erro = e.getMessage();
    }
    return m;
  }

  /** Le um pacote MU do stream (cabecalho classico). null = fim ou cabecalho invalido. */
  private static byte[] lerPacote(InputStream in) throws IOException {
    int b0 = in.read();
    if (b0 < 0) return null;
    int len;
    byte[] pac;
    int pos;
    // For C1/C3 the single length byte includes the header, so anything below 2 is rejected. For
    // C2/C4 the length is big-endian and must be at least 3.
    if (b0 == 0xc1 || b0 == 0xc3) {
      len = in.read();
      if (len < 0) return null;
      if (len < 2) return null;
      pac = new byte[len];
      pac[0] = (byte) b0;
      pac[1] = (byte) len;
      pos = 2;
    } else if (b0 == 0xc2 || b0 == 0xc4) {
      int hi = in.read();
      int lo = in.read();
      if (hi < 0 || lo < 0) return null;
      len = (hi << 8) | lo;
      if (len < 3) return null;
      pac = new byte[len];
      pac[0] = (byte) b0;
      pac[1] = (byte) (len >> 8);
      pac[2] = (byte) len;
      pos = 3;
    } else {
      return null; // cabecalho desconhecido
    }
    // read may return fewer bytes than asked, so this loops until the packet is full.
    while (pos < len) {
      int r = in.read(pac, pos, len - pos);
      if (r < 0) return null;
      pos += r;
    }
    return pac;
  }

  private static boolean ehLista(byte[] p) {
    if (p.length < 4) return false;
    int b0 = p[0] & 0xff;
    // c1/c3: codigo no byte 2; demais: no byte 3
    if (b0 == 0xc1 || b0 == 0xc3) return (p[2] & 0xff) == 0xf4;
    return (p[3] & 0xff) == 0xf4;
  }

  // ---- preferencia salva ----

  public static String escolhida(Context ctx) {
    // Returns "" when no route was ever saved.
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("alias", "");
  }

  public static void escolher(Context ctx, String alias) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("alias", alias).apply();
  }
}
