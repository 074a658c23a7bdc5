// Stand-in do launcher JavaScript e do host Expo: cria o JogoModule com o contexto do app e a tela
// atual, chama as funcoes pelo nome com os argumentos vindos do JSON e guarda os eventos enviados.
package stubs;

import android.app.Activity;
import android.content.Context;

import br.ralsato.cliente.JogoModule;
import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.modules.ModuleDefinitionData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Lancador {
    public record Evento(String nome, Map<String, ?> corpo) {}

    public final JogoModule modulo = new JogoModule();
    public final List<Evento> eventos = Collections.synchronizedList(new ArrayList<>());
    public boolean imprimir;
    private final ModuleDefinitionData definicao;

    public Lancador(Context aplicativo, Activity tela) {
        modulo.appContext = new AppContext(aplicativo, tela, (nome, corpo) -> {
            eventos.add(new Evento(nome, corpo));
            if (imprimir) System.out.println("  evento " + nome + " " + corpo);
            return Unit.INSTANCE;
        });
        definicao = modulo.definition();
    }

    public Object chamar(String nome, Object... args) {
        Object valor = definicao.chamar(nome, Arrays.asList(args), 120_000);
        return valor == Unit.INSTANCE ? null : valor; // o JavaScript recebe undefined
    }

    /** Valor do JSON como o JavaScript o entrega ao modulo: objeto vira Map, lista vira List. */
    public static Object doJson(Object json) {
        if (json instanceof JSONObject o) {
            Map<String, Object> mapa = new LinkedHashMap<>();
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String chave = k.next();
                mapa.put(chave, doJson(o.opt(chave)));
            }
            return mapa;
        }
        if (json instanceof JSONArray a) {
            List<Object> lista = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) lista.add(doJson(a.opt(i)));
            return lista;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
