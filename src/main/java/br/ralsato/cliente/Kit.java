package br.ralsato.cliente;

import android.content.Context;
import android.graphics.Typeface;

/** Letras dos controles do jogo, das fontes serifadas que o sistema já tem. */
final class Kit {
    final Typeface titulo;
    final Typeface tituloNegrito;

    Kit(Context contexto) {
        titulo = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        tituloNegrito = Typeface.create(Typeface.SERIF, Typeface.BOLD);
    }
}
