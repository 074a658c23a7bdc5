/*
 * Checks a remote versao.json for a build newer than the running one, downloads the APK it names
 * into the cache while hashing it, and hands the file to PackageInstaller. The instance methods
 * wrap the static ones for a JogoModule call, settling their Promise once per call and forwarding
 * download progress as "atualizacao" events. Callers use verificar first, because its result
 * carries the APK URL and hash. They then call atualizar, which runs baixar, the antesInstalar
 * callback and instalar in that order. The install outcome arrives later as an ACAO_INSTALACAO
 * broadcast to InstalacaoReceiver, not through the promise.
 */
package br.ralsato.cliente;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

import expo.modules.kotlin.Promise;
import expo.modules.kotlin.exception.CodedException;

import org.json.JSONException;
import org.json.JSONObject;

// Atualizador: confere versao.json, baixa o APK e o instala.
public final class Atualizador {

    /**
     * Action shared by the PendingIntent built in instalar and the broadcast InstalacaoReceiver
     * gets, so the two must keep the same string.
     */
    public static final String ACAO_INSTALACAO = "br.ralsato.cliente.INSTALACAO";

    /**
     * total is whatever baixar chose: the JSON tamanho, or the Content-Length, which is -1 when
     * the server sends none.
     */
    public interface Progresso {
        void avancar(long baixado, long total);
    }

    /**
     * Defaults are non-null, so Map.of in verificar never meets a null value even when versao.json
     * omits a field.
     */
    public static final class Versao {
        public String versao = "";
        public int versaoCode = 0;
        public String apk = "";
        public String sha256 = "";
        public long tamanho = 0;
        public boolean obrigatoria = true;
    }

    private final JogoModule modulo;
    private final Promise promessa;

    Atualizador(JogoModule modulo, Promise promessa) {
        this.modulo = modulo;
        this.promessa = promessa;
    }

    /** Resolve com a versão nova nos nomes que "atualizar" lê de volta, ou null sem versão nova. */
    void verificar() {
        try {
            Versao nova = verificar(modulo.getContexto(), BuildConfig.ATUALIZACAO, BuildConfig.USER_AGENT);
            // Map.of rejects null values, which is why the null case is handled outside it and
            // resolved as a plain null.
            promessa.resolve(nova == null ? null : Map.of(
                "versao", nova.versao,
                "versaoCode", nova.versaoCode,
                "apk", nova.apk,
                "sha256", nova.sha256,
                "tamanho", nova.tamanho,
                "obrigatoria", nova.obrigatoria));
        } catch (Exception erro) {
            promessa.reject(new CodedException("atualizacao", erro.getMessage(), erro));
        }
    }

    /** Baixa o APK no cache, confere o sha256 e o entrega ao PackageInstaller. */
    void atualizar(Activity atividade, Versao versao) {
        try {
            // Reads the cache directory once for baixar and again in the callback, and both
            // resolve to the same atualizacao.apk.
            atualizar(atividade, atividade.getCacheDir(), versao, BuildConfig.USER_AGENT, this::avisar, () -> {
                // O download acabou: o último aviso leva o total, mesmo com menos de 256 KiB.
                long tamanho = new File(atividade.getCacheDir(), "atualizacao.apk").length();
                avisar(tamanho, tamanho);
            });
            promessa.resolve(null);
        } catch (Exception erro) {
            promessa.reject(new CodedException("atualizacao", erro.getMessage(), erro));
        }
    }

    /**
     * Runs on the downloading thread for each 256 KiB step and once more from the callback before
     * install.
     */
    private void avisar(long baixado, long total) {
        modulo.sendEvent("atualizacao", Map.of("baixado", baixado, "total", total));
    }

    public static Versao verificar(Context contexto, String url, String userAgent) throws IOException {
        return verificar(url, userAgent);
    }

    public static void atualizar(
        Activity tela,
        File pasta,
        Versao versao,
        String userAgent,
        Progresso progresso,
        Runnable antesInstalar
    ) throws IOException {
        // If baixar throws, neither the callback nor instalar runs, so a failed or mismatched
        // download is never installed.
        File apk = baixar(pasta, versao, userAgent, progresso);
        antesInstalar.run();
        instalar(tela, apk);
    }

    public static Versao verificar(String url, String userAgent) throws IOException {
        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        conexao.setRequestProperty("User-Agent", userAgent);
        conexao.setRequestProperty("Cache-Control", "no-cache");
        conexao.setConnectTimeout(15000);
        conexao.setReadTimeout(20000);
        // Any status but 200, redirects included, ends the check with an IOException instead of
        // parsing a body.
        if (conexao.getResponseCode() != 200) {
            conexao.disconnect();
            throw new IOException("HTTP " + conexao.getResponseCode());
        }
        try (InputStream entrada = conexao.getInputStream()) {
            ByteArrayOutputStream saida = new ByteArrayOutputStream();
            byte[] bloco = new byte[8192];
            // read returns -1 at end of stream, ending the loop; the whole body is buffered in
            // memory before parsing.
            for (int lido; (lido = entrada.read(bloco)) > 0; ) {
                saida.write(bloco, 0, lido);
            }
            JSONObject json = new JSONObject(saida.toString("UTF-8"));
            Versao versao = new Versao();
            versao.versao = json.optString("versao", "");
            versao.versaoCode = json.optInt("versao_code", 0);
            versao.apk = json.optString("apk", "");
            // Lowercased so a hash published in uppercase still matches the lowercase hex that
            // baixar builds.
            versao.sha256 = json.optString("sha256", "").toLowerCase(Locale.ROOT);
            versao.tamanho = json.optLong("tamanho", 0);
            // Só devolve versões com versao_code acima de BuildConfig.VERSAO_CODE e com APK informado.
            if (versao.versaoCode <= BuildConfig.VERSAO_CODE || versao.apk.isEmpty()) {
                return null;
            }
            return versao;
        } catch (JSONException erro) {
            throw new IOException("versao.json invalido");
        }
    }

