package br.ralsato.cliente;

import expo.modules.kotlin.Promise;

import java.util.Map;

/** Sincroniza os dados do jogo (esqueleto). */
final class SincronizarDados {
    private final JogoModule modulo;
    private final Promise promessa;

    SincronizarDados(JogoModule modulo, Promise promessa) {
        this.modulo = modulo;
        this.promessa = promessa;
    }

    void executar(Map<String, String> mensagens) {
        modulo.sincronizando = false;
        promessa.resolve(null);
    }
}
