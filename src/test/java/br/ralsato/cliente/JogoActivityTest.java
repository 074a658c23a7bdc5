package br.ralsato.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Lancador;

/** A tela do jogo aberta pelo jogar; o stand-in do jogo (stubs/c/jogo.c) anota no JOGO_LOG o que recebe. */
@RunWith(RobolectricTestRunner.class)
public class JogoActivityTest {
    private static final Path LOG = Path.of(System.getenv("JOGO_LOG"));
    private static final Map<String, Object> DIRETA =
            Map.of("alias", "jogo.lumen.example", "host", "jogo.lumen.example", "direta", true);
    private Application app;
    private Activity tela;
    private Lancador lancador;
    private long marca;

    @Before
    public void preparar() throws IOException {
        app = RuntimeEnvironment.getApplication();
        tela = Robolectric.buildActivity(Activity.class).setup().get();
        lancador = new Lancador(app, tela);
        lancador.chamar("guardarSessao", "tok", "ana", "Ana");
        marca = Files.exists(LOG) ? Files.size(LOG) : 0;
    }

    /** O que o jogo (e a voz) receberam desde o começo do teste. */
    private String log() throws IOException {
        byte[] tudo = Files.readAllBytes(LOG);
        return new String(tudo, (int) marca, tudo.length - (int) marca, StandardCharsets.UTF_8);
    }

    /** Espera a voz, que sobe depois da ponte, fora da thread de UI. */
    private String logComVoz() throws Exception {
        for (int i = 0; i < 250 && !log().contains("voz "); i++) Thread.sleep(20);
        return log();
    }

    private Intent jogar(Map<String, Object> rota) {
        lancador.chamar("jogar", Map.of("login", "ana", "bilhete", "b1", "expira_em", "2030", "rota", rota));
        return shadowOf(tela).getNextStartedActivity();
    }

    private ActivityController<JogoActivity> abrir(Map<String, Object> rota) {
        return Robolectric.buildActivity(JogoActivity.class, jogar(rota)).setup();
    }

    /** A view com esse texto ou descrição, visível ou não. */
    private static View achar(View v, String nome) {
        if (nome.equals(String.valueOf(v.getContentDescription()))
                || v instanceof TextView t && nome.contentEquals(t.getText())) return v;
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) {
            View achada = achar(g.getChildAt(i), nome);
            if (achada != null) return achada;
        }
        return null;
    }

    private static void tocar(View v, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void jogarAbreOJogoComPonteServicoEControles() throws Exception {
        Intent intent = jogar(Map.of("alias", "127.0.0.6", "host", "sp.rotas.lumen.example", "nome", "SP"));
        assertEquals(JogoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("sp.rotas.lumen.example", intent.getStringExtra("rota_host"));
        ActivityController<JogoActivity> jogo = Robolectric.buildActivity(JogoActivity.class, intent).setup();

        String log = logComVoz();
        assertTrue(log, log.contains("main login=ana bilhete=b1 expira_em=2030 servidor=127.0.0.6 porta=44406 sem_compra=0\n"));
        assertTrue(log, log.contains("login=ana token=tok ") && log.contains(" alias=127.0.0.6\n"));
        assertEquals("127.0.0.6", Ponte.aliasVoz());
        assertEquals(ServicoJogo.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(log, log.contains("modoDireito 0")); // os controles zeram o botão direito ao nascer
        assertTrue(achar(jogo.get().getWindow().getDecorView(), "Comandos") != null);

        jogo.pause().stop().destroy();
        assertEquals("", Ponte.aliasVoz());
        assertEquals(ServicoJogo.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void rotaDiretaConectaNoHostSemPonte() throws Exception {
        abrir(DIRETA);
        String log = logComVoz();
        assertTrue(log, log.contains(" servidor=jogo.lumen.example porta=44406 "));
        assertTrue(log, log.contains(" alias=\n"));
    }

    @Test
    public void superficieMenorQueATelaReduzOBufferEOsToques() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        JogoActivity.escolherAltura(app, 241);
        View superficie = ((ViewGroup) abrir(DIRETA).get().findViewById(android.R.id.content)).getChildAt(0);
        superficie = ((ViewGroup) superficie).getChildAt(0);
        tocar(superficie, superficie.getWidth(), superficie.getHeight());
        // 470x320 na escala 241/320: 353,97x241 vira o buffer par 354x240
        assertTrue(log(), log().contains("faixas 470 58\ntoque 0 0 354.0 240.0\n"));

        marca = Files.size(LOG);
        JogoActivity.escolherAltura(app, 320);
        superficie = ((ViewGroup) abrir(DIRETA).get().findViewById(android.R.id.content)).getChildAt(0);
        superficie = ((ViewGroup) superficie).getChildAt(0);
        tocar(superficie, 470, 320);
        assertTrue(log(), log().contains("toque 0 0 470.0 320.0\n"));
    }

    @Test
    public void modoDasBarrasEscolhidoValeNaProximaAbertura() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<JogoActivity> primeira = abrir(DIRETA);
        View decor = primeira.get().getWindow().getDecorView();
        achar(decor, "Ajustes").performClick();
        achar(decor, "Tela cheia").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertTrue(log(), log().contains("faixas 470 58\n"));

        primeira.pause().stop().destroy();
        marca = Files.size(LOG);
        decor = abrir(DIRETA).get().getWindow().getDecorView();
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertTrue(log(), log().contains("faixas 470 0\n"));
    }

    @Test
    public void segundoPlanoSegueAPausaESoltaAsTeclas() throws Exception {
        ActivityController<JogoActivity> jogo = abrir(DIRETA);
        tocar(achar(jogo.get().getWindow().getDecorView(), "Direito"), 1, 1);
        jogo.pause();
        assertTrue(JogoActivity.emSegundoPlano);
        assertTrue(log(), log().contains("modoDireito 1\nmodoDireito 0\n"));
        ServicoJogo.avisar(app, "o chefe apareceu");
        NotificationManager avisos = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(avisos).size());

        jogo.resume();
        assertFalse(JogoActivity.emSegundoPlano);
        assertEquals(0, shadowOf(avisos).size());
    }

    @Test
    public void voltarFechaOReporteEOChatAntesDeSair() {
        JogoActivity jogo = abrir(DIRETA).get();
        View decor = jogo.getWindow().getDecorView();
        for (int pedido : new int[] {4, 2}) { // o jogo pede o reporte, depois o chat
            JogoActivity.pedir(pedido);
            shadowOf(Looper.getMainLooper()).idle();
            View caixa = (View) achar(decor, pedido == 4 ? "Reportar" : "Enviar").getParent();
            assertEquals(View.VISIBLE, caixa.getVisibility());
            jogo.onBackPressed();
            assertEquals(View.GONE, caixa.getVisibility());
            assertFalse(jogo.isFinishing());
        }
        jogo.onBackPressed();
        assertTrue(jogo.isFinishing());
    }
}
