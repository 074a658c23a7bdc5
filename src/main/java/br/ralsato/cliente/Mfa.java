package br.ralsato.cliente;

import android.app.Activity;

/** Código de segurança da conta (esqueleto). */
final class Mfa {
    interface Retorno {
        void pronto(String codigo, boolean sucesso, boolean novo);
    }

    private Mfa() {}

    static String codigoValido() {
        return "";
    }

    static boolean vale() {
        return false;
    }

    static boolean velho() {
        return false;
    }

    static void atualizar(Activity atividade, Retorno retorno) {
    }
}
