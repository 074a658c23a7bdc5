/*
 * Runs the updater through the launcher's named calls against a local file server rooted in a
 * temporary folder. A published APK with a higher version code is reported, downloaded with
 * progress events and committed as one installer session, which broadcasts to InstalacaoReceiver.
 * A same-version APK reports nothing, and a hash that does not match stops the install before any
 * session exists. The last test sends installer status intents to the receiver directly. Each test
 * builds a new server and a new activity, and the server is closed after it.
 */
package br.ralsato.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import expo.modules.kotlin.exception.CodedException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Lancador;
import stubs.ServidorArquivos;

/** verificarAtualizacao e atualizar contra o host de arquivos local, e o resultado da instalação. */
@RunWith(RobolectricTestRunner.class)
public class AtualizadorTest {
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();
    private ServidorArquivos servidor;
    private Application app;
    private Activity tela;
    private Lancador lancador;

    @Before
    public void preparar() throws Exception {
        servidor = new ServidorArquivos(pasta.getRoot());
        app = RuntimeEnvironment.getApplication();
        tela = Robolectric.buildActivity(Activity.class).setup().get();
        lancador = new Lancador(app, tela);
    }

    @After
    public void parar() {
        servidor.close();
    }

    /**
     * Sessions known to Robolectric's package installer; a count of 0 shows that nothing reached
     * the installer.
     */
    private List<PackageInstaller.SessionInfo> sessoes() {
        return app.getPackageManager().getPackageInstaller().getAllSessions();
    }

    @Test
    public void versaoNovaEBaixadaEEntregueAoInstalador() throws Exception {
        // The fixed seed 7 makes the 300,000 bytes, and so their hash, the same on every run.
        byte[] apk = new byte[300_000];
        new Random(7).nextBytes(apk);
        // Version code 95 is above the build's own 94, so verificarAtualizacao returns an update
        // map instead of null.
        servidor.publicarApk("0.9.14", 95, apk);
        Map<?, ?> nova = (Map<?, ?>) lancador.chamar("verificarAtualizacao");
        assertEquals("0.9.14", nova.get("versao"));
        assertEquals(95, nova.get("versaoCode"));
        assertEquals((long) apk.length, nova.get("tamanho"));
        assertEquals(true, nova.get("obrigatoria"));

        // atualizar resolves with null; progress arrives only as events, and the last one reports
        // baixado equal to total, 300,000 of 300,000.
        assertNull(lancador.chamar("atualizar", nova));
        List<Lancador.Evento> eventos = lancador.eventos;
        assertTrue(eventos.size() >= 2);
        Lancador.Evento ultimo = eventos.get(eventos.size() - 1);
        assertEquals("atualizacao", ultimo.nome());
        assertEquals(Map.of("baixado", (long) apk.length, "total", (long) apk.length), ultimo.corpo());
        // Exactly one session is created, and it is for this package.
        assertEquals(1, sessoes().size());
        assertEquals("br.ralsato.cliente", sessoes().get(0).getAppPackageName());
        // O commit da sessão avisa o InstalacaoReceiver.
        Intent aviso = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Atualizador.ACAO_INSTALACAO, aviso.getAction());
        assertEquals(InstalacaoReceiver.class.getName(), aviso.getComponent().getClassName());
    }

    @Test
    public void versaoIgualNaoAtualizaESha256ErradoNaoInstala() throws Exception {
        servidor.publicarApk("0.9.13", 94, new byte[10]);
        // Code 94 equals the installed build, so no update is offered.
        assertNull(lancador.chamar("verificarAtualizacao"));

        // A map built by hand whose hash of 64 hex characters does not match the ten zero bytes;
        // the apk path comes from a second publish.
        Map<String, Object> dados = new HashMap<>(Map.of("versao", "0.9.13", "sha256", "ab".repeat(32),
                "apk", servidor.publicarApk("0.9.13", 94, new byte[10]).getString("apk")));
        CodedException erro = assertThrows(CodedException.class, () -> lancador.chamar("atualizar", dados));
        assertEquals("atualizacao", erro.getCode());
        assertEquals("sha256 diferente", erro.getMessage());
        // The hash check rejects the file before an installer session is opened.
        assertEquals(0, sessoes().size());
    }

    @Test
    public void resultadoDaInstalacaoPedeConfirmacaoOuAvisaAFalha() {
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // On PENDING_USER_ACTION the receiver starts the confirmation intent from the extras, with
        // NEW_TASK, because it starts from a context that is not an activity.
        new InstalacaoReceiver().onReceive(app, new Intent(Atualizador.ACAO_INSTALACAO)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmar));
        Intent aberta = shadowOf(app).getNextStartedActivity();
        assertEquals(confirmar.getAction(), aberta.getAction());
        assertTrue((aberta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Any other status, here a conflict, shows the failure toast instead.
        new InstalacaoReceiver().onReceive(app, new Intent(Atualizador.ACAO_INSTALACAO)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT));
        assertEquals(app.getString(R.string.instalacao_falha), ShadowToast.getTextOfLatestToast());
    }
}
