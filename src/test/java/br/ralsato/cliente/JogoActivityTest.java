/*
 * Runs JogoActivity end to end under Robolectric. Most tests save a session, call jogar with a
 * route, open the activity from the intent it starts, and then read what the native game side
 * appended to the JOGO_LOG file. That file outlives each test, so preparar stores its size in
 * marca and log() decodes only the bytes after it. Tests that need a narrower window move marca
 * forward partway through. Views are found by text or content description with achar, and the main
 * looper is idled or advanced so posted UI work runs before the checks.
 */
package br.ralsato.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.Lancador;

/** A tela do jogo aberta pelo jogar; o stand-in do jogo (stubs/c/jogo.c) anota no JOGO_LOG o que recebe. */
@RunWith(RobolectricTestRunner.class)
public class JogoActivityTest {
    /**
     * The class cannot load when JOGO_LOG is unset, because Path.of rejects a null string.
     */
    static final Path LOG = Path.of(System.getenv("JOGO_LOG"));
    /**
     * A direct route: alias equals host and direta is true, so the game connects to the host and
     * the voice alias is logged empty.
     */
    static final Map<String, Object> DIRETA =
            Map.of("alias", "jogo.lumen.example", "host", "jogo.lumen.example", "direta", true);
    private Application app;
    private Activity tela;
    private Lancador lancador;
    /**
     * Byte offset into LOG at which this test's output begins.
     */
    private long marca;

    @Before
    public void preparar() throws IOException {
        app = RuntimeEnvironment.getApplication();
        tela = Robolectric.buildActivity(Activity.class).setup().get();
        lancador = new Lancador(app, tela);
        lancador.chamar("guardarSessao", "tok", "ana", "Ana");
        // With no log file yet, the test's output starts at offset 0.
        marca = Files.exists(LOG) ? Files.size(LOG) : 0;
    }

    /** O que o jogo (e a voz) receberam desde o começo do teste. */
    private String log() throws IOException {
        return logDesde(marca);
    }

    /** O que o jogo (e a voz) receberam desde que o registro tinha marca bytes. */
    static String logDesde(long marca) throws IOException {
        byte[] tudo = Files.readAllBytes(LOG);
        // Reads the whole file and decodes only the tail; for example, with marca 120 and a
        // 200-byte file, the last 80 bytes come back.
        return new String(tudo, (int) marca, tudo.length - (int) marca, StandardCharsets.UTF_8);
    }

    /** Espera a voz, que sobe depois da ponte, fora da thread de UI. */
    private String logComVoz() throws Exception {
        // Tries up to 250 times at 20 ms, about 5 s, for a voice line; after that it returns
        // whatever was logged, and the caller's assertion fails with that log as its message.
        for (int i = 0; i < 250 && !log().contains("voz "); i++) Thread.sleep(20);
        return log();
    }

    private Intent jogar(Map<String, Object> rota) {
        lancador.chamar("jogar", Map.of("login", "ana", "bilhete", "b1", "expira_em", "2030", "rota", rota));
        // jogar only starts an activity from the launcher's screen, so the intent is taken from
        // that screen's shadow and nothing runs yet.
        return shadowOf(tela).getNextStartedActivity();
    }

    private ActivityController<JogoActivity> abrir(Map<String, Object> rota) {
        // setup carries the activity through create, start and resume.
        return Robolectric.buildActivity(JogoActivity.class, jogar(rota)).setup();
    }

