package br.ralsato.cliente;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

/**
 * Tela de carregamento: sorteia uma dica, junta suas metades esquerda e direita
 * (arquivos .OZJ com um JPEG depois do cabeçalho) com o logo (.OZT) e guarda o
 * resultado em cache.
 */
final class TelasCarregando {
    private TelasCarregando() {}

    /**
     * Dicas are numbered from 01 up to this limit.
     */
    private static final int MAXIMO = 20;

    /** Bytes de cabeçalho antes do JPEG num .OZJ. */
    private static final int CABECALHO_OZJ = 24;
    /** Bytes de cabeçalho antes dos pixels de 32 bits num .OZT. */
    private static final int CABECALHO_OZT = 22;

    /**
     * Proporções do logo: largura em relação à imagem, parte visível da altura
     * e distância do topo em relação à altura da imagem.
     */
    private static final float LOGO_LARGURA = 0.25f;
    private static final float LOGO_CONTEUDO = 400f / 512f;
    private static final float LOGO_TOPO = 0.035f;

    private static final String PREF_DICA = "dica_escolhida";
    private static final String PREF_PASTA = "dica_pasta";
    private static final java.util.Random SORTE = new java.util.Random();
    // Evita que duas threads componham o mesmo arquivo de cache ao mesmo tempo.
    private static final Object TRAVA = new Object();

    /** Pasta das dicas no idioma escolhido, ou no do sistema. */
    static String pastaDoIdioma(Context contexto) {
        var idioma = Idioma.escolhido(contexto);
        if (idioma.isEmpty()) idioma = Locale.getDefault().getLanguage();
        // Any language other than en or es uses the Por folder.
        return idioma.startsWith("en") ? "Eng" : idioma.startsWith("es") ? "Spn" : "Por";
    }

    private static File raizDicas(Context contexto) {
        return new File(contexto.getFilesDir(), "Data/Interface/Dicas");
    }

    private static File metade(Context contexto, String pasta, int indice, char lado) {
        // Example: indice 3, lado 'e' → "03e.OZJ"; 'e' is the left half, 'd' the right.
        return new File(new File(raizDicas(contexto), pasta),
                String.format(Locale.ROOT, "%02d%c.OZJ", indice, lado));
    }

    /** Quantos pares de dicas seguidos existem no disco, até MAXIMO. */
    static int contar(Context contexto, String pasta) {
        var total = 0;
        // Counting stops at the first gap: if 03d.OZJ is missing, the total is 2 even when 04
        // exists.
        while (total < MAXIMO
                && metade(contexto, pasta, total + 1, 'e').isFile()
                && metade(contexto, pasta, total + 1, 'd').isFile()) total++;
        return total;
    }

    private static SharedPreferences prefs(Context contexto) {
        return contexto.getSharedPreferences("jogo", Context.MODE_PRIVATE);
    }

    /** Sorteia uma dica diferente da última e grava a escolha. */
    static int[] sortear(Context contexto) {
        var pasta = pastaDoIdioma(contexto);
        var total = contar(contexto, pasta);
        if (total == 0 && !"Por".equals(pasta)) {
            // Sem dicas neste idioma, recorre ao português.
            pasta = "Por";
            total = contar(contexto, pasta);
        }
        if (total == 0) return null;
        var ultima = prefs(contexto).getInt(PREF_DICA, 0);
        var sorteada = 1 + SORTE.nextInt(total);
        // A repeat moves to the next number, wrapping around: with total 5, a last of 3 becomes 4
        // and a last of 5 becomes 1. With only one dica, repeats are unavoidable.
        if (total > 1 && sorteada == ultima) sorteada = 1 + sorteada % total;
        prefs(contexto).edit().putInt(PREF_DICA, sorteada).putString(PREF_PASTA, pasta).apply();
        // dica.txt guarda o número sorteado.
        try (var arquivo = new OutputStreamWriter(new FileOutputStream(new File(contexto.getFilesDir(), "dica.txt")),
                java.nio.charset.StandardCharsets.US_ASCII)) {
            arquivo.write(Integer.toString(sorteada));
        } catch (IOException ignorada) {
            // Sem o arquivo, a próxima escolha sorteia de novo.
        }
        // The second element is the language code that pastaDe turns back into a folder: 0 Por, 1
        // Eng, 2 Spn.
        return new int[]{sorteada, "Eng".equals(pasta) ? 1 : "Spn".equals(pasta) ? 2 : 0};
    }

