package br.ralsato.cliente;

import android.content.Context;

import expo.modules.kotlin.Promise;
import expo.modules.kotlin.exception.CodedException;

import java.io.File;
import java.util.Map;

/**
 * Sincroniza os dados do jogo na pasta de arquivos do app com o Baixador. Cada passo vai para o
 * launcher como evento "dados"; as mensagens saem dos modelos que o launcher mandou.
 */
final class SincronizarDados {
    private final JogoModule modulo;
    private final Promise promessa;

    SincronizarDados(JogoModule modulo, Promise promessa) {
        this.modulo = modulo;
        this.promessa = promessa;
    }

    void executar(Map<String, String> mensagens) {
        String versao = null;
        CodedException falha = null;
        try {
            Context contexto = modulo.getContexto();
            Baixador baixador = new Baixador(contexto.getFilesDir(), new File(contexto.getCacheDir(), "pacotes"),
                    BuildConfig.MANIFESTO, BuildConfig.OBJETOS, BuildConfig.USER_AGENT, textos(mensagens));
            versao = baixador.sincronizar((mensagem, feitos, total) -> modulo.sendEvent("dados",
                    Map.of("mensagem", mensagem, "feitos", feitos, "total", total)));
        } catch (Exception erro) {
            // "ESPACO|necessario|livre" segue como veio: o launcher monta o aviso de espaco.
            falha = new CodedException("dados", erro.getMessage(), erro);
        }
        // Liberado antes de responder: o launcher pode chamar de novo assim que receber a resposta.
        modulo.sincronizando = false;
        if (falha != null) promessa.reject(falha);
        else promessa.resolve(versao);
    }

    /** Mensagens do Baixador a partir dos modelos do launcher (chaves com os nomes dos metodos). */
    private Baixador.Mensagens textos(Map<String, String> modelos) {
        return new Baixador.Mensagens() {
            @Override
            public String conferidos(int bons) {
                return modulo.formatar(modelos.get("conferidos"), bons);
            }

            @Override
            public String conferindo() {
                return modulo.formatar(modelos.get("conferindo"));
            }

            @Override
            public String extraindo(int parte, int partes) {
                return modulo.formatar(modelos.get("extraindo"), parte, partes);
            }

            @Override
            public String pacote(int parte, int partes) {
                return modulo.formatar(modelos.get("pacote"), parte, partes);
            }

            @Override
            public String pronto(String versao) {
                return modulo.formatar(modelos.get("pronto"), versao);
            }
        };
    }
}