    /** A view com esse texto ou descrição, visível ou não. */
    static View achar(View v, String nome) {
        // Content description is checked first and then TextView text; String.valueOf turns a
        // missing description into "null". The search is depth first in child order and includes
        // hidden views.
        if (nome.equals(String.valueOf(v.getContentDescription()))
                || v instanceof TextView t && nome.contentEquals(t.getText())) return v;
        // The loop stops at once for a view that is not a group, because the pattern test fails.
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) {
            View achada = achar(g.getChildAt(i), nome);
            if (achada != null) return achada;
        }
        return null;
    }

    private static void tocar(View v, float x, float y) {
        // Sends only ACTION_DOWN and no UP, so buttons that hold a key stay held.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void jogarAbreOJogoComPonteServicoEControles() throws Exception {
        // A bridge route: the alias is a local address that differs from the host.
        Intent intent = jogar(Map.of("alias", "127.0.0.6", "host", "sp.rotas.lumen.example", "nome", "SP"));
        assertEquals(JogoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("sp.rotas.lumen.example", intent.getStringExtra("rota_host"));
        ActivityController<JogoActivity> jogo = Robolectric.buildActivity(JogoActivity.class, intent).setup();

        String log = logComVoz();
        // The game is given the bridge alias as its server, not the host.
        assertTrue(log, log.contains("main login=ana bilhete=b1 expira_em=2030 servidor=127.0.0.6 porta=44406 sem_compra=0\n"));
        // The voice line carries the token saved in preparar and the same alias.
        assertTrue(log, log.contains("login=ana token=tok ") && log.contains(" alias=127.0.0.6\n"));
        assertEquals("127.0.0.6", Ponte.aliasVoz());
        assertEquals(ServicoJogo.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // o Android 14+ recusa o primeiro plano num tipo que o manifesto nao declara
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, ServicoJogo.class), 0).getForegroundServiceType());
        // The game is told that the right button is released as soon as the controls start.
        assertTrue(log, log.contains("modoDireito 0")); // os controles zeram o botão direito ao nascer
        assertTrue(achar(jogo.get().getWindow().getDecorView(), "Comandos") != null);

        jogo.pause().stop().destroy();
        // Destroying the activity clears the voice alias and stops the game service.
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
        // In landscape the surface is 470x320, the numbers that the scaling comment below relies
        // on.
        RuntimeEnvironment.setQualifiers("+land");
        // 241 is below the surface height of 320, so the buffer and the touches are scaled down.
        JogoActivity.escolherAltura(app, 241);
        View superficie = ((ViewGroup) abrir(DIRETA).get().findViewById(android.R.id.content)).getChildAt(0);
        superficie = ((ViewGroup) superficie).getChildAt(0);
        // A touch at the surface's bottom right corner reaches the game as 354,240, the corner of
        // the even buffer.
        tocar(superficie, superficie.getWidth(), superficie.getHeight());
        // 470x320 na escala 241/320: 353,97x241 vira o buffer par 354x240
        assertTrue(log(), log().contains("faixas 470 58\ntoque 0 0 354.0 240.0\n"));

        // Moves marca so the second opening's log is read on its own.
        marca = Files.size(LOG);
        // At 320, equal to the surface height, nothing is scaled and the touch at 470,320 arrives
        // unchanged.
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
        // Choosing full screen shows the next-opening toast; the open window keeps its navigation
        // bar, and the game still gets faixas 470 58.
        achar(decor, "Ajustes").performClick();
        achar(decor, "Tela cheia").performClick();
        assertEquals(app.getString(R.string.ajustes_vale_proxima), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertTrue(log(), log().contains("faixas 470 58\n"));

        // After the reopen, navigation is hidden and the second faixas value becomes 0, so the
        // choice outlives the destroyed activity.
        primeira.pause().stop().destroy();
        marca = Files.size(LOG);
        decor = abrir(DIRETA).get().getWindow().getDecorView();
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertTrue(log(), log().contains("faixas 470 0\n"));
    }

    @Test
    public void segundoPlanoSegueAPausaESoltaAsTeclas() throws Exception {
        ActivityController<JogoActivity> jogo = abrir(DIRETA);
        // Holding Direito logs modoDireito 1, and pausing releases it with modoDireito 0.
        tocar(achar(jogo.get().getWindow().getDecorView(), "Direito"), 1, 1);
        jogo.pause();
        assertTrue(JogoActivity.emSegundoPlano);
        assertTrue(log(), log().contains("modoDireito 1\nmodoDireito 0\n"));
        // A notice sent while in the background posts one notification, and resuming removes it.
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
            // The report box is the parent of Reportar and the chat box the parent of Enviar. Each
            // back press closes the open box without finishing, and only the third back press
            // finishes the activity.
            View caixa = (View) achar(decor, pedido == 4 ? "Reportar" : "Enviar").getParent();
            assertEquals(View.VISIBLE, caixa.getVisibility());
            jogo.onBackPressed();
            assertEquals(View.GONE, caixa.getVisibility());
            assertFalse(jogo.isFinishing());
        }
        jogo.onBackPressed();
        assertTrue(jogo.isFinishing());
    }

    /** Os textos que aparecem sob v, em ordem. */
    private static String textos(View v) {
        // A hidden view hides its whole subtree. Each visible TextView adds its text and a space,
        // so a row of buttons reads like "Criar Entrar Apagar ".
        if (v.getVisibility() != View.VISIBLE) return "";
        String t = v instanceof TextView tv ? tv.getText() + " " : "";
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) t += textos(g.getChildAt(i));
        return t;
    }

    /** Os textos da coluna da esquerda e depois os da direita. */
    private static String colunas(View decor) {
        // A button's grandparent is taken as its column: Ajustes marks the left column and
        // Comandos the right.
        return textos((View) achar(decor, "Ajustes").getParent().getParent())
                + textos((View) achar(decor, "Comandos").getParent().getParent());
    }

    private static void clicar(View raiz, String... nomes) {
        // Clicks in the given order; a name that is not found leaves achar with null, and
        // performClick then throws.
        for (String nome : nomes) achar(raiz, nome).performClick();
    }

    /**
     * campo is a child index in the box: 0 is the chat's text field and 1 the report's text field.
     */
    private static void digitar(ViewGroup caixa, int campo, String texto) {
        ((TextView) caixa.getChildAt(campo)).setText(texto);
    }

    private static void vigiar() {
        // Runs the main-looper work that falls due within the next 500 ms of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Abre o jogo sem sessão (o código de segurança só dá a dica) e entra no mundo pelo botão Entrar. */
    private ActivityController<JogoActivity> entrar() {
        lancador.chamar("limparSessao");
        ActivityController<JogoActivity> jogo = abrir(DIRETA);
        vigiar();
        // Entrar is clicked only after the first wait, once the character buttons are showing.
        clicar(jogo.get().getWindow().getDecorView(), "Entrar");
        vigiar();
        return jogo;
    }

    @Test
    public void personagemEntraNoMundoComAsColunasESairFechaTudo() throws Exception {
        lancador.chamar("limparSessao");
        View decor = abrir(DIRETA).get().getWindow().getDecorView();
        View conteudo = decor.findViewById(android.R.id.content);
        vigiar();
        // Without a session, the screen starts with only the character buttons.
        assertEquals("Criar Entrar Apagar ", textos(conteudo));
        // Criar and Apagar log acaoJogo 11 and 12, and Entrar logs a down and up of key 66.
        clicar(decor, "Criar", "Apagar", "Entrar");
        vigiar();
        assertTrue(log(), log().contains("acaoJogo 11\nacaoJogo 12\ntecla_down 66\ntecla_up 66\n"));
        assertEquals("Comandos Direito Falar Chat Teclado Ajustes Fechar Minimizar ", textos(conteudo));

        // Direito is held, and the map, chat, report box and settings are opened, so that
        // everything is showing when the game goes back to the character screen.
        tocar(achar(decor, "Direito"), 1, 1); // segurado
        clicar(decor, "Comandos", "Mapa", "Chat");
        ViewGroup chat = (ViewGroup) achar(decor, "Enviar").getParent();
        digitar(chat, 0, "/sair");
        clicar(chat, "Enviar"); // o jogo volta à escolha de personagem
        JogoActivity.pedir(4);
        shadowOf(Looper.getMainLooper()).idle();
        clicar(decor, "Chat", "Ajustes");
        assertTrue(textos(conteudo), textos(conteudo).matches(".*Fechar mapa Direito.*Barras pretas.*Enviar Fechar Reportar.*"));
        vigiar();
        // Once the game reports a state ending in personagem, the held Direito is released and
        // every column and box is hidden, which leaves only the character buttons.
        assertTrue(log(), log().contains("enviarChat /sair\nestadoJogo 0;1;0;;1;1;1;0;personagem\nmodoDireito 0\n"));
        assertEquals("Criar Entrar Apagar ", textos(conteudo));
    }

    @Test
    public void painelDeComandosMandaATeclaEAbreEFechaOMapa() throws Exception {
        View decor = entrar().get().getWindow().getDecorView();
        View conteudo = decor.findViewById(android.R.id.content);
        clicar(decor, "Comandos");
        assertTrue(textos(conteudo).contains("Missões"));
        clicar(decor, "Comandos");
        assertFalse(textos(conteudo).contains("Missões"));
        // marca moves past the panel toggles so that assertEquals sees only the key presses.
        marca = Files.size(LOG);
        clicar(decor, "Comandos", "Missões");
        assertFalse(textos(conteudo).contains("Missões"));
        clicar(decor, "Comandos", "Mapa");
        assertTrue(textos(conteudo).contains("Fechar mapa"));
        clicar(decor, "Comandos", "Fechar janelas");
        assertFalse(textos(conteudo).contains("Fechar mapa"));
        clicar(decor, "Comandos", "Mapa", "Fechar mapa");
        assertFalse(textos(conteudo).contains("Fechar mapa"));
        // In order: Missões sends 48, Mapa 41, Fechar janelas 111, then Mapa and Fechar mapa 41
        // each, so opening and closing the map use the same key. Picking a key also closes the
        // panel.
        assertEquals("tecla_down 48\ntecla_up 48\ntecla_down 41\ntecla_up 41\ntecla_down 111\ntecla_up 111\n"
                + "tecla_down 41\ntecla_up 41\ntecla_down 41\ntecla_up 41\n", log());
    }

    @Test
    public void ajustesPoemAsTeclasNasColunasAteQuatroPorLado() throws Exception {
        ActivityController<JogoActivity> jogo = entrar();
        View decor = jogo.get().getWindow().getDecorView();
        clicar(decor, "Ajustes");
        View ajustes = (View) achar(decor, "Teclas nas colunas").getParent();
        // Each tap on a key in settings moves it along the cycle left, right, none.
        clicar(ajustes, "Missões"); // esquerda
        assertEquals("Ajustes Fechar Missões Minimizar Comandos Direito Falar Chat Teclado ", colunas(decor));
        clicar(decor, "Missões"); // a tecla da coluna
        assertTrue(log(), log().endsWith("tecla_down 48\ntecla_up 48\n"));
        clicar(ajustes, "Missões"); // direita
        assertEquals("Ajustes Fechar Minimizar Comandos Direito Falar Chat Missões Teclado ", colunas(decor));
        clicar(ajustes, "Missões"); // nenhuma
        assertEquals("Ajustes Fechar Minimizar Comandos Direito Falar Chat Teclado ", colunas(decor));

        // a esquerda cheia manda a tecla nova para a direita; da esquerda para a direita cheia, sai
        clicar(ajustes, "Mapa", "Missões", "Joias", "Ajuda", "Auto esquerdo", "Auto direito", "Câmera", "Mapa");
        String escolha = "Ajustes Fechar Missões Joias Minimizar "
                + "Comandos Direito Falar Chat Ajuda Auto esquerdo Auto direito Câmera Teclado ";
        assertEquals(escolha, colunas(decor));
        // The placement is still there after a destroy and a fresh entrar.
        jogo.pause().stop().destroy();
        assertEquals(escolha, colunas(entrar().get().getWindow().getDecorView()));
    }

    @Test
    public void listasSalvasMigramEFiltram() throws Exception {
        // With the old default, the left list adds no keys. On the right, fechar, the empty entry,
        // xyz and the second camera are dropped, quest becomes Missões, and only the first four
        // remain, so ajuda is left out.
        app.getSharedPreferences("jogo", Context.MODE_PRIVATE).edit()
                .putString("atalhos_lado", "shift,ctrl,alt,skill,fechar") // o padrão antigo
                .putString("atalhos_lado_direito", "fechar,camera,mapa,,xyz,camera,quest,joias,ajuda").commit();
        View decor = entrar().get().getWindow().getDecorView();
        assertEquals("Ajustes Fechar Minimizar Comandos Direito Falar Chat Câmera Mapa Missões Joias Teclado ", colunas(decor));
    }

    @Test
    public void chatEReporteMandamOTextoAoJogo() throws Exception {
        View decor = entrar().get().getWindow().getDecorView();
        ViewGroup chat = (ViewGroup) achar(decor, "Enviar").getParent();
        // "  ola  " is sent trimmed as ola, while the blank text closes the box and sends nothing,
        // so the log has a single enviarChat.
        for (String texto : new String[] {"  ola  ", "   "}) {
            clicar(decor, "Chat");
            digitar(chat, 0, texto);
            clicar(chat, "Enviar");
            assertEquals(View.GONE, chat.getVisibility());
        }
        JogoActivity.pedir(4); // o jogo pede a caixa do reporte
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup reporte = (ViewGroup) achar(decor, "Reportar").getParent();
        // " curto    " is refused with the hint toast and the box stays open; "o mapa travou " is
        // then sent trimmed.
        digitar(reporte, 1, " curto    ");
        clicar(reporte, "Enviar");
        assertEquals(app.getString(R.string.jogo_reporte_dica), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, reporte.getVisibility());
        digitar(reporte, 1, "o mapa travou ");
        clicar(reporte, "Enviar");
        assertEquals(View.GONE, reporte.getVisibility());
        assertTrue(log(), log().endsWith("enviarChat ola\nenviarReporte o mapa travou\n"));
    }

    @Test
    public void botoesRedondosSeguramTeclasMostramOTecladoEMinimizam() throws Exception {
        ActivityController<JogoActivity> jogo = entrar();
        View decor = jogo.get().getWindow().getDecorView();
        marca = Files.size(LOG);
        for (String nome : new String[] {"Falar", "Direito"}) {
            // Each button gets a down and an up: Falar logs key 30 down and up, and Direito logs
            // modoDireito 1 then 0, so it is held only while pressed.
            achar(decor, nome).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            achar(decor, nome).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        assertEquals("tecla_down 30\ntecla_up 30\nmodoDireito 1\nmodoDireito 0\n", log());

        // o jogo pede o código de segurança (campo de texto ativo) e o teclado está fechado
        View teclado = achar(decor, "Teclado");
        assertTrue(teclado.isShown());
        teclado.performClick();
        // The click opens the soft keyboard, and after the wait the Teclado button hides; insets
        // that report the keyboard gone bring the button back.
        assertTrue(shadowOf(app.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        vigiar();
        assertFalse(teclado.isShown());
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), false).build());
        vigiar(); // o sistema fechou o teclado: o botão volta
        assertTrue(teclado.isShown());

        clicar(decor, "Minimizar");
        // Minimizar sends the task to the back and does not finish the activity.
        assertTrue(shadowOf(jogo.get()).isTaskMovedToBack());
    }

    @Test
    public void avisoDoJogoEmSegundoPlanoViraNotificacao() throws Exception {
        ActivityController<JogoActivity> jogo = entrar();
        View decor = jogo.get().getWindow().getDecorView();
        ViewGroup chat = (ViewGroup) achar(decor, "Enviar").getParent();
        jogo.pause();
        NotificationManager avisos = app.getSystemService(NotificationManager.class);
        // While paused, each chat line comes back from the game as a notice. The first only
        // records the serial and posts nothing; the second posts a notification that keeps its
        // accented text.
        for (String texto : new String[] {"um", "Ação às 5h"}) { // o stand-in devolve o chat como aviso
            clicar(decor, "Chat");
            digitar(chat, 0, texto);
            clicar(chat, "Enviar");
            vigiar();
            assertEquals(texto.equals("um") ? 0 : 1, shadowOf(avisos).size()); // o primeiro só marca o serial
        }
        Notification aviso = shadowOf(avisos).getNotification(ServicoJogo.ID_AVISO);
        assertEquals("Ação às 5h", aviso.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void estadoCurtoEAvisoEmWindows1252() {
        // controles is a private field, so its estado and partesEstado are reached through
        // reflection.
        Object controles = ReflectionHelpers.getField(abrir(DIRETA).get(), "controles");
        // A state with six fields is rejected, and partesEstado returns null.
        ReflectionHelpers.setField(controles, "estado", "1;0;1;grupo;1;1"); // 6 campos: sem estado
        assertNull(ReflectionHelpers.callInstanceMethod(controles, "partesEstado"));
        // Seven fields, of which the last five are empty, still give an array of 7, so empty
        // fields at the end are kept.
        ReflectionHelpers.setField(controles, "estado", "1;0;;;;;"); // os campos vazios do fim contam
        assertEquals(7, ((String[]) ReflectionHelpers.callInstanceMethod(controles, "partesEstado")).length);

        // textoDoJogo gives the same text whether the game's bytes are UTF-8 or windows-1252.
        for (Charset codigo : new Charset[] {StandardCharsets.UTF_8, Charset.forName("windows-1252")}) {
            assertEquals("Ação €", ReflectionHelpers.callStaticMethod(ControlesJogo.class, "textoDoJogo",
                    ReflectionHelpers.ClassParameter.from(byte[].class, "Ação €".getBytes(codigo))));
        }
    }

    @Test
    public void colunaEncolheParaCaberNaTelaBaixa() throws Exception {
        // A low landscape screen, 470x200 dp, where the right column does not fit.
        RuntimeEnvironment.setQualifiers("w470dp-h200dp-land");
        View decor = entrar().get().getWindow().getDecorView();
        // The column scale is set only after layout, so the looper is idled before it is read.
        shadowOf(Looper.getMainLooper()).idle(); // o ajuste roda depois do layout
        View ajustes = (View) achar(decor, "Ajustes").getParent();
        View teclado = (View) achar(decor, "Teclado").getParent();
        // esquerda: 52 + 30 + 45 cabem em 200 - 2 x 6; direita: cinco caixas de 52 encolhem para 188
        assertEquals(1f, ajustes.getScaleY(), 0);
        // Five boxes of 52 take 260, and the room is 200 - 2 x 6 = 188, so the scale is 188/260,
        // about 0.723. The left column's 127 fits and stays at 1.
        assertEquals(188f / 260, teclado.getScaleY(), 1e-3);
        // The scaled bottom must end at or above 194, which is 200 less the 6 margin.
        assertTrue(teclado.getTop() + teclado.getHeight() * teclado.getScaleY() <= 194);
    }
}