    /**
     * Dica já escolhida como {número, idioma}, ou uma nova sorteada se não
     * houver escolha válida. `null` quando não há dicas.
     */
    static int[] escolhida(Context contexto) {
        if (!new File(contexto.getFilesDir(), "dica.txt").isFile()) return sortear(contexto);
        var preferencias = prefs(contexto);
        var sorteada = preferencias.getInt(PREF_DICA, 0);
        var pasta = preferencias.getString(PREF_PASTA, "Por");
        // The saved folder is checked, not the current language. A number beyond the files now
        // present forces a new draw.
        if (sorteada < 1 || sorteada > contar(contexto, pasta)) return sortear(contexto);
        return new int[]{sorteada, "Eng".equals(pasta) ? 1 : "Spn".equals(pasta) ? 2 : 0};
    }

    private static String pastaDe(int idioma) {
        return idioma == 1 ? "Eng" : idioma == 2 ? "Spn" : "Por";
    }

    /**
     * Compõe a dica em 16:9, centralizada sobre fundo preto, com o logo acima.
     * Faixas pretas quando a tela não é 16:9.
     */
    static Bitmap compor(Context contexto, int[] dica, int largura, int altura) {
        if (dica == null || largura <= 0 || altura <= 0) return null;
        var pasta = pastaDe(dica[1]);
        var esquerda = jpeg(metade(contexto, pasta, dica[0], 'e'));
        var direita = jpeg(metade(contexto, pasta, dica[0], 'd'));
        if (esquerda == null || direita == null) {
            if (esquerda != null) esquerda.recycle();
            if (direita != null) direita.recycle();
            return null;
        }
        var resultado = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888);
        var tela = new Canvas(resultado);
        tela.drawColor(0xFF000000);
        var pincel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Medidas arredondadas para baixo.
        var alturaMarca = (float) Math.floor(largura * 9f / 16f);
        float marcaLargura, marcaAltura;
        if (alturaMarca <= altura) {
            marcaLargura = largura;
            marcaAltura = alturaMarca;
        } else {
            marcaLargura = (float) Math.floor(altura * 16f / 9f);
            marcaAltura = altura;
        }
        var origemX = (float) Math.floor((largura - marcaLargura) / 2f);
        var origemY = (float) Math.floor((altura - marcaAltura) / 2f);
        // The right half takes the remainder, so an odd width is still fully covered.
        var coluna = (float) Math.floor(marcaLargura / 2f);
        tela.drawBitmap(esquerda, null, new RectF(origemX, origemY, origemX + coluna, origemY + marcaAltura), pincel);
        tela.drawBitmap(direita, null, new RectF(origemX + coluna, origemY, origemX + marcaLargura, origemY + marcaAltura), pincel);
        esquerda.recycle();
        direita.recycle();
        var logo = ozt(new File(raizDicas(contexto), "logo.OZT"));
        if (logo != null) {
            var larguraLogo = (float) Math.floor(marcaLargura * LOGO_LARGURA);
            // The logo is drawn twice as wide as tall. Only LOGO_CONTEUDO of its height counts as
            // visible when placing it.
            var alturaLogo = (float) Math.floor(larguraLogo * 0.5f);
            var alturaVisivel = alturaLogo * LOGO_CONTEUDO;
            // Se a faixa preta de cima comporta o logo, ele fica no meio dela;
            // senão, dentro da imagem, perto do topo.
            float centroY;
            // The top bar must hold the visible logo plus 8 px. Example: a 1080x2400 screen gives
            // origemY 896 and a visible height of about 105, so the logo is centred at y 448.
            if (origemY >= 8f + alturaVisivel) {
                centroY = origemY / 2f;
            } else {
                centroY = origemY + marcaAltura * LOGO_TOPO + alturaVisivel / 2f;
            }
            var x = (float) Math.floor((largura - larguraLogo) / 2f);
            var y = (float) Math.floor(centroY - alturaLogo / 2f);
            tela.drawBitmap(logo, null, new RectF(x, y, x + larguraLogo, y + alturaLogo), pincel);
            logo.recycle();
        }
        return resultado;
    }

    /** JPEG da dica composta, em cache; null se não der para compor ou gravar. */
    static File arquivo(Context contexto, int[] dica, int largura, int altura) {
        if (dica == null) return null;
        var pasta = new File(contexto.getCacheDir(), "dicas");
        pasta.mkdirs();
        // The name joins folder, number, screen size and file version. Another resolution or
        // changed source files get a new entry, e.g. "Por-03-1920x1080-123456.jpg".
        var base = String.format(Locale.ROOT, "%s-%02d-%dx%d-%d.jpg",
                pastaDe(dica[1]), dica[0], largura, altura, versaoDosArquivos(contexto, dica));
        var arquivo = new File(pasta, base);
        if (arquivo.isFile() && arquivo.length() > 0) return arquivo;
        synchronized (TRAVA) {
            if (arquivo.isFile() && arquivo.length() > 0) return arquivo; // outra thread chegou primeiro
            var imagem = compor(contexto, dica, largura, altura);
            if (imagem == null) return null;
            // The JPEG is written to .parte and renamed only when complete. The unlocked check
            // above then never sees a half-written file.
            var parcial = new File(arquivo.getPath() + ".parte");
            try (var saida = new java.io.FileOutputStream(parcial)) {
                imagem.compress(Bitmap.CompressFormat.JPEG, 90, saida);
            } catch (IOException soComposto) {
                parcial.delete();
                imagem.recycle();
                return null;
            }
            imagem.recycle();
            return parcial.renameTo(arquivo) ? arquivo : null;
        }
    }

    /** Versão do cache: tamanho e data da metade esquerda mais o tamanho do logo. */
    private static long versaoDosArquivos(Context contexto, int[] dica) {
        var esquerda = metade(contexto, pastaDe(dica[1]), dica[0], 'e');
        var marca = new File(raizDicas(contexto), "logo.OZT");
        // The date is in seconds. The modulo keeps the number in the file name short.
        return (esquerda.length() + esquerda.lastModified() / 1000 + marca.length()) % 1_000_003;
    }

    private static byte[] ler(File arquivo) {
        if (!arquivo.isFile()) return null;
        try (var entrada = new java.io.FileInputStream(arquivo)) {
            var bytes = new byte[(int) arquivo.length()];
            var lido = 0;
            while (lido < bytes.length) {
                var quanto = entrada.read(bytes, lido, bytes.length - lido);
                if (quanto < 0) break;
                lido += quanto;
            }
            // A short read returns null rather than a partial file.
            return lido == bytes.length ? bytes : null;
        } catch (IOException ilegivel) {
            return null;
        }
    }

    private static Bitmap jpeg(File arquivo) {
        var bytes = ler(arquivo);
        // The JPEG starts right after the 24-byte header; a file that holds only the header gives
        // null.
        return bytes == null || bytes.length <= CABECALHO_OZJ
                ? null : BitmapFactory.decodeByteArray(bytes, CABECALHO_OZJ, bytes.length - CABECALHO_OZJ);
    }

    /**
     * Lê a imagem TGA de 32 bits dentro do OZT.
     * As linhas TGA vêm de baixo para cima; o Bitmap espera de cima para baixo.
     */
    private static Bitmap ozt(File arquivo) {
        var dados = ler(arquivo);
        if (dados == null || dados.length < CABECALHO_OZT) return null;
        // Width and height are little-endian 16-bit values at offsets 16-19, and byte 20 is bits
        // per pixel. Bytes 0x00 0x02 give 512.
        var largura = (dados[16] & 0xFF) | ((dados[17] & 0xFF) << 8);
        var altura = (dados[18] & 0xFF) | ((dados[19] & 0xFF) << 8);
        if (largura <= 0 || altura <= 0 || (dados[20] & 0xFF) != 32
                || dados.length < CABECALHO_OZT + largura * altura * 4) return null;
        var cores = new int[largura * altura];
        for (var linha = 0; linha < altura; linha++) {
            // Output row 0 is read from the last stored row.
            var origem = CABECALHO_OZT + (altura - 1 - linha) * largura * 4;
            var destino = linha * largura;
            for (var coluna = 0; coluna < largura; coluna++) {
                var pixel = origem + coluna * 4;
                // Each pixel is stored as B, G, R, A and packed here into ARGB.
                cores[destino + coluna] = (dados[pixel + 3] & 0xFF) << 24
                        | (dados[pixel + 2] & 0xFF) << 16
                        | (dados[pixel + 1] & 0xFF) << 8
                        | (dados[pixel] & 0xFF);
            }
        }
        return Bitmap.createBitmap(cores, largura, altura, Bitmap.Config.ARGB_8888);
    }
}
