package br.ralsato.cliente;

import android.content.Context;

import expo.modules.kotlin.Promise;
import expo.modules.kotlin.exception.CodedException;

import java.io.File;

/**
 * Imagem da tela de carregamento que o launcher mostra: a dica composta pelo TelasCarregando no
 * tamanho da área do launcher, guardada em cache como JPEG.
 */
final class TelaCarregando {
    /** Altura da imagem em px: o cabeçalho do launcher, onde ela aparece. */
    private final int cabecalho;
    /** Largura da imagem em px. */
    private final int imagem;
    /** true sorteia outra dica (um novo tema); false fica com a já escolhida. */
    private final boolean tema;
    private final JogoModule modulo;
    private final Promise promessa;

    TelaCarregando(int cabecalho, int imagem, boolean tema, JogoModule modulo, Promise promessa) {
        this.cabecalho = cabecalho;
        this.imagem = imagem;
        this.tema = tema;
        this.modulo = modulo;
        this.promessa = promessa;
    }

    /** Resolve com o caminho do JPEG, ou null quando os dados do jogo não têm dicas. */
    void iniciar() {
        try {
            Context contexto = modulo.getContexto();
            int[] dica = tema ? TelasCarregando.sortear(contexto) : TelasCarregando.escolhida(contexto);
            File arquivo = TelasCarregando.arquivo(contexto, dica, imagem, cabecalho);
            promessa.resolve(arquivo == null ? null : arquivo.getPath());
        } catch (Exception erro) {
            promessa.reject(new CodedException("tela", erro.getMessage(), erro));
        }
    }
}
