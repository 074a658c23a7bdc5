// Exemplo: faz o papel do host Expo e do launcher JavaScript. Cria o JogoModule, chama as funcoes
// pelo nome com os argumentos JSON de -Dchamadas, em ordem, e imprime cada resultado ou rejeicao e
// cada evento enviado. Roda sob o Robolectric, que faz o papel do Android:
//   mvn -q test -Dtest=Exemplo -Dchamadas='[["versao"], ["definirIdioma", "es"], ["lerIdioma"]]'
// Sobe o host de arquivos local (stubs.ServidorArquivos) com um cliente e um APK feitos aqui; o
// argumento "$anterior" passa o resultado da chamada anterior (como verificarAtualizacao -> atualizar).
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import br.ralsato.cliente.JogoActivity;
import br.ralsato.cliente.ServicoJogo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.Lancador;
import stubs.ServidorArquivos;
import stubs.RetransmissorWs;
import stubs.ServidorJogo;
import stubs.SiteJogo;

@RunWith(RobolectricTestRunner.class)
public class Exemplo {
    @Test
    public void rodar() throws Exception {
        // O host de rota e o servidor do jogo locais (stubs/), para medirRotas e a ponte do jogar.
        new ServidorJogo("jogo.lumen.example", br.ralsato.cliente.BuildConfig.PORTA_CONNECT);
        RetransmissorWs.iniciar("sp.rotas.lumen.example", "jogo.lumen.example");
        // O site (stubs/SiteJogo) conhece as sessoes que o launcher guarda, como as do login dele.
        SiteJogo site = new SiteJogo(60);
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
            if (nome.equals("guardarSessao")) site.conta((String) args[0], true);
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
        for (Intent jogo; (jogo = shadowOf(tela).getNextStartedActivity()) != null; )
            if (jogo.getComponent() != null && jogo.getComponent().getClassName().equals(JogoActivity.class.getName())) abrirJogo(jogo);
            else System.out.println("  atividade iniciada: " + jogo.getAction() + " " + jogo.getData());
        if (!site.codigos.isEmpty()) System.out.println("codigos emitidos pelo site: " + site.codigos);
        arquivos.close();
    }

    /** Segue o jogar ate a tela do jogo (em paisagem), sobe o servico que ela pediu e fotografa a tela. */
    private static void abrirJogo(Intent jogo) throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        JogoActivity atividade = Robolectric.buildActivity(JogoActivity.class, jogo).setup().get();
        Intent pedido = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServicoJogo servico = Robolectric.buildService(ServicoJogo.class, pedido).create().startCommand(0, 1).get();
        Notification aviso = shadowOf(servico).getLastForegroundNotification();
        System.out.println("notificacao " + aviso.extras.getString(Notification.EXTRA_TITLE) + ": "
                + aviso.extras.getString(Notification.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // o vigia dos controles roda
        Thread.sleep(500); // a ponte e a voz sobem fora da thread de UI
        View decor = atividade.getWindow().getDecorView();
        // -Dtoques: em ordem, o nome (descricao ou texto) da view visivel a tocar, {"digitar": texto}
        // no campo com o foco ou {"pedir": n}, o controle que o jogo pede (pelo JNI, no jogo de verdade)
        JSONArray toques = new JSONArray(System.getProperty("toques", "[]"));
        for (int i = 0; i < toques.length(); i++) {
            Object passo = toques.get(i);
            System.out.println("> toque " + passo);
            ArrayList<View> achadas = new ArrayList<>();
            if (!(passo instanceof JSONObject o)) {
                decor.findViewsWithText(achadas, (String) passo, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
                View alvo = achadas.get(0); // apertada como um dedo: desce e sobe no centro da view
                for (int acao : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                    alvo.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), acao, alvo.getWidth() / 2f, alvo.getHeight() / 2f, 0));
            } else if (o.has("pedir")) {
                ReflectionHelpers.callStaticMethod(JogoActivity.class, "pedir", ClassParameter.from(int.class, o.getInt("pedir")));
            } else {
                ((TextView) decor.findFocus()).setText(o.getString("digitar"));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300); // o que roda fora da thread de UI (o codigo do site) responde nela
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        Bitmap foto = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(foto));
        File arquivo = new File("target/jogo.png");
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            foto.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("tela " + arquivo.getAbsolutePath());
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
