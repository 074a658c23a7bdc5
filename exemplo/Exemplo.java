// Exemplo: faz o papel do host Expo e do launcher JavaScript. Cria o JogoModule, chama as funcoes
// pelo nome com os argumentos JSON de -Dchamadas, em ordem, e imprime cada resultado ou rejeicao e
// cada evento enviado. Roda sob o Robolectric, que faz o papel do Android:
//   mvn -q test -Dtest=Exemplo -Dchamadas='[["versao"], ["definirIdioma", "es"], ["lerIdioma"]]'
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import br.ralsato.cliente.JogoActivity;
import br.ralsato.cliente.ServicoJogo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.Lancador;

@RunWith(RobolectricTestRunner.class)
public class Exemplo {
    @Test
    public void rodar() throws Exception {
        Activity tela = Robolectric.buildActivity(Activity.class).setup().get();
        Lancador lancador = new Lancador(RuntimeEnvironment.getApplication(), tela);
        lancador.imprimir = true;
        JSONArray chamadas = new JSONArray(System.getProperty("chamadas", "[]"));
        for (int i = 0; i < chamadas.length(); i++) {
            JSONArray chamada = chamadas.getJSONArray(i);
            String nome = chamada.getString(0);
            Object[] args = new Object[chamada.length() - 1];
            for (int k = 1; k < chamada.length(); k++) args[k - 1] = Lancador.doJson(chamada.get(k));
            System.out.println("> " + chamada);
            try {
                System.out.println("< " + lancador.chamar(nome, args));
            } catch (Exception erro) {
                System.out.println("< rejeitada: " + erro.getMessage());
            }
        }
        Intent jogo = Shadows.shadowOf(tela).getNextStartedActivity();
        if (jogo != null) abrirJogo(jogo);
    }

    /** Segue o jogar ate a tela do jogo (em paisagem), sobe o servico que ela pediu e fotografa a tela. */
    private static void abrirJogo(Intent jogo) throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        JogoActivity atividade = Robolectric.buildActivity(JogoActivity.class, jogo).setup().get();
        Intent pedido = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServicoJogo servico = Robolectric.buildService(ServicoJogo.class, pedido).create().startCommand(0, 1).get();
        Notification aviso = Shadows.shadowOf(servico).getLastForegroundNotification();
        System.out.println("notificacao " + aviso.extras.getString(Notification.EXTRA_TITLE) + ": "
                + aviso.extras.getString(Notification.EXTRA_TEXT));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // o vigia dos controles roda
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
                achadas.get(0).performClick();
            } else if (o.has("pedir")) {
                ReflectionHelpers.callStaticMethod(JogoActivity.class, "pedir", ClassParameter.from(int.class, o.getInt("pedir")));
            } else {
                ((TextView) decor.findFocus()).setText(o.getString("digitar"));
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Bitmap foto = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(foto));
        File arquivo = new File("target/jogo.png");
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            foto.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("tela " + arquivo.getAbsolutePath());
    }
}
