package br.ralsato.cliente;

import expo.modules.kotlin.Promise;

/** Imagem da tela de carregamento (esqueleto). */
final class TelaCarregando {
    private final Promise promessa;

    TelaCarregando(int cabecalho, int imagem, boolean tema, JogoModule modulo, Promise promessa) {
        this.promessa = promessa;
    }

    void iniciar() {
        promessa.resolve(null);
    }
}
