package br.ralsato.cliente;

import expo.modules.kotlin.Promise;

/** Mede as rotas (esqueleto). */
final class MedirRotas {
    private final JogoModule modulo;
    private final Promise promessa;

    MedirRotas(JogoModule modulo, Promise promessa) {
        this.modulo = modulo;
        this.promessa = promessa;
    }

    void executar(int porta) {
        promessa.resolve(null);
    }
}
