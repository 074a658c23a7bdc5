/*
 * Checks the module's "telaDeCarregamento", which builds a loading image from tip files in the
 * game data. dica writes fake tip files: a 24-byte header followed by a single-colour JPEG. The
 * call takes height, width and a flag; 360, 640 gives a 640x360 JPEG. The same call returns the
 * same path, the flag set to true returns another one, and with no tip files it returns null.
 */
package br.ralsato.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Lancador;

/** telaDeCarregamento com e sem dicas nos dados do jogo. */
@RunWith(RobolectricTestRunner.class)
public class TelaCarregandoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Lancador lancador = new Lancador(app, null);

    /** Metade de dica: cabeçalho de 24 bytes e um JPEG de uma cor. */
    private void dica(String nome, int cor) throws Exception {
        Bitmap imagem = Bitmap.createBitmap(160, 180, Bitmap.Config.ARGB_8888);
        imagem.eraseColor(cor);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Zero bytes ahead of the JPEG, so the reader must skip them to decode.
        bytes.write(new byte[24]);
        imagem.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File arquivo = new File(app.getFilesDir(), "Data/Interface/Dicas/Por/" + nome);
        // The tips folder does not exist in a fresh files dir.
        arquivo.getParentFile().mkdirs();
        Files.write(arquivo.toPath(), bytes.toByteArray());
    }

    @Test
    public void dicaEscolhidaVoltaComoJpegDoTamanhoPedido() throws Exception {
        dica("01e.OZJ", 0xFFC03020);
        dica("01d.OZJ", 0xFF2060C0);
        dica("02e.OZJ", 0xFF20A040);
        dica("02d.OZJ", 0xFF808080);
        String caminho = (String) lancador.chamar("telaDeCarregamento", 360, 640, false);
        BitmapFactory.Options medidas = new BitmapFactory.Options();
        medidas.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(new File(caminho).toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, medidas);
        // Only the header is decoded, which is enough to check type and size.
        assertEquals("image/jpeg", medidas.outMimeType);
        assertEquals(640, medidas.outWidth);
        assertEquals(360, medidas.outHeight);
        // Repeating the call without the flag returns the same path.
        assertEquals(caminho, lancador.chamar("telaDeCarregamento", 360, 640, false));
        // Com tema, outra dica é sorteada (nunca a mesma quando há mais de uma).
        assertNotEquals(caminho, lancador.chamar("telaDeCarregamento", 360, 640, true));
    }

    @Test
    public void semDicasNaoHaImagem() {
        // With no tip files there is no image, and the result is null.
        assertNull(lancador.chamar("telaDeCarregamento", 360, 640, false));
    }
}
