package br.ralsato.cliente;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Código de segurança da conta, pedido ao site com o token da sessão (POST /api/mfa/codigo,
 * resposta {"codigo": "...", "validade": segundos}). Guarda o código até vencer; a chamada roda fora
 * da thread de UI e a resposta volta nela.
 */
final class Mfa {
    interface Retorno {
        void pronto(String codigo, boolean sucesso, boolean novo);
    }

    /** Intervalo mínimo entre duas renovações. */
    private static final long RENOVAR_MS = 30_000;

    private static Context aplicativo;
    private static String codigo = "";
    private static long venceEm;
    private static long ultimaTentativa = -1;
    /** Token (ou "" sem sessão) para o qual não há código; o código não vale para essa conta. */
    private static String recusado;
    private static boolean pedindo;
    private static final List<Retorno> esperando = new ArrayList<>();
    private static final Handler ui = new Handler(Looper.getMainLooper());

    private Mfa() {}

    static synchronized String codigoValido() {
        return SystemClock.elapsedRealtime() < venceEm ? codigo : "";
    }

    static synchronized boolean vale() {
        return aplicativo == null || recusado == null || !recusado.equals(token());
    }

    static synchronized boolean velho() {
        return ultimaTentativa < 0 || SystemClock.elapsedRealtime() - ultimaTentativa >= RENOVAR_MS;
    }

    static synchronized void atualizar(Activity atividade, Retorno retorno) {
        aplicativo = atividade.getApplicationContext();
        if (retorno != null) esperando.add(retorno);
        if (pedindo) return;
        pedindo = true;
        ultimaTentativa = SystemClock.elapsedRealtime();
        String token = token();
        if (token.isEmpty()) {
            responder(token, null, aplicativo.getString(R.string.token_sem_token), true);
            return;
        }
        new Thread(() -> {
            Sessao.Resposta resposta = new Sessao(aplicativo).chamar("POST", "/api/mfa/codigo", null, token);
            String novo = resposta.ok() ? resposta.dados.optString("codigo", "") : "";
            // 404, ou uma resposta sem código: este aparelho não tem código de segurança.
            boolean semAparelho = resposta.status == 404 || resposta.ok() && novo.isEmpty();
            String erro = semAparelho ? aplicativo.getString(R.string.token_sem_aparelho)
                    : resposta.ok() ? null : resposta.erro;
            synchronized (Mfa.class) {
                if (erro == null) {
                    venceEm = SystemClock.elapsedRealtime() + resposta.dados.optLong("validade", 30) * 1000;
                }
                responder(token, erro == null ? novo : null, erro, semAparelho);
            }
        }, "mfa").start();
    }

    /** Guarda o código novo (ou para quem ele não vale), avisa o erro e responde a quem espera, na UI. */
    private static void responder(String token, String novo, String erro, boolean recusar) {
        boolean trocou = novo != null && !novo.equals(codigo);
        if (novo != null) codigo = novo;
        if (recusar) recusado = token;
        pedindo = false;
        List<Retorno> lista = new ArrayList<>(esperando);
        esperando.clear();
        ui.post(() -> {
            if (erro != null) Toast.makeText(aplicativo, erro, Toast.LENGTH_LONG).show();
            for (Retorno r : lista) r.pronto(novo == null ? "" : novo, novo != null, trocou);
        });
    }

    private static String token() {
        String token = new Sessao(aplicativo).token();
        return token == null ? "" : token;
    }
}
