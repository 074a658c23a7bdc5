package br.ralsato.cliente;

/**
 * Superfície do SDL que pode renderizar num buffer menor que a janela (com a
 * altura alvo no menor lado) e leva o toque para a escala desse buffer.
 */
final class Superficie extends org.libsdl.app.SDLSurface {
    private final int alturaAlvo;
    private final android.graphics.Matrix escala = new android.graphics.Matrix();
    private int largura, altura; // 0 = tamanho do layout

    Superficie(android.content.Context contexto, int alturaAlvo) {
        super(contexto);
        this.alturaAlvo = alturaAlvo;
    }

    /** Ocupa exatamente o espaço oferecido pelo layout. */
    @Override
    protected void onMeasure(int especificacaoLargura, int especificacaoAltura) {
        setMeasuredDimension(android.view.View.MeasureSpec.getSize(especificacaoLargura),
                android.view.View.MeasureSpec.getSize(especificacaoAltura));
    }

    @Override
    protected void onSizeChanged(int nLargura, int nAltura, int aLargura, int aAltura) {
        super.onSizeChanged(nLargura, nAltura, aLargura, aAltura);
        if (nLargura <= 0 || nAltura <= 0) return;
        // A largura só é informada em paisagem.
        if (nLargura >= nAltura) JogoActivity.informarFaixas(getContext(), nLargura);
        var menor = Math.min(nLargura, nAltura);
        // Reduz o buffer só quando a altura alvo é menor que o menor lado.
        if (alturaAlvo > 0 && alturaAlvo < menor) {
            // Example: window 2400x1080, alturaAlvo 720 → escala 720/1080, buffer 1600x720.
            var escala = (float) alturaAlvo / menor;
            // Mesma escala nos dois lados: a proporção da janela é mantida.
            var larguraAlvo = Math.round(nLargura * escala) & ~1; // arredonda para par
            var alturaAlvoReal = Math.round(nAltura * escala) & ~1;
            // setFixedSize is called only when the rounded size really changes; an equal size is
            // skipped.
            if (larguraAlvo != largura || alturaAlvoReal != altura) {
                largura = larguraAlvo;
                altura = alturaAlvoReal;
                getHolder().setFixedSize(largura, altura);
            }
        } else if (largura != 0 || altura != 0) {
            largura = altura = 0;
            getHolder().setSizeFromLayout();
        }
    }

    // Com buffer reduzido, o toque é levado à mesma escala do buffer.
    @Override
    public boolean onTouch(android.view.View view, android.view.MotionEvent evento) {
        // largura 0 means the buffer follows the layout, so touches pass through unchanged.
        if (largura <= 0 || getWidth() <= 0 || getHeight() <= 0) return super.onTouch(view, evento);
        // A copy is transformed so the caller's event is left as is. With a 2400-wide view and a
        // 1600-wide buffer, x is multiplied by 0.667.
        var convertido = android.view.MotionEvent.obtain(evento);
        escala.setScale((float) largura / getWidth(), (float) altura / getHeight());
        convertido.transform(escala);
        var tratou = super.onTouch(view, convertido);
        convertido.recycle();
        return tratou;
    }
}
