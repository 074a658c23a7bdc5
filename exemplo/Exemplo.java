// Exemplo: faz o papel do host Expo e do launcher JavaScript. Cria o JogoModule, chama as funcoes
// pelo nome com os argumentos JSON de -Dchamadas, em ordem, e imprime cada resultado ou rejeicao e
// cada evento enviado. Roda sob o Robolectric, que faz o papel do Android:
//   mvn -q test -Dtest=Exemplo -Dchamadas='[["versao"], ["definirIdioma", "es"], ["lerIdioma"]]'
// Sobe o host de arquivos local (stubs.ServidorArquivos) com um cliente e um APK feitos aqui; o
// argumento "$anterior" passa o resultado da chamada anterior (como verificarAtualizacao -> atualizar).
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Lancador;
import stubs.ServidorArquivos;

@RunWith(RobolectricTestRunner.class)
public class Exemplo {
    @Test
    public void rodar() throws Exception {
        Activity tela = Robolectric.buildActivity(Activity.class).setup().get();
        Lancador lancador = new Lancador(RuntimeEnvironment.getApplication(), tela);
        lancador.imprimir = true;
        String dicas = "Data/Interface/Dicas/Por/";
        ServidorArquivos arquivos = new ServidorArquivos(Files.createTempDirectory("arquivos").toFile());
        arquivos.publicar("1.0.7", Map.of("Data/Local/Texto.txt", "Bem-vindo".getBytes(),
                        "Data/Mundo/Terreno.att", new byte[65536],
                        dicas + "01e.OZJ", dica(0xFF203A60), dicas + "01d.OZJ", dica(0xFF603A20)),
                Set.of("Data/Mundo/Terreno.att"), Set.of(dicas + "01e.OZJ", dicas + "01d.OZJ"));
        arquivos.publicarApk("0.9.14", 95, ServidorArquivos.zip(Map.of("classes.dex", "dex\n035".getBytes())));
        Object anterior = null;
        JSONArray chamadas = new JSONArray(System.getProperty("chamadas", "[]"));
        for (int i = 0; i < chamadas.length(); i++) {
            JSONArray chamada = chamadas.getJSONArray(i);
            String nome = chamada.getString(0);
            Object[] args = new Object[chamada.length() - 1];
            for (int k = 1; k < chamada.length(); k++)
                args[k - 1] = "$anterior".equals(chamada.get(k)) ? anterior : Lancador.doJson(chamada.get(k));
            System.out.println("> " + chamada);
            try {
                anterior = lancador.chamar(nome, args);
                System.out.println("< " + anterior);
                if (anterior instanceof String caminho && caminho.endsWith(".jpg")) {
                    byte[] jpeg = Files.readAllBytes(new File(caminho).toPath());
                    BitmapFactory.Options medidas = new BitmapFactory.Options();
                    medidas.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, medidas);
                    System.out.println("  imagem " + medidas.outMimeType + " " + medidas.outWidth + "x" + medidas.outHeight);
                }
            } catch (Exception erro) {
                System.out.println("< rejeitada: " + erro.getMessage());
            }
        }
        for (PackageInstaller.SessionInfo sessao : tela.getPackageManager().getPackageInstaller().getAllSessions())
            System.out.println("  instalador: sessao " + sessao.getSessionId() + " de " + sessao.getAppPackageName());
        for (Intent aviso : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            System.out.println("  aviso enviado pelo commit: " + aviso);
        arquivos.close();
    }

    /** Metade de dica (.OZJ): cabecalho de 24 bytes e um JPEG desenhado aqui. */
    private static byte[] dica(int cor) throws Exception {
        Bitmap imagem = Bitmap.createBitmap(480, 540, Bitmap.Config.ARGB_8888);
        Canvas tela = new Canvas(imagem);
        tela.drawColor(cor);
        tela.drawCircle(240, 270, 160, new Paint(Paint.ANTI_ALIAS_FLAG));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[24]);
        imagem.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }
}
