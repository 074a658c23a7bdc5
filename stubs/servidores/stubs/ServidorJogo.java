// Stand-in do servidor do jogo: na porta de connect responde ao pedido da lista de servidores
// (C1 04 F4 06) com a lista e ao pedido de um servidor (C1 06 F4 03 + indice) com o endereco dele
// (C1 16 F4 03, 16 bytes de endereco, porta little-endian); na porta do jogo, que ele tambem escuta,
// responde a abertura de 8 bytes com a sua e manda um pacote OLC id 11 com o redirecionamento
// C1 16 B1 00 para si mesmo.
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class ServidorJogo implements Closeable {
    private interface Atender {
        void atender(Socket s, DataInputStream in, OutputStream out) throws IOException;
    }

    /** A porta do jogo (servidor de indice 0 da lista). */
    public final int portaJogo;
    private final ServerSocket connect;
    private final ServerSocket jogo;

    public ServidorJogo(String host, int portaConnect) throws IOException {
        connect = ouvir(host, portaConnect, this::connect);
        jogo = ouvir(host, 0, this::jogo);
        portaJogo = jogo.getLocalPort();
    }

    private static ServerSocket ouvir(String host, int porta, Atender a) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(host, porta));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    Thread c = new Thread(() -> {
                        try (s) {
                            a.atender(s, new DataInputStream(s.getInputStream()), s.getOutputStream());
                        } catch (IOException fim) {
                        }
                    }, "jogo-con-" + porta);
                    c.setDaemon(true);
                    c.start();
                } catch (IOException fechado) {
                    return;
                }
            }
        }, "jogo-" + porta);
        t.setDaemon(true);
        t.start();
        return ss;
    }

    private void connect(Socket s, DataInputStream in, OutputStream out) throws IOException {
        for (int tipo = in.read(); tipo == 0xc1; tipo = in.read()) {
            byte[] p = new byte[in.readUnsignedByte()];
            in.readFully(p, 2, p.length - 2);
            if (p[2] != (byte) 0xf4) continue;
            if (p[3] == 0x06) {
                // C2, tamanho, F4 06, quantos servidores (2 bytes), e por servidor: indice LE, carga, 0
                out.write(new byte[] {(byte) 0xc2, 0, 11, (byte) 0xf4, 0x06, 0, 1, 0, 0, 0, 0});
            } else if (p[3] == 0x03 && p.length >= 6 && p[4] == 0 && p[5] == 0) {
                out.write(endereco(s, 0xf4, 0x03));
            }
        }
    }

    private void jogo(Socket s, DataInputStream in, OutputStream out) throws IOException {
        byte[] abertura = new byte[8];
        in.readFully(abertura);
        byte[] redirecionamento = endereco(s, 0xb1, 0x00);
        ByteBuffer r = ByteBuffer.allocate(8 + 8 + redirecionamento.length).order(ByteOrder.LITTLE_ENDIAN);
        r.put(abertura).putShort((short) 11).putShort((short) 0).putInt(redirecionamento.length).put(redirecionamento);
        out.write(r.array());
        while (in.read() >= 0) {
            // o resto do que o cliente manda e descartado ate ele fechar
        }
    }

    /** C1 16, codigo, subcodigo, o endereco desta conexao em ASCII (16 bytes) e a porta do jogo LE. */
    private byte[] endereco(Socket s, int codigo, int sub) {
        byte[] ip = s.getLocalAddress().getHostAddress().getBytes(StandardCharsets.US_ASCII);
        ByteBuffer p = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        p.put((byte) 0xc1).put((byte) 22).put((byte) codigo).put((byte) sub).put(ip, 0, Math.min(ip.length, 15));
        return p.putShort(20, (short) portaJogo).array();
    }

    @Override
    public void close() throws IOException {
        connect.close();
        jogo.close();
    }
}
