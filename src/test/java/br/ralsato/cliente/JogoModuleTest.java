/*
 * Calls the module's simple functions by name through Lancador, as the JavaScript side does, and
 * checks the values it reads from preferences, permissions and the package. Robolectric gives each
 * test a new application, so stored values start empty, zero or false. Most tests write a value
 * and read it back. The last test also shows that a call which opens a screen fails with a coded
 * error when there is no activity.
 */
package br.ralsato.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import expo.modules.kotlin.exception.CodedException;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Lancador;

/** As funcoes simples do launcher, chamadas pelo nome como o JavaScript chama. */
@RunWith(RobolectricTestRunner.class)
public class JogoModuleTest {
    private Application app;
    private Activity tela;
    private Lancador lancador;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        tela = Robolectric.buildActivity(Activity.class).setup().get();
        lancador = new Lancador(app, tela);
    }

    @Test
    public void versaoDizQuemEOCliente() {
        // The build's own version is 0.9.13, code 94; the updater test publishes code 95 to be
        // newer.
        Map<?, ?> v = (Map<?, ?>) lancador.chamar("versao");
        assertEquals("0.9.13", v.get("versao"));
        assertEquals(94, v.get("versaoCode"));
        assertEquals("br.ralsato.cliente", v.get("pacote"));
    }

    @Test
    public void maquinaEEstavelEmHexadecimal() {
        // 64 lowercase hex digits, which is 32 bytes, and a second call returns the same value.
        String m = (String) lancador.chamar("maquina");
        assertTrue(m, m.matches("[0-9a-f]{64}"));
        assertEquals(m, lancador.chamar("maquina"));
    }

    @Test
    public void nomeDoAparelhoJuntaFabricanteEModelo() {
        // Checks only that the name is not empty and starts with an uppercase letter, not which
        // maker or model it names.
        String nome = (String) lancador.chamar("nomeDoAparelho");
        assertFalse(nome.isEmpty());
        assertTrue(nome, Character.isUpperCase(nome.charAt(0)));
    }

    @Test
    public void sessaoGuardadaLidaELimpaGuardaOUltimoLogin() {
        // The arguments are token, login and display name, in that order.
        lancador.chamar("guardarSessao", "tok", "ana", "Ana");
        Map<?, ?> s = (Map<?, ?>) lancador.chamar("lerSessao");
        assertEquals("tok", s.get("token"));
        assertEquals("ana", s.get("login"));
        assertEquals("Ana", s.get("nome"));
        // Clearing empties the token and login but keeps the last login as ultimoLogin.
        lancador.chamar("limparSessao");
        s = (Map<?, ?>) lancador.chamar("lerSessao");
        assertEquals("", s.get("token"));
        assertEquals("", s.get("login"));
        assertEquals("ana", s.get("ultimoLogin"));
    }

    @Test
    public void idiomaComecaVazioEGuardaAEscolha() {
        // An empty string means no language was chosen yet.
        assertEquals("", lancador.chamar("lerIdioma"));
        lancador.chamar("definirIdioma", "es");
        assertEquals("es", lancador.chamar("lerIdioma"));
    }

    @Test
    public void rotasDoArquivoOrdenadasComPadroesEEscolha() {
        // The routes file gives two routes: the SP bridge first and marked as default, then the
        // direct route whose alias equals its host.
        List<?> rotas = (List<?>) lancador.chamar("rotas");
        assertEquals(2, rotas.size());
        Map<?, ?> ponte = (Map<?, ?>) rotas.get(0);
        Map<?, ?> direta = (Map<?, ?>) rotas.get(1);
        assertEquals("SP", ponte.get("nome"));
        assertEquals(true, ponte.get("padrao"));
        assertEquals("Direta", direta.get("nome"));
        assertEquals("Direta", direta.get("cidade"));
        assertEquals(4, direta.get("saida"));
        assertEquals(direta.get("host"), direta.get("alias"));
        // No route is chosen at first; escolherRota stores the given alias as the choice.
        assertEquals("", lancador.chamar("rotaEscolhida"));
        lancador.chamar("escolherRota", "127.0.0.5");
        assertEquals("127.0.0.5", lancador.chamar("rotaEscolhida"));
    }

    @Test
    public void tamanhoDoJogoComecaNoLayout() {
        // Reads 0 until definirTamanhoJogo stores a size.
        assertEquals(0, lancador.chamar("tamanhoJogo"));
        lancador.chamar("definirTamanhoJogo", 720);
        assertEquals(720, lancador.chamar("tamanhoJogo"));
    }

    @Test
    public void microfoneMarcadoEPermissao() {
        // The asked flag is stored apart from the permission; only granting RECORD_AUDIO changes
        // temMicrofone.
        assertEquals(false, lancador.chamar("pediuMicrofone"));
        lancador.chamar("marcarPediuMicrofone");
        assertEquals(true, lancador.chamar("pediuMicrofone"));
        assertEquals(false, lancador.chamar("temMicrofone"));
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        assertEquals(true, lancador.chamar("temMicrofone"));
    }

    @Test
    public void instalarPedePermissaoNaTelaDoPacote() {
        assertEquals(false, lancador.chamar("podeInstalar"));
        lancador.chamar("pedirPermissaoInstalar");
        Intent aberta = shadowOf(tela).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, aberta.getAction());
        // The settings screen is opened for this package's own URI.
        assertEquals("package:br.ralsato.cliente", aberta.getDataString());

        // Without an activity the call rejects with "sem atividade" and opens nothing.
        Lancador semTela = new Lancador(app, null);
        CodedException erro = assertThrows(CodedException.class, () -> semTela.chamar("pedirPermissaoInstalar"));
        assertEquals("sem atividade", erro.getMessage());
    }
}
