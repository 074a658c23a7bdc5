/*
 * Keeps the site session in a private preferences file and makes the JSON HTTP calls to the site.
 * chamar opens the connection, sets timeouts and identifying headers, including the hashed machine
 * id from maquina(), and adds the bearer token when there is one. It then writes the optional body
 * and reads the response or error stream into a Resposta. Its erro field is null on success.
 * Otherwise it holds the server's "erro" text, a generic message for status 400 and above, or a
 * connection message with status 0. chamar does blocking network I/O, so it cannot run on the
 * Android main thread.
 */
package br.ralsato.cliente;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sessão com o site: guarda token e login nas preferências privadas do app e
 * faz as chamadas JSON com o token no cabeçalho.
 */
public final class Sessao {
    private static final String PREFS = "sessao";

    /**
     * Result of one call; dados is never null, and it is an empty object when the site did not
     * return JSON.
     */
    public static final class Resposta {
        public int status;
        public JSONObject dados = new JSONObject();
        public String erro; // null = sucesso

        boolean ok() { return erro == null; }
    }

    private final Context contexto;
    private final SharedPreferences prefs;

    public Sessao(Context contexto) {
        // Keeps the application context, so a Sessao held for a long time does not keep an
        // Activity alive.
        this.contexto = contexto.getApplicationContext();
        this.prefs = this.contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String token() { return prefs.getString("token", null); }
    public String login() { return prefs.getString("login", ""); }
    public String nome() { return prefs.getString("nome", ""); }
    /**
     * An empty token counts as logged out, the same as a missing one.
     */
    public boolean logado() { var t = token(); return t != null && !t.isEmpty(); }

    /** Último login guardado; continua gravado depois de limpar(). */
    public String ultimoLogin() { return prefs.getString("ultimo_login", ""); }

    /**
     * ultimo_login is written together with login so that it survives limpar().
     */
    public void guardar(String token, String login, String nome) {
        prefs.edit().putString("token", token).putString("login", login).putString("nome", nome)
                .putString("ultimo_login", login) // apply(): grava fora da thread de UI
                .apply();
    }

    public void limpar() {
        var ultimo = ultimoLogin(); // encerrar o token não apaga a memória da última conta
        // The Editor always applies clear() before the puts, whatever the call order, so
        // ultimo_login is written back after the wipe.
        prefs.edit().clear().putString("ultimo_login", ultimo).apply();
    }

    /**
     * Identificador de máquina estável: SHA-256 do ANDROID_ID com o nome do
     * pacote, em hexadecimal. Vazio se algo falhar.
     */
    public String maquina() {
        try {
            // If ANDROID_ID is null, the concatenation uses the text "null", so a hash is still
            // produced.
            var aid = Settings.Secure.getString(contexto.getContentResolver(), Settings.Secure.ANDROID_ID);
            var hash = java.security.MessageDigest.getInstance("SHA-256")
                    .digest((aid + "|" + contexto.getPackageName()).getBytes(StandardCharsets.UTF_8));
            var saida = new StringBuilder();
            // Each byte becomes two lowercase hex digits, with negative bytes taken as unsigned
            // (-1 gives "ff"), so the 32-byte digest yields 64 characters.
            for (var b : hash) saida.append(String.format(java.util.Locale.ROOT, "%02x", b));
            return saida.toString();
        } catch (Exception ignorado) {
            return "";
        }
    }

    public Resposta chamar(String metodo, String caminho, JSONObject corpo) {
        return chamar(metodo, caminho, corpo, token());
    }

    public Resposta chamar(String metodo, String caminho, JSONObject corpo, String token) {
        var resposta = new Resposta();
        try {
            var url = new URL("https://servidor-jogo.example" + caminho);
            var con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(metodo);
            // A timeout raises an IOException, so it ends in the catch with status 0.
            con.setConnectTimeout(15_000);
            con.setReadTimeout(20_000);
            con.setRequestProperty("User-Agent", "MUUnitLauncher-Android/0.9.13");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("X-MUUnit-Client", "app");
            con.setRequestProperty("x-idioma", java.util.Locale.getDefault().toLanguageTag());
            con.setRequestProperty("X-Maquina", maquina());
            con.setRequestProperty("X-MUUnit-Plataforma", "android");
            // With a null or empty token the request goes without Authorization.
            if (token != null && !token.isEmpty()) {
                con.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (corpo != null) {
                var dados = corpo.toString().getBytes(StandardCharsets.UTF_8);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // A fixed length sends Content-Length and streams the body without buffering it
                // first.
                con.setFixedLengthStreamingMode(dados.length);
                try (var saida = con.getOutputStream()) { saida.write(dados); }
            }
            resposta.status = con.getResponseCode();
            // getInputStream throws for status 400 and above, so the error stream is read instead;
            // it may be null, which gives empty text.
            var fluxo = resposta.status >= 400 ? con.getErrorStream() : con.getInputStream();
            var texto = fluxo == null ? "" : ler(fluxo);
            try {
                // Empty or non-JSON text raises JSONException, which is handled just below.
                resposta.dados = new JSONObject(texto);
            } catch (JSONException ignorado) {
                resposta.dados = new JSONObject(); // site não devolveu JSON
            }
            var erro = resposta.dados.optString("erro", "");
            // For example, a 404 with no "erro" field gives "O site respondeu 404.", while a 200
            // carrying "erro" is still a failure.
            if (erro.isEmpty() && resposta.status >= 400) {
                erro = "O site respondeu " + resposta.status + ".";
            }
            resposta.erro = erro.isEmpty() ? null : erro;
        } catch (IOException sem) {
            // Status 0 tells callers that no HTTP response arrived.
            resposta.status = 0;
            resposta.erro = "Sem conexão com o site: " + sem.getMessage();
        }
        return resposta;
    }

    private static String ler(java.io.InputStream fluxo) throws IOException {
        // Closes the stream it receives; the loop reads until read returns -1.
        try (fluxo) {
            var saida = new java.io.ByteArrayOutputStream();
            var bloco = new byte[16_384];
            int n;
            while ((n = fluxo.read(bloco)) > 0) saida.write(bloco, 0, n);
            return saida.toString("UTF-8");
        }
    }
}
