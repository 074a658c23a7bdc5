package br.ralsato.cliente;

import android.content.Context;

/** Idioma escolhido no launcher, guardado nas preferências privadas; "" quando não há escolha. */
final class Idioma {
    private static final String CHAVE = "idioma";

    private Idioma() {}

    static String escolhido(Context contexto) {
        return contexto.getSharedPreferences("jogo", Context.MODE_PRIVATE).getString(CHAVE, "");
    }

    static void escolher(Context contexto, String codigo) {
        contexto.getSharedPreferences("jogo", Context.MODE_PRIVATE).edit().putString(CHAVE, codigo).apply();
    }
}
