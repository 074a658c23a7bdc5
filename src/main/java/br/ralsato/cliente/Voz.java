/*
 * Starts the native voice library when a session token is stored. It loads the library at most
 * once per process, then passes the native start routine the app context, port, site base, files
 * folder, login, token, language and alias. Any error is logged and the game carries on.
 */
package br.ralsato.cliente;

import android.app.Activity;
import android.content.Context;

import java.util.Locale;

/**
 * Liga a voz nativa (biblioteca "voz") quando há uma sessão com token.
 */
final class Voz {
    private static boolean carregada;

    private Voz() {}

    static void ligar(Activity ativa) {
        var sessao = new Sessao(ativa);
        var token = sessao.token();
        // Without a token nothing is loaded.
        if (token == null || token.isEmpty()) return;
        try {
            if (!carregada) { System.loadLibrary("voz"); carregada = true; }
            iniciar(ativa.getApplicationContext(), BuildConfig.VOZ_PORTA,
                    "https://servidor-jogo.example", "Software\\MUUnit\\Launcher", ativa.getFilesDir().getPath(),
                    sessao.login(), token, idioma(), Ponte.aliasVoz());
        } catch (Throwable falha) {
            // Falha na voz não derruba o jogo.
            android.util.Log.w("MUUNIT-VOZ", "voz não subiu: " + falha);
        }
    }

    private static String idioma() {
        var idioma = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT);
        // Only Spanish and English are mapped; any other language, such as "fr", becomes "pt".
        return idioma.startsWith("es") ? "es" : idioma.startsWith("en") ? "en" : "pt";
    }

    private static native void iniciar(Context contexto, int porta, String base, String chave,
            String filesDir, String login, String token, String idioma, String alias);
}
