package br.ralsato.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Lancador;
import stubs.SiteJogo;

/** O código de segurança: o jogo pede no mundo, o Mfa busca no site e os controles digitam. */
@RunWith(RobolectricTestRunner.class)
public class MfaTest {
    private SiteJogo site;
    private Lancador lancador;
    private Activity tela;
    private long marca;

    @Before
    public void preparar() throws Exception {
        // O Mfa guarda o código no processo, como no app; cada teste começa sem nenhum.
        zerar("codigo", "");
        // Every static field goes back to its starting value, so a code, refusal or pending
        // request from an earlier test cannot leak in; the names must match the fields declared in
        // Mfa.
        zerar("recusado", null);
        zerar("venceEm", 0L);
        zerar("ultimaTentativa", -1L);
        zerar("pedindo", false);
        site = new SiteJogo(1);
        // The boolean decides whether the account gets a code: "tok-sem" ends in the
        // token_sem_aparelho toast with no code issued.
        site.conta("tok-com", true);
        site.conta("tok-sem", false);
        tela = Robolectric.buildActivity(Activity.class).setup().get();
        lancador = new Lancador(RuntimeEnvironment.getApplication(), tela);
        // The log file is shared by the test classes, so only bytes written after this size count
        // for this test; a missing file starts at 0.
        marca = Files.exists(JogoActivityTest.LOG) ? Files.size(JogoActivityTest.LOG) : 0;
    }

    @After
    public void parar() {
        site.parar();
    }

    /**
     * Sets a static field, hence the null target; a renamed field throws NoSuchFieldException and
     * a type mismatch throws IllegalArgumentException.
     */
    private static void zerar(String nome, Object valor) throws Exception {
        Field campo = Mfa.class.getDeclaredField(nome);
        campo.setAccessible(true);
        campo.set(null, valor);
    }

    private String log() throws Exception {
        return JogoActivityTest.logDesde(marca);
    }

    /** Entra no mundo pelo botão de personagem; o jogo pede o código. */
    private void entrarNoMundo(String token) {
        // A null token skips storing the session, which is how the no-session case is reached.
        if (token != null) lancador.chamar("guardarSessao", token, "ana", "Ana");
        lancador.chamar("jogar", Map.of("login", "ana", "bilhete", "b1", "rota", JogoActivityTest.DIRETA));
        // getNextStartedActivity removes the intent that "jogar" started from tela, so a second
        // call would not find it.
        JogoActivity jogo = Robolectric.buildActivity(JogoActivity.class, shadowOf(tela).getNextStartedActivity()).setup().get();
        // The looper clock is paused, so these 600 ms must pass before "Entrar" becomes visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View entrar = JogoActivityTest.achar(jogo.getWindow().getDecorView(), "Entrar");
        assertEquals(View.VISIBLE, entrar.getVisibility());
        entrar.performClick();
    }

    /** Roda a thread de UI (sem passar o relógio) até a condição valer. */
    private static void esperar(BooleanSupplier condicao) throws Exception {
        // Up to 250 rounds of 20 ms, about 5 s of real time: idle() runs only tasks already due,
        // while the sleep lets the site's threads answer. The assert then fails if the condition
        // never held.
        for (int i = 0; i < 250 && !condicao.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condicao.getAsBoolean());
    }

    @Test
    public void codigoChegaEEDigitadoComEnterUmaVez() throws Exception {
        entrarNoMundo("tok-com");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        esperar(() -> !site.codigos.isEmpty() && logTem("digitarTexto "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String codigo = site.codigos.get(0);
        String log = log();
        // The trailing "\n" makes both matches exact for the issued code.
        assertTrue(log, log.contains("digitarTexto " + codigo + "\n") && log.contains("codigo aceito " + codigo + "\n"));
        // Equal first and last positions mean the code was typed exactly once.
        assertEquals(log, log.indexOf("digitarTexto"), log.lastIndexOf("digitarTexto"));
    }

    @Test
    public void codigoVencidoERenovadoSoQuandoVelho() throws Exception {
        entrarNoMundo("tok-com");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        esperar(() -> logTem("digitarTexto "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // vence em 1 s
        // Real time for background threads to finish after the clock jump.
        Thread.sleep(200);
        assertEquals("", Mfa.codigoValido());
        // Expiry alone does not fetch a new code.
        assertEquals(1, site.codigos.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        esperar(() -> site.codigos.size() == 2); // velho: renovado com antecedência
    }

    @Test
    public void semSessaoOuSemCodigoAvisaENadaEDigitado() throws Exception {
        entrarNoMundo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Without a session, the only result is the token_sem_token toast, and vale() turns false.
        assertEquals(tela.getString(R.string.token_sem_token), ShadowToast.getTextOfLatestToast());
        assertFalse(Mfa.vale());

        lancador.chamar("guardarSessao", "tok-sem", "ana", "Ana");
        assertTrue(Mfa.vale()); // outra conta: o código volta a valer
        // Asks for the code directly, without entering the world.
        Mfa.atualizar(tela, null);
        esperar(() -> tela.getString(R.string.token_sem_aparelho).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Mfa.vale());
        // The site issued no code and nothing was typed.
        assertTrue(site.codigos.isEmpty());
        assertFalse(log(), log().contains("digitarTexto"));
    }

    @Test
    public void erroDoSiteChegaAoUsuario() throws Exception {
        // A token the site does not know makes the site answer with its own message, which is
        // shown as it comes.
        entrarNoMundo("tok-desconhecido");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        esperar(() -> "Sessão inválida.".equals(ShadowToast.getTextOfLatestToast()));
        // Unlike the no-device case, a site error leaves vale() true.
        assertTrue(Mfa.vale());
        assertFalse(log(), log().contains("digitarTexto"));
    }

    /**
     * Read errors count as "not yet", so esperar keeps polling.
     */
    private boolean logTem(String texto) {
        try {
            return log().contains(texto);
        } catch (Exception e) {
            return false;
        }
    }
}
