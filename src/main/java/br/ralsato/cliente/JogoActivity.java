package br.ralsato.cliente;

import android.content.Context;

import org.libsdl.app.SDLActivity;

/** Tela do jogo (SDL). */
public final class JogoActivity extends SDLActivity {
    private static final String PREF_ALTURA = "altura_jogo";

    static volatile boolean emSegundoPlano;

    /** Altura escolhida para o buffer do jogo; 0 = tamanho do layout. */
    static int alturaEscolhida(Context contexto) {
        return contexto.getSharedPreferences("jogo", Context.MODE_PRIVATE).getInt(PREF_ALTURA, 0);
    }

    static void escolherAltura(Context contexto, int altura) {
        contexto.getSharedPreferences("jogo", Context.MODE_PRIVATE).edit().putInt(PREF_ALTURA, altura).apply();
    }

    static void informarFaixas(Context contexto, int largura) {
    }

    static void tecla(int codigo) {
    }

    static boolean tecladoVisivel() {
        return false;
    }

    static void alternarTeclado() {
    }

    static void focarJogo() {
    }

    static void minimizar() {
    }

    static native boolean noMundo();

    static native String estadoJogo();

    static native byte[] avisoJogo();

    static native boolean campoDeTextoAtivo();

    static native void acaoJogo(int acao);

    static native void modoDireito(boolean ligado);

    static native void digitarTexto(String texto);

    static native void enviarChat(String texto);

    static native void enviarReporte(String texto);
}
