package br.ralsato.cliente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Lancador;
import stubs.RetransmissorWs;
import stubs.ServidorJogo;

/** Medicao das rotas e a ponte, com o host de rota (relay WebSocket) e o servidor do jogo locais. */
@RunWith(RobolectricTestRunner.class)
public class RotasTest {
    private ServidorJogo jogo;
    private RetransmissorWs relay;
    private Rotas.Rota ponte;

    @Before
    public void subir() throws Exception {
        jogo = new ServidorJogo("jogo.lumen.example", 44406);
        relay = RetransmissorWs.iniciar("sp.rotas.lumen.example", "jogo.lumen.example");
        ponte = Rotas.carregar(RuntimeEnvironment.getApplication()).get(0);
    }

    @After
    public void descer() throws Exception {
        Ponte.parar();
        relay.stop();
        jogo.close();
    }

    private List<?> medirRotas() {
        // No Activity is needed to measure, so the screen is null; 44406 is the game port to
        // measure.
        return (List<?>) new Lancador(RuntimeEnvironment.getApplication(), null).chamar("medirRotas", 44406);
    }

    @Test
    public void medirRotasMedeAPonteEADireta() {
        List<?> medidas = medirRotas();
        // The result lists the bridge first and the direct route second.
        Map<?, ?> sp = (Map<?, ?>) medidas.get(0);
        Map<?, ?> direta = (Map<?, ?>) medidas.get(1);
        assertEquals("127.0.0.5", sp.get("alias"));
        assertNull(sp.get("erro"));
        // A successful measurement has a non-negative average.
        assertTrue((Long) sp.get("media") >= 0);
        assertEquals("ipv4", sp.get("familia"));
        assertEquals(RetransmissorWs.COLO, sp.get("colo"));
        assertEquals("Direta", direta.get("nome"));
        assertNull(direta.get("erro"));
        assertTrue((Long) direta.get("minimo") >= 0);
    }

    @Test
    public void semOHostDaRotaAPonteDaErro() throws Exception {
        relay.stop();
        Map<?, ?> sp = (Map<?, ?>) medirRotas().get(0);
        // A failed measurement shows up as an average of -1 together with an error text.
        assertEquals(-1L, sp.get("media"));
        assertNotNull(sp.get("erro"));
    }

    @Test
    public void entradaESaidaEscolhemAFamilia() {
        ponte.saida = 6; // o servidor do jogo nao tem IPv6: o relay fecha o canal
        // With only the exit set to 6, the relay is reached but closes the channel.
        assertEquals("canal fechado", Rotas.medir(ponte, 44406, 1, BuildConfig.USER_AGENT).erro);
        ponte.entrada = 6;
        // With the entry also set to 6, the failure comes earlier, when resolving the relay host,
        // so the message changes.
        assertEquals("sem endereco IPv6 para sp.rotas.lumen.example",
                Rotas.medir(ponte, 44406, 1, BuildConfig.USER_AGENT).erro);
    }

    private Socket conectar(int porta) throws IOException {
        // The 5 s read timeout makes a silent bridge fail the test instead of hanging it.
        Socket s = new Socket(ponte.alias, porta);
        s.setSoTimeout(5000);
        return s;
    }

    private static byte[] ler(Socket s, int n) throws IOException {
        byte[] b = new byte[n];
        // readFully blocks until exactly n bytes arrive and throws on end of stream.
        new DataInputStream(s.getInputStream()).readFully(b);
        return b;
    }

    private void confereEndereco(byte[] p, int codigo, int sub) {
        // Packet layout: 0xc1, total length 22, code and sub-code, then the alias as ASCII padded
        // to 16 bytes (trimmed here), then the port little-endian at bytes 20-21; port 0x1234 is
        // stored as 0x34, 0x12.
        assertArrayEquals(new byte[] {(byte) 0xc1, 22, (byte) codigo, (byte) sub}, Arrays.copyOf(p, 4));
        assertEquals(ponte.alias, new String(p, 4, 16, StandardCharsets.US_ASCII).trim());
        assertEquals(jogo.portaJogo, (p[20] & 0xff) | (p[21] & 0xff) << 8);
    }

    @Test
    public void ponteRepassaPeloRelayEReescreveOsEnderecos() throws Exception {
        Ponte.iniciar(ponte, 44406, 0, BuildConfig.USER_AGENT);
        try (Socket connect = conectar(44406)) {
            // The reply's third header byte is its total length, so the body read is that length
            // minus the 3 header bytes.
            connect.getOutputStream().write(new byte[] {(byte) 0xc1, 4, (byte) 0xf4, 6});
            byte[] cabecalho = ler(connect, 3);
            assertEquals((byte) 0xf4, ler(connect, cabecalho[2] - 3)[0]);
            // A reply carrying an address must come back rewritten to the bridge alias and the
            // game port, so the client keeps going through the bridge.
            connect.getOutputStream().write(new byte[] {(byte) 0xc1, 6, (byte) 0xf4, 3, 0, 0});
            confereEndereco(ler(connect, 22), 0xf4, 3);
        }
        // This port was opened by the bridge only after the redirect above.
        try (Socket s = conectar(jogo.portaJogo)) {
            byte[] abertura = "abertura".getBytes(StandardCharsets.US_ASCII);
            s.getOutputStream().write(abertura);
            // The opening bytes come back unchanged through the relay.
            assertArrayEquals(abertura, ler(s, 8));
            assertArrayEquals(new byte[] {11, 0, 0, 0, 22, 0, 0, 0}, ler(s, 8));
            // An address packet from the game server is rewritten the same way.
            confereEndereco(ler(s, 22), 0xb1, 0);
        }

        Ponte.iniciar(ponte, 44406, 0, BuildConfig.USER_AGENT);
        conectar(jogo.portaJogo).close(); // a mesma ponte, com a porta aberta pelo redirecionamento
        Ponte.parar();
        Thread.sleep(200); // o socket so sai do kernel quando a thread do accept acorda
        // After parar, neither the main port nor the redirected port accepts connections.
        assertThrows(ConnectException.class, () -> conectar(44406));
        assertThrows(ConnectException.class, () -> conectar(jogo.portaJogo));
    }
}
