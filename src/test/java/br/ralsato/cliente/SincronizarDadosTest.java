/*
 * Runs the module's "sincronizarDados" against a local file host that serves manifests and objects
 * from a temporary folder. publicar writes one manifest version with its files and returns that
 * manifest. The tests then check several things: the files written under the app's files dir,
 * indice.txt, and the "dados" progress events formatted with the message templates. They also
 * check the rejections: "ocupado" for a second call made while one runs, and "dados" for a failed
 * check. preparar builds a fresh server and Lancador for each test, and parar closes the server.
 */
package br.ralsato.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.exception.CodedException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Lancador;
import stubs.ServidorArquivos;

/** sincronizarDados contra o host de arquivos local. */
@RunWith(RobolectricTestRunner.class)
public class SincronizarDadosTest {
    /**
     * Message templates by key; the module fills %d and %s, for example "Pronto %s" with version
     * 1.2 gives "Pronto 1.2".
     */
    private static final Map<String, String> MODELOS = Map.of(
            "conferindo", "Conferindo", "conferidos", "%d baixados", "pacote", "Pacote %d/%d",
            "extraindo", "Extraindo %d/%d", "pronto", "Pronto %s");

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();
    private ServidorArquivos servidor;
    private Application app;
    private Lancador lancador;

    @Before
    public void preparar() throws Exception {
        servidor = new ServidorArquivos(pasta.getRoot());
        app = RuntimeEnvironment.getApplication();
        lancador = new Lancador(app, null);
    }

    @After
    public void parar() {
        servidor.close();
    }

    /**
     * Messages of the "dados" events in the order they were sent.
     */
    private List<String> mensagens() {
        return lancador.eventos.stream().filter(e -> e.nome().equals("dados"))
                .map(e -> (String) e.corpo().get("mensagem")).collect(Collectors.toList());
    }

    @Test
    public void primeiraEscreveOsArquivosESegundaNaoBaixaNada() throws Exception {
        JSONObject manifesto = servidor.publicar("1.2", Map.of(
                        "Data/Local/Texto.txt", "ola".getBytes(),
                        "Data/Mundo/Terreno.att", new byte[3000],
                        "Data/Interface/Dicas/Por/01e.OZJ", "esquerda".getBytes()),
                Set.of("Data/Mundo/Terreno.att"), Set.of("Data/Interface/Dicas/Por/01e.OZJ"));
        // The loop assumes exactly three manifest entries; deleting the plain object of each item
        // with tamanho_gz forces the download to use the .gz form.
        for (int i = 0; i < 3; i++) { // o comprimido só vem como .gz
            JSONObject item = manifesto.getJSONArray("arquivos").getJSONObject(i);
            if (item.has("tamanho_gz")) servidor.arquivo("obj/" + item.getString("sha1")).delete();
        }
        // Uma chamada enquanto a primeira roda (no primeiro evento dela) é recusada.
        AppContext original = lancador.modulo.getAppContext();
        // A one-element array, so the lambda can record the refusal.
        CodedException[] recusa = new CodedException[1];
        // The wrapped event sink makes the nested call only on the first event and then forwards
        // every event to the original sink, so lancador.eventos still records them.
        lancador.modulo.setAppContext(new AppContext(app, null, (nome, corpo) -> {
            if (recusa[0] == null) {
                recusa[0] = assertThrows(CodedException.class, () -> lancador.chamar("sincronizarDados", MODELOS));
            }
            return original.getAoEvento().invoke(nome, corpo);
        }));

        // The call returns the manifest version.
        assertEquals("1.2", lancador.chamar("sincronizarDados", MODELOS));
        assertEquals("ocupado", recusa[0].getCode());
        File dados = app.getFilesDir();
        assertEquals("ola", Files.readString(new File(dados, "Data/Local/Texto.txt").toPath()));
        assertEquals(3000, new File(dados, "Data/Mundo/Terreno.att").length());
        assertEquals("esquerda", Files.readString(new File(dados, "Data/Interface/Dicas/Por/01e.OZJ").toPath()));
        // One index line per synced file.
        assertEquals(3, Files.readAllLines(new File(dados, "indice.txt").toPath()).size());
        List<String> primeira = mensagens();
        assertEquals("Conferindo", primeira.get(0));
        assertTrue(primeira.toString(), primeira.containsAll(List.of("Extraindo 1/1",
                "Data/Local/Texto.txt", "Data/Mundo/Terreno.att", "2 baixados", "Pronto 1.2")));
        Map<String, ?> fim = lancador.eventos.get(lancador.eventos.size() - 1).corpo();
        // The last event carries feitos equal to 1.
        assertEquals(1L, fim.get("feitos"));

        lancador.eventos.clear();
        // A second run of the same version downloads nothing: only the first and last messages
        // appear.
        assertEquals("1.2", lancador.chamar("sincronizarDados", MODELOS));
        assertEquals(List.of("Conferindo", "Pronto 1.2"), mensagens());
    }

    @Test
    public void falhaRejeitaComAMensagemSemDeixarArquivo() throws Exception {
        JSONObject manifesto = servidor.publicar("1.3", Map.of("Data/Local/Texto.txt", "ola".getBytes()),
                Set.of(), Set.of());
        String sha1 = manifesto.getJSONArray("arquivos").getJSONObject(0).getString("sha1");
        // Replacing the object's bytes makes its sha1 differ from the manifest's.
        Files.writeString(servidor.arquivo("obj/" + sha1).toPath(), "outro");
        CodedException erro = assertThrows(CodedException.class, () -> lancador.chamar("sincronizarDados", Map.of()));
        assertEquals("dados", erro.getCode());
        assertEquals("sha1 diferente em Data/Local/Texto.txt", erro.getMessage());
        File local = new File(app.getFilesDir(), "Data/Local");
        // Data/Local must exist yet be empty, otherwise list() would return null; the bad file was
        // not left behind.
        assertEquals(0, local.list().length);
        // The busy flag is cleared on failure, so a later call is not refused.
        assertFalse(lancador.modulo.sincronizando);

        // Sem modelos, as mensagens são só os argumentos; "ESPACO|..." chega como o Baixador disse.
        servidor.publicar("1.4", Map.of("Data/Mundo/Grande.att", new byte[1]), Set.of(), Set.of());
        manifesto = new JSONObject(Files.readString(servidor.arquivo("manifest.json").toPath()));
        // A size of 2^50 bytes forces the space check to fail.
        manifesto.getJSONArray("arquivos").getJSONObject(0).put("tamanho", 1L << 50);
        Files.writeString(servidor.arquivo("manifest.json").toPath(), manifesto.toString());
        erro = assertThrows(CodedException.class, () -> lancador.chamar("sincronizarDados", Map.of()));
        // The message must match this fixed pattern, with a variable number at the end.
        assertTrue(erro.getMessage(), erro.getMessage().matches("ESPACO\\|1073742080\\|\\d+"));
        // The "conferindo" message has no arguments, so without templates it is empty.
        assertEquals("", mensagens().get(0));
    }
}
