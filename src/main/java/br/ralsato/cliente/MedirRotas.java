package br.ralsato.cliente;

import expo.modules.kotlin.Promise;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Mede cada rota de assets/rotas.json para o launcher escolher a mais rápida. */
final class MedirRotas {
    private static final int AMOSTRAS = 3;

    private final JogoModule modulo;
    private final Promise promessa;

    MedirRotas(JogoModule modulo, Promise promessa) {
        this.modulo = modulo;
        this.promessa = promessa;
    }

    /** Roda na thread do JogoModule e resolve com uma medida por rota, na ordem das rotas. */
    void executar(int porta) {
        List<Map<String, Object>> medidas = new ArrayList<>();
        for (Rotas.Rota rota : Rotas.carregar(modulo.getContexto())) {
            Rotas.Medida m = Rotas.medir(rota, porta, AMOSTRAS, BuildConfig.USER_AGENT);
            Map<String, Object> medida = new LinkedHashMap<>();
            medida.put("nome", rota.nome);
            medida.put("alias", rota.alias);
            medida.put("media", m.media);
            medida.put("minimo", m.minimo);
            medida.put("erro", m.erro);
            medida.put("familia", m.familia);
            medida.put("colo", m.colo);
            medidas.add(medida);
        }
        promessa.resolve(medidas);
    }
}
