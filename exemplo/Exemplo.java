// Exemplo: faz o papel do host Expo e do launcher JavaScript. Cria o JogoModule, chama as funcoes
// pelo nome com os argumentos JSON de -Dchamadas, em ordem, e imprime cada resultado ou rejeicao e
// cada evento enviado. Roda sob o Robolectric, que faz o papel do Android:
//   mvn -q test -Dtest=Exemplo -Dchamadas='[["versao"], ["definirIdioma", "es"], ["lerIdioma"]]'
import android.app.Activity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Lancador;
import stubs.RetransmissorWs;
import stubs.ServidorJogo;

@RunWith(RobolectricTestRunner.class)
public class Exemplo {
    @Test
    public void rodar() throws Exception {
        // O host de rota e o servidor do jogo locais (stubs/), para medirRotas e a ponte do jogar.
        new ServidorJogo("jogo.lumen.example", br.ralsato.cliente.BuildConfig.PORTA_CONNECT);
        RetransmissorWs.iniciar("sp.rotas.lumen.example", "jogo.lumen.example");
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
    }
}
