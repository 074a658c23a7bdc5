// Substituto do site do jogo (o host que Sessao.chamar chama), nesta maquina: emite o codigo de
// seguranca (POST /api/mfa/codigo) para um token de sessao conhecido, com um codigo novo de 6
// digitos e sua validade; responde "erro" como Sessao.chamar le nos outros casos.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class SiteJogo {
    private final HttpsServer servidor;
    private final int validade;
    private final SecureRandom sorte = new SecureRandom();
    /** token -> se a conta tem aparelho com codigo de seguranca. */
    private final Map<String, Boolean> contas = new ConcurrentHashMap<>();
    /** Codigos emitidos, em ordem. */
    public final List<String> codigos = new CopyOnWriteArrayList<>();

    /** Sobe no endereco do nome do site (apontado para esta maquina pelo arquivo de hosts). */
    public SiteJogo(int validadeSegundos) throws Exception {
        validade = validadeSegundos;
        servidor = Https.servidor(new InetSocketAddress(InetAddress.getByName("servidor-jogo.example"), 443));
        servidor.createContext("/api/mfa/codigo", this::codigo);
        servidor.start();
    }

    public void conta(String token, boolean comAparelho) {
        contas.put(token, comAparelho);
    }

    public void parar() {
        servidor.stop(0);
    }

    private void codigo(HttpExchange troca) throws IOException {
        String auth = String.valueOf(troca.getRequestHeaders().getFirst("Authorization"));
        Boolean comAparelho = auth.startsWith("Bearer ") ? contas.get(auth.substring(7)) : null;
        JSONObject corpo = new JSONObject();
        int status;
        try {
            if (!"POST".equals(troca.getRequestMethod())) {
                status = 405;
                corpo.put("erro", "Use POST.");
            } else if (comAparelho == null) {
                status = 401;
                corpo.put("erro", "Sessão inválida.");
            } else if (!comAparelho) {
                status = 404;
                corpo.put("erro", "Nenhum aparelho com código de segurança.");
            } else {
                String codigo = String.format("%06d", sorte.nextInt(1_000_000));
                codigos.add(codigo);
                status = 200;
                corpo.put("codigo", codigo).put("validade", validade);
            }
        } catch (org.json.JSONException impossivel) {
            throw new IOException(impossivel);
        }
        byte[] bytes = corpo.toString().getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(status, bytes.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(bytes);
        }
    }
}