    public static File baixar(File dir, Versao versao, String userAgent, Progresso progresso) throws IOException {
        File destino = new File(dir, "atualizacao.apk");
        HttpURLConnection conexao = (HttpURLConnection) new URL(versao.apk).openConnection();
        conexao.setRequestProperty("User-Agent", userAgent);
        conexao.setConnectTimeout(15000);
        conexao.setReadTimeout(60000);
        if (conexao.getResponseCode() != 200) {
            conexao.disconnect();
            throw new IOException("HTTP " + conexao.getResponseCode());
        }
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossivel) {
            throw new IOException(impossivel);
        }
        // Example: tamanho 0 in the JSON and no Content-Length header give total -1, which the
        // progress listener must tolerate.
        long total = versao.tamanho > 0 ? versao.tamanho : conexao.getContentLengthLong();
        long baixado = 0;
        long visto = 0;
        try (InputStream entrada = conexao.getInputStream();
             OutputStream saida = new BufferedOutputStream(new FileOutputStream(destino), 65536)) {
            byte[] bloco = new byte[65536];
            for (int lido; (lido = entrada.read(bloco)) > 0; ) {
                saida.write(bloco, 0, lido);
                sha.update(bloco, 0, lido);
                baixado += lido;
                // With full 64 KiB reads, baixado reaches 262144 after four reads, minus 0 equals
                // 262144, so the listener fires on every fourth block.
                if (baixado - visto >= 256L * 1024) {
                    visto = baixado;
                    progresso.avancar(baixado, total);
                }
            }
        }
        // SHA-256 yields 32 bytes, giving 64 lowercase hex characters to compare with
        // versao.sha256.
        StringBuilder hex = new StringBuilder();
        for (byte b : sha.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        // A mismatch deletes the file, so the next attempt writes atualizacao.apk afresh. When
        // versao.json gave no hash, the comparison is skipped.
        if (!versao.sha256.isEmpty() && !hex.toString().equals(versao.sha256)) {
            destino.delete();
            throw new IOException("sha256 diferente");
        }
        return destino;
    }

    /**
     * Reports whether the user has granted this app permission to install packages; instalar does
     * not check it itself.
     */
    public static boolean podeInstalar(Activity tela) {
        return tela.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Opens the system screen for this package only; the user's choice is not returned here, so
     * podeInstalar must be asked again afterwards.
     */
    public static void pedirPermissao(Activity tela) {
        tela.startActivity(new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + tela.getPackageName())
        ));
    }

    public static void instalar(Activity tela, File arquivo) throws IOException {
        PackageInstaller instalador = tela.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to this app's own package, so the APK is accepted only as an update of
        // itself.
        params.setAppPackageName(tela.getPackageName());
        // From Android 12, this asks to update without a confirmation prompt; the system may still
        // require user action, reported through the broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = instalador.createSession(params);
        try (PackageInstaller.Session sessao = instalador.openSession(sessionId)) {
            // Declaring the file length up front lets the installer reserve the space for the
            // whole APK.
            try (OutputStream saida = sessao.openWrite("app.apk", 0, arquivo.length());
                 InputStream entrada = new FileInputStream(arquivo)) {
                byte[] bloco = new byte[65536];
                for (int lido; (lido = entrada.read(bloco)) > 0; ) {
                    saida.write(bloco, 0, lido);
                }
                // Flushes the written bytes to storage before commit, which needs the complete APK
                // in the session.
                sessao.fsync(saida);
            } catch (IOException e) {
                // Abandoning releases the half-written session so it does not linger before the
                // error is rethrown.
                sessao.abandon();
                throw e;
            }
            Intent aviso = new Intent(tela, InstalacaoReceiver.class)
                .setAction(ACAO_INSTALACAO)
                .setPackage(tela.getPackageName());
            // The session id as request code keeps each session's PendingIntent distinct under
            // FLAG_UPDATE_CURRENT. FLAG_MUTABLE lets the installer add its status extras to the
            // intent.
            PendingIntent pendente = PendingIntent.getBroadcast(
                tela, sessionId, aviso,
                PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
            );
            // Returns at once; success, failure or a needed confirmation is only delivered later
            // to InstalacaoReceiver.
            sessao.commit(pendente.getIntentSender());
        }
    }
}
