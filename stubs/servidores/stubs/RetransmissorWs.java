// Stand-in do host de rota (atras de uma CDN): um relay WebSocket sobre TLS na porta 443. O caminho
// /<porta> diz a porta do servidor do jogo e ?saida=6 pede a saida por IPv6; cada mensagem binaria
// vai para o servidor do jogo e cada leitura dele volta como mensagem. A resposta do handshake traz
// o cabecalho cf-ray, como a CDN.
package stubs;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public final class RetransmissorWs extends WebSocketServer {
    /** O ponto da CDN que este host faz de conta ser. */
    public static final String COLO = "GRU";

    private final String jogo;
    private final CountDownLatch pronto = new CountDownLatch(1);
    private Exception falha;

    private RetransmissorWs(String host, String jogo) {
        super(new InetSocketAddress(host, 443));
        this.jogo = jogo;
    }

    /** Escuta em host:443 com a chave de servidor.chaves e repassa para o servidor do jogo em jogo. */
    public static RetransmissorWs iniciar(String host, String jogo) throws Exception {
        RetransmissorWs r = new RetransmissorWs(host, jogo);
        r.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(Https.contexto()));
        r.setReuseAddr(true);
        r.setTcpNoDelay(true);
        r.setDaemon(true);
        r.start();
        r.pronto.await();
        if (r.falha != null) throw r.falha;
        return r;
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket ws, Draft d, ClientHandshake pedido)
            throws InvalidDataException {
        ServerHandshakeBuilder resposta = super.onWebsocketHandshakeReceivedAsServer(ws, d, pedido);
        resposta.put("cf-ray", Long.toHexString(new Random().nextLong()) + "-" + COLO);
        return resposta;
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake pedido) {
        try {
            URI uri = URI.create(pedido.getResourceDescriptor());
            boolean seis = "saida=6".equals(uri.getQuery());
            InetAddress destino = Arrays.stream(InetAddress.getAllByName(jogo))
                    .filter(a -> seis == a instanceof Inet6Address)
                    .findFirst()
                    .orElseThrow(() -> new IOException("sem saida IPv" + (seis ? 6 : 4) + " para " + jogo));
            Socket s = new Socket(destino, Integer.parseInt(uri.getPath().substring(1)));
            s.setTcpNoDelay(true);
            ws.setAttachment(s);
            Thread volta = new Thread(() -> {
                byte[] buf = new byte[16384];
                try (s) {
                    for (int n; (n = s.getInputStream().read(buf)) > 0; ) ws.send(Arrays.copyOf(buf, n));
                } catch (Exception fim) {
                }
                ws.close();
            }, "relay-volta");
            volta.setDaemon(true);
            volta.start();
        } catch (Exception e) {
            ws.close(1011, e.getMessage());
        }
    }

    @Override
    public void onMessage(WebSocket ws, ByteBuffer mensagem) {
        byte[] dados = new byte[mensagem.remaining()];
        mensagem.get(dados);
        try {
            ws.<Socket>getAttachment().getOutputStream().write(dados);
        } catch (IOException e) {
            ws.close(1011, e.getMessage());
        }
    }

    @Override
    public void onMessage(WebSocket ws, String mensagem) {
        // so mensagens binarias
    }

    @Override
    public void onClose(WebSocket ws, int codigo, String motivo, boolean remoto) {
        Socket s = ws.getAttachment();
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        if (ws != null) return;
        falha = e; // o servidor nao abriu
        pronto.countDown();
    }

    @Override
    public void onStart() {
        pronto.countDown();
    }
}
