package br.ralsato.cliente;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.IOException;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * Tela do jogo (SDL). Abre com os extras do jogar (login, bilhete, rota), liga a ponte da rota e a
 * voz, o serviço de primeiro plano e os controles; as chamadas que só o jogo responde são nativas.
 */
public final class JogoActivity extends SDLActivity {
    private static final String PREF_ALTURA = "altura_jogo";

    static volatile boolean emSegundoPlano;
    // Modo das barras lido ao abrir: a escolha nos ajustes vale a partir da próxima vez.
    private static boolean imersivo;
    // Teclado virtual aberto, como o SDL guarda o seu; as insets o corrigem quando o sistema o fecha.
    private static boolean teclado;

    private Rotas.Rota rota; // null = o jogar veio sem rota
    private ControlesJogo controles;

    /** Altura escolhida para o buffer do jogo; 0 = tamanho do layout. */
    static int alturaEscolhida(Context contexto) {
        return contexto.getSharedPreferences("jogo", Context.MODE_PRIVATE).getInt(PREF_ALTURA, 0);
    }

    static void escolherAltura(Context contexto, int altura) {
        contexto.getSharedPreferences("jogo", Context.MODE_PRIVATE).edit().putInt(PREF_ALTURA, altura).apply();
    }

    @Override
    protected void onCreate(Bundle salvo) {
        imersivo = ControlesJogo.imersivo(this);
        rota = rota(getIntent());
        // O SDL carrega a libmain, monta mLayout com a Superficie e entrega getArguments ao main.
        super.onCreate(salvo);
        Rotas.Rota ponte = rota != null && !rota.direta ? rota : null;
        int portaConnect = getIntent().getIntExtra("porta_connect", BuildConfig.PORTA_CONNECT);
        new Thread(() -> {
            if (ponte != null) {
                try {
                    Ponte.iniciar(ponte, portaConnect, BuildConfig.VOZ_PORTA, BuildConfig.USER_AGENT);
                } catch (IOException e) {
                    Log.w("MUUNIT-PONTE", "ponte nao subiu: " + e.getMessage());
                }
            }
            Voz.ligar(this); // depois da ponte: a voz usa o alias dela
        }, "ponte").start();
        startForegroundService(new Intent(this, ServicoJogo.class));
        controles = new ControlesJogo(this, mLayout);
        getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                teclado = insets.isVisible(WindowInsets.Type.ime());
            }
            return v.onApplyWindowInsets(insets);
        });
    }

    private static Rotas.Rota rota(Intent i) {
        if (!i.hasExtra("rota_alias")) return null;
        Rotas.Rota r = new Rotas.Rota();
        r.alias = i.getStringExtra("rota_alias");
        r.host = i.getStringExtra("rota_host");
        r.saida = i.getIntExtra("rota_saida", 4);
        r.porta = i.getIntExtra("rota_porta", 443);
        r.nome = i.getStringExtra("rota_nome");
        r.direta = i.getBooleanExtra("rota_direta", false);
        return r;
    }

    /** Argumentos do main do jogo: conta, bilhete e onde conectar (o alias da rota). */
    @Override
    protected String[] getArguments() {
        Intent i = getIntent();
        return new String[] {
            "login=" + extra(i, "login"),
            "bilhete=" + extra(i, "bilhete"),
            "expira_em=" + extra(i, "expira_em"),
            "servidor=" + (rota == null ? "" : rota.alias),
            "porta=" + i.getIntExtra("porta_connect", BuildConfig.PORTA_CONNECT),
            "sem_compra=" + (i.getBooleanExtra("sem_compra", false) ? 1 : 0),
        };
    }

    private static String extra(Intent i, String nome) {
        String valor = i.getStringExtra(nome);
        return valor == null ? "" : valor;
    }

    @Override
    protected SDLSurface createSDLSurface(Context contexto) {
        return new Superficie(contexto, alturaEscolhida(contexto));
    }

    @Override
    protected void onResume() {
        super.onResume();
        emSegundoPlano = false;
        ServicoJogo.limparAviso(this);
        if (imersivo) {
            // Tela cheia: esconde as barras do sistema (voltam por um instante ao deslizar).
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    @Override
    protected void onPause() {
        // Saindo da tela: nenhuma tecla fica presa no jogo sem o botão que a solta.
        controles.soltarTudo();
        emSegundoPlano = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        controles.parar();
        Ponte.parar();
        stopService(new Intent(this, ServicoJogo.class));
        super.onDestroy();
    }

    /** Voltar fecha primeiro o chat ou a caixa do reporte (a que tem o foco). */
    @Override
    public void onBackPressed() {
        if (controles.chatAberto() || getWindow().getDecorView().findFocus() instanceof EditText) {
            controles.fecharChat();
            controles.fecharReporte();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Faixas pretas dos lados, da largura das colunas dos controles, que o jogo deixa fora do
     * desenho; em tela cheia não há faixas. A Superficie informa a sua largura em paisagem.
     */
    static void informarFaixas(Context contexto, int largura) {
        float dp = contexto.getResources().getDisplayMetrics().density;
        faixasJogo(largura, imersivo ? 0 : Math.round(ControlesJogo.FAIXA_DP * dp));
    }

    /** Tecla apertada e solta no jogo. */
    static void tecla(int codigo) {
        onNativeKeyDown(codigo);
        onNativeKeyUp(codigo);
    }

    static boolean tecladoVisivel() {
        return teclado;
    }

    static void alternarTeclado() {
        InputMethodManager ime = (InputMethodManager) mSurface.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (teclado) {
            ime.hideSoftInputFromWindow(mSurface.getWindowToken(), 0);
        } else {
            mSurface.requestFocus();
            ime.showSoftInput(mSurface, 0);
        }
        teclado = !teclado;
    }

    static void focarJogo() {
        mSurface.requestFocus();
    }

    static void minimizar() {
        mSingleton.moveTaskToBack(true);
    }

    /** O jogo pede um controle (ControlesJogo.pedido) de qualquer thread; roda na de UI. */
    static void pedir(int acao) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mSingleton instanceof JogoActivity atual) atual.controles.pedido(acao);
        });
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

    private static native void faixasJogo(int largura, int faixa);
}
