/*
 * Downloads the client files listed in a remote JSON manifest into a root folder and checks each
 * one against its SHA-1. sincronizar drives the process. It reads the manifest and the local index
 * of "sha1 path" lines, checks free space, and on a first install tries the zip parts of the
 * package. Then it downloads the remaining entries on a thread pool, drops the Data/HD tree and
 * saves the index. The map conhecidos (path → sha1 of files confirmed on disk) is shared by the
 * workers, and every write to it or to the index locks on that map. Each file is written to a
 * ".parte" sibling and moved to its final path only after the checksum matches.
 */
package br.ralsato.cliente;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Baixa os arquivos do cliente listados no manifesto, conferidos por sha1.
 * Os arquivos sao guardados do jeito que vieram, o indice vai para o disco
 * durante o download e a atualizacao retoma de onde parou.
 */
public final class Baixador {

  /**
   * Receives progress updates; steps with no measurable size are reported as 0 of 0, and the final
   * "ready" message as 1 of 1.
   */
  public interface Progresso {
    /** mensagem e feitos/total em bytes. Chamado de qualquer thread. */
    void avancar(String mensagem, long feitos, long total);
  }

  /**
   * Supplies every user-visible text; Baixador only passes counts, part numbers and the version to
   * it.
   */
  public interface Mensagens {
    String conferidos(int bons);
    String conferindo();
    String extraindo(int parte, int partes);
    String pacote(int parte, int partes);
    String pronto(String versao);
  }

  /** Conexoes abertas ao mesmo tempo. */
  private static final int PARALELO = 4;

  /** Folga que deve sobrar no aparelho depois da atualizacao. */
  private static final long MARGEM_ESPACO = 256L << 20;

  /**
   * Every manifest path is resolved under this folder, and the index file lives in it too.
   */
  private final File raiz;
  /**
   * Holds the package zip parts, each deleted once extracted or abandoned.
   */
  private final File temporarios;
  private final File indice;
  private final String manifestoUrl;
  /**
   * Objects are fetched by sha1 appended to this base, with ".gz" added for the compressed copy.
   */
  private final String objetosUrl;
  private final String userAgent;
  private final Mensagens mensagens;

  /**
   * One manifest row; tamanho is the uncompressed size, used both for the space check and for
   * progress.
   */
  public static final class Entrada {
    String caminho;
    String sha1;
    long tamanho;
    /** 0 quando nao ha versao comprimida do arquivo. */
    long tamanhoGz;
  }

  public Baixador(
      File raiz,
      File temporarios,
      String manifestoUrl,
      String objetosUrl,
      String userAgent,
      Mensagens mensagens) {
    this.raiz = raiz;
    this.temporarios = temporarios;
    this.indice = new File(raiz, "indice.txt");
    this.manifestoUrl = manifestoUrl;
    // Guarantees the trailing slash so a sha1 can be appended directly.
    this.objetosUrl = objetosUrl.endsWith("/") ? objetosUrl : objetosUrl + "/";
    this.userAgent = userAgent;
    this.mensagens = mensagens;
  }

  /**
   * Returns the manifest version. A lack of space is signalled as an IOException with message
   * "ESPACO|neededMiB|freeMiB" before anything is downloaded.
   */
  public String sincronizar(Progresso progresso) throws IOException, JSONException {
    progresso.avancar(mensagens.conferindo(), 0, 0);

    // getString and getJSONArray throw JSONException when "versao" or "arquivos" is missing, so
    // nothing is written in that case.
    JSONObject manifesto = new JSONObject(baixarTexto(manifestoUrl));
    String versao = manifesto.getString("versao");
    Map<String, Entrada> alvo = lerEntradas(manifesto.getJSONArray("arquivos"));
    Map<String, String> conhecidos = lerIndice();

    // O aparelho avisa quanto vai precisar e quanto tem, antes de comecar, em
    // vez de ir baixando ate estourar e deixar um arquivo pela metade.
    long necessario = 0;
    for (Entrada entrada : alvo.values()) {
      File local = new File(raiz, entrada.caminho);
      // A file counts as present only when the index holds the same sha1 and the size on disk
      // matches; contents are not rehashed here.
      boolean ja = entrada.sha1.equals(conhecidos.get(entrada.caminho))
          && local.length() == entrada.tamanho;
      if (!ja) {
        necessario += entrada.tamanho;
      }
    }
    long livre = raiz.getUsableSpace();
    // The necessario > 0 guard lets an up-to-date install finish even on a nearly full device.
    if (necessario > 0 && livre < necessario + MARGEM_ESPACO) {
      // Needed bytes are rounded up to MiB and free bytes rounded down: exactly 266 MiB gives 266,
      // one byte more gives 267, because + binds tighter than >>.
      throw new IOException("ESPACO|" + (necessario + MARGEM_ESPACO + (1L << 20) - 1L >> 20)
          + "|" + (livre >> 20));
    }

    // Primeira instalacao: o cliente inteiro vem em poucas partes, em vez de
    // milhares de requisicoes. Uma falha aqui nao aborta a atualizacao: o que
    // faltar e baixado avulso logo abaixo.
    if (conhecidos.isEmpty() && manifesto.has("pacote")) {
      extrairPacote(manifesto.getJSONObject("pacote"), alvo, conhecidos, progresso);
    }

    List<Entrada> pendentes = new ArrayList<>();
    long total = 0;
    // Recomputed rather than reused because extrairPacote may have added entries to conhecidos.
    for (Entrada entrada : alvo.values()) {
      File local = new File(raiz, entrada.caminho);
      boolean ja = entrada.sha1.equals(conhecidos.get(entrada.caminho))
          && local.length() == entrada.tamanho;
      if (ja) {
        continue;
      }
      pendentes.add(entrada);
      total += entrada.tamanho;
    }

    baixarPendentes(pendentes, total, conhecidos, progresso);
    // Runs before the final index write so removed paths are no longer listed as present.
    removerTexturasHd(conhecidos);
    gravarIndice(conhecidos);
    progresso.avancar(mensagens.pronto(versao), 1, 1);
    return versao;
  }

  /** Apaga a pasta Data/HD e tira do indice o que estava nela. */
  private void removerTexturasHd(Map<String, String> conhecidos) {
    File hd = new File(raiz, "Data/HD");
    if (hd.isDirectory()) {
      apagarArvore(hd);
    }
    Iterator<String> caminhos = conhecidos.keySet().iterator();
    while (caminhos.hasNext()) {
      // Keys are lowercased, so index entries under any casing of data/hd/ are dropped.
      if (caminhos.next().toLowerCase(Locale.ROOT).startsWith("data/hd/")) {
        caminhos.remove();
      }
    }
  }

  /**
   * Deletes depth-first because File.delete fails on non-empty directories; listFiles returns null
   * for plain files, which ends the recursion, and failed deletes are ignored.
   */
  private static void apagarArvore(File arquivo) {
    File[] itens = arquivo.listFiles();
    if (itens != null) {
      for (File item : itens) {
        apagarArvore(item);
      }
    }
    arquivo.delete();
  }

  private static Map<String, Entrada> lerEntradas(JSONArray arquivos) throws JSONException {
    // Keyed by the exact path; a repeated path replaces the earlier entry but keeps its first
    // position.
    Map<String, Entrada> saida = new LinkedHashMap<>();
    for (int indice = 0; indice < arquivos.length(); indice++) {
      JSONObject item = arquivos.getJSONObject(indice);
      String caminho = item.getString("caminho");
      // Windows-only entries are left out entirely, so they are neither counted, downloaded nor
      // indexed.
      if (!soWindows(caminho)) {
        Entrada entrada = new Entrada();
        entrada.caminho = caminho;
        // Lowercased to match the output of hex.
        entrada.sha1 = item.getString("sha1").toLowerCase(Locale.ROOT);
        entrada.tamanho = item.getLong("tamanho");
        entrada.tamanhoGz = item.optLong("tamanho_gz", 0);
        saida.put(caminho, entrada);
      }
    }
    return saida;
  }

  /**
   * Baixa o pacote da primeira instalacao. O pacote leva arquivos que nao
   * estao na lista, entao so entra o que esta nela e bate o sha1.
   *
   * Se uma parte falhar, para aqui e o que for faltando o laco principal
   * puxa avulso.
   */
  private void extrairPacote(
      JSONObject pacote,
      Map<String, Entrada> alvo,
      Map<String, String> conhecidos,
      Progresso progresso) throws JSONException {
    JSONArray partes = pacote.getJSONArray("partes");
    // Keys are lowercased and use forward slashes so zip names match regardless of case or
    // separator; manifest paths that differ only by case collapse to the last one.
    Map<String, Entrada> porCaminho = new HashMap<>();
    for (Entrada entrada : alvo.values()) {
      porCaminho.put(entrada.caminho.toLowerCase(Locale.ROOT).replace('\\', '/'), entrada);
    }
    // Without a temp folder the package is skipped and every file falls to the per-file download.
    if (!temporarios.isDirectory() && !temporarios.mkdirs()) {
      return;
    }
    for (int indice = 0; indice < partes.length(); indice++) {
      JSONObject parte = partes.getJSONObject(indice);
      String sha1 = parte.getString("sha1").toLowerCase(Locale.ROOT);
      long tamanho = parte.getLong("tamanho");
      File zip = new File(temporarios, "pacote-" + (indice + 1) + ".zip");
      String nome = mensagens.pacote(indice + 1, partes.length());
      try {
        baixarComProgresso(objetosUrl + sha1, zip, sha1, tamanho, nome, progresso);
        progresso.avancar(mensagens.extraindo(indice + 1, partes.length()), 0, 0);
        extrairZip(zip, porCaminho, conhecidos);
        // Saved after each part so an interrupted first install resumes with what was already
        // extracted.
        gravarIndice(conhecidos);
      } catch (IOException parou) {
        return;
      } finally {
        //noinspection ResultOfMethodCallIgnored
        zip.delete();
      }
    }
  }

  /**
   * Writes only zip entries that are in the manifest and whose sha1 matches; others are skipped,
   * and conhecidos is updated only after the rename.
   */
  private void extrairZip(
      File zip,
      Map<String, Entrada> porCaminho,
      Map<String, String> conhecidos) throws IOException {
    try (ZipFile arquivo = new ZipFile(zip)) {
      Enumeration<? extends ZipEntry> itens = arquivo.entries();
      while (itens.hasMoreElements()) {
        ZipEntry item = itens.nextElement();
        if (item.isDirectory()) {
          continue;
        }
        Entrada entrada = porCaminho.get(
            item.getName().toLowerCase(Locale.ROOT).replace('\\', '/'));
        if (entrada == null) {
          continue;
        }
        // Throws for paths that leave the root, which abandons the whole part in extrairPacote.
        File destino = dentroDaRaiz(entrada.caminho);
        File pasta = destino.getParentFile();
        if (pasta != null && !pasta.isDirectory()) {
          if (!pasta.mkdirs()) {
            throw new IOException("nao criou " + pasta);
          }
        }
        // The ".parte" name keeps a half-written file from ever sitting at the final path.
        File parte = new File(destino.getPath() + ".parte");
        String sha1;
        try (InputStream origem = arquivo.getInputStream(item)) {
          sha1 = gravarComResumo(origem, parte);
        }
        if (!sha1.equals(entrada.sha1)) {
          //noinspection ResultOfMethodCallIgnored
          parte.delete();
          continue;
        }
        renomear(parte, destino);
        // Locks the same map that gravarIndice locks, keeping updates and index writes consistent.
        synchronized (conhecidos) {
          conhecidos.put(entrada.caminho, entrada.sha1);
        }
      }
    }
  }

  /**
   * Baixa uma parte do pacote em ate 3 tentativas, avisando o progresso a cada
   * mega e conferindo o sha1 no fim.
   */
  private void baixarComProgresso(
      String url,
      File destino,
      String esperado,
      long tamanho,
      String nome,
      Progresso progresso) throws IOException {
    IOException falha = null;
    for (int tentativa = 0; tentativa < 3; tentativa++) {
      // FileOutputStream truncates the destination, so each attempt starts from zero.
      try (InputStream rede = abrir(url);
          OutputStream saida = new BufferedOutputStream(new FileOutputStream(destino), 1 << 16)) {
        MessageDigest resumo = sha1();
        byte[] buffer = new byte[1 << 16];
        long feitos = 0;
        long avisado = 0;
        int lidos;
        while ((lidos = rede.read(buffer)) > 0) {
          saida.write(buffer, 0, lidos);
          resumo.update(buffer, 0, lidos);
          feitos += lidos;
          // Reports once at least 1 MiB has arrived since the previous report.
          if (feitos - avisado >= 1L << 20) {
            progresso.avancar(nome, feitos, tamanho);
            avisado = feitos;
          }
        }
        saida.flush();
        // Thrown inside the try so a checksum mismatch is retried like a network error.
        if (!hex(resumo.digest()).equals(esperado)) {
          throw new IOException("sha1 diferente no pacote");
        }
        return;
      } catch (IOException deu) {
        falha = deu;
      }
      //noinspection ResultOfMethodCallIgnored
      destino.delete();
    }
    // After the third failed attempt the last error is rethrown.
    throw falha;
  }

  /** Arquivos que so servem no Windows. */
  private static boolean soWindows(String caminho) {
    // The comparison is case-insensitive.
    String minusculo = caminho.toLowerCase(Locale.ROOT);
    return minusculo.endsWith(".exe")
        || minusculo.endsWith(".dll")
        || minusculo.startsWith("data/bin/");
  }

  /**
   * Baixa a lista em paralelo e grava o indice a cada 200 arquivos conhecidos.
   */
  private void baixarPendentes(
      List<Entrada> pendentes,
      long total,
      Map<String, String> conhecidos,
      Progresso progresso) throws IOException {
    // With nothing pending, no "checked" message is sent.
    if (pendentes.isEmpty()) {
      return;
    }
    AtomicLong feitos = new AtomicLong();
    int bons = pendentes.size();
    ExecutorService turma = Executors.newFixedThreadPool(PARALELO);
    List<Future<Void>> tarefas = new ArrayList<>();
    try {
      for (Entrada entrada : pendentes) {
        tarefas.add(turma.submit(new Callable<Void>() {
          @Override
          public Void call() throws IOException {
            baixarObjeto(entrada);
            // Progress advances by whole-file sizes as each file finishes, not byte by byte.
            long ate = feitos.addAndGet(entrada.tamanho);
            int quantos;
            synchronized (conhecidos) {
              conhecidos.put(entrada.caminho, entrada.sha1);
              quantos = conhecidos.size();
            }
            progresso.avancar(entrada.caminho, ate, total);
            // quantos is the whole map size, including files known beforehand: with 1,190 known
            // and 10 downloads, the index is saved when the size reaches 1,200.
            if (quantos % 200 == 0) {
              gravarIndice(conhecidos);
            }
            return null;
          }
        }));
      }
      // Waits in submission order and rethrows the first failure met; non-IO causes are wrapped in
      // an IOException built from the cause's text.
      for (Future<Void> tarefa : tarefas) {
        try {
          tarefa.get();
        } catch (ExecutionException falhou) {
          Throwable causa = falhou.getCause();
          throw causa instanceof IOException
              ? (IOException) causa
              : new IOException(String.valueOf(causa));
        } catch (InterruptedException parado) {
          throw new IOException("interrompido");
        }
      }
    } finally {
      // Interrupts any tasks still running once a failure has been thrown.
      turma.shutdownNow();
    }
    progresso.avancar(mensagens.conferidos(bons), total, total);
  }

  /**
   * Up to three rounds; each round tries the .gz copy first when tamanhoGz > 0, then the plain
   * object.
   */
  private void baixarObjeto(Entrada entrada) throws IOException {
    File destino = dentroDaRaiz(entrada.caminho);
    File pasta = destino.getParentFile();
    if (pasta != null && !pasta.isDirectory()) {
      // Rechecking isDirectory accepts a folder that another worker created at the same moment.
      if (!pasta.mkdirs() && !pasta.isDirectory()) {
        throw new IOException("nao criou " + pasta);
      }
    }
    IOException falha = null;
    File parte = new File(destino.getPath() + ".parte");
    for (int tentativa = 0; tentativa < 3; tentativa++) {
      // Versao comprimida primeiro; a conferencia vale para o arquivo
      // descomprimido. Se falhar, tenta o arquivo sem compressao.
      if (entrada.tamanhoGz > 0) {
        try (InputStream bruto = abrir(objetosUrl + entrada.sha1 + ".gz");
            InputStream rede = new GZIPInputStream(bruto, 1 << 16)) {
          String descomprimido = gravarComResumo(rede, parte);
          // The checksum is taken over the decompressed bytes.
          conferir(descomprimido, parte, entrada);
          renomear(parte, destino);
          return;
        } catch (IOException naoVeio) {
          //noinspection ResultOfMethodCallIgnored
          parte.delete();
        }
      }
      try {
        try (InputStream rede = abrir(objetosUrl + entrada.sha1)) {
          conferir(gravarComResumo(rede, parte), parte, entrada);
        }
        renomear(parte, destino);
        return;
      } catch (IOException deu) {
        falha = deu;
      }
      //noinspection ResultOfMethodCallIgnored
      parte.delete();
    }
    // Only plain-download errors are kept in falha, so the error thrown comes from the last plain
    // attempt.
    throw falha;
  }

  /** Arquivo do manifesto dentro da raiz; recusa caminhos que saiam dela. */
  private File dentroDaRaiz(String caminho) throws IOException {
    File destino = new File(raiz, caminho);
    String base = raiz.getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    if (!destino.getCanonicalPath().startsWith(base)) {
      throw new IOException("caminho fora da pasta: " + caminho);
    }
    return destino;
  }

  /**
   * Deletes the temp file before throwing so a bad copy is never renamed into place.
   */
  private static void conferir(String sha1, File parte, Entrada entrada) throws IOException {
    if (!sha1.equals(entrada.sha1)) {
      //noinspection ResultOfMethodCallIgnored
      parte.delete();
      throw new IOException("sha1 diferente em " + entrada.caminho);
    }
  }

  /**
   * The target is deleted first because File.renameTo may fail when the destination exists on some
   * platforms.
   */
  private static void renomear(File parte, File destino) throws IOException {
    if (destino.exists() && !destino.delete()) {
      throw new IOException("nao apagou " + destino);
    }
    if (!parte.renameTo(destino)) {
      throw new IOException("nao renomeou " + parte);
    }
  }

  /**
   * Writes and hashes the same bytes in one pass; the output is closed before the digest is taken,
   * and the caller closes origem.
   */
  private static String gravarComResumo(InputStream origem, File destino) throws IOException {
    MessageDigest sha1 = sha1();
    try (OutputStream saida = new BufferedOutputStream(new FileOutputStream(destino), 1 << 16)) {
      byte[] buffer = new byte[1 << 16];
      int lidos;
      while ((lidos = origem.read(buffer)) > 0) {
        saida.write(buffer, 0, lidos);
        sha1.update(buffer, 0, lidos);
      }
    }
    return hex(sha1.digest());
  }

  private static MessageDigest sha1() throws IOException {
    try {
      return MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException sem) {
      throw new IOException(sem);
    }
  }

  /**
   * Only HTTP 200 is accepted; the timeouts are 15 s to connect and 60 s per read, and the caller
   * must close the returned stream.
   */
  private InputStream abrir(String url) throws IOException {
    HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
    conexao.setRequestProperty("User-Agent", userAgent);
    conexao.setConnectTimeout(15_000);
    conexao.setReadTimeout(60_000);
    int status = conexao.getResponseCode();
    if (status != HttpURLConnection.HTTP_OK) {
      conexao.disconnect();
      throw new IOException("HTTP " + status + " em " + url);
    }
    return conexao.getInputStream();
  }

  private String baixarTexto(String url) throws IOException {
    try (InputStream origem = abrir(url)) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1 << 14];
      int lidos;
      while ((lidos = origem.read(buffer)) > 0) {
        bytes.write(buffer, 0, lidos);
      }
      // Decoded only after all bytes are collected, so a multi-byte character split across buffers
      // stays intact.
      return bytes.toString("UTF-8");
    }
  }

  /**
   * Lines are "sha1 path", split at the first space so paths may contain spaces; lines without a
   * space, or starting with one, are ignored, and a repeated path keeps its last sha1.
   */
  private Map<String, String> lerIndice() {
    Map<String, String> saida = new LinkedHashMap<>();
    if (!indice.exists()) {
      return saida;
    }
    try (BufferedReader leitor = new BufferedReader(new FileReader(indice))) {
      String linha;
      while ((linha = leitor.readLine()) != null) {
        int espaco = linha.indexOf(' ');
        if (espaco > 0) {
          saida.put(linha.substring(espaco + 1), linha.substring(0, espaco));
        }
      }
    } catch (IOException ilegivel) {
      // Indice ilegivel conta como vazio.
      saida.clear();
    }
    return saida;
  }

  /**
   * Writes to "indice.txt.parte" and renames it, so a crash mid-write leaves the previous index.
   * Workers block on the lock while the write lasts.
   */
  private void gravarIndice(Map<String, String> conhecidos) throws IOException {
    File temporario = new File(indice.getPath() + ".parte");
    // O mapa e compartilhado entre as threads de download.
    synchronized (conhecidos) {
      try (FileWriter saida = new FileWriter(temporario)) {
        for (Map.Entry<String, String> par : conhecidos.entrySet()) {
          saida.write(par.getValue());
          saida.write(' ');
          saida.write(par.getKey());
          saida.write('\n');
        }
      }
      renomear(temporario, indice);
    }
  }

  /**
   * For a byte argument, %02x prints the unsigned value, so -1 becomes "ff" and every digest byte
   * yields exactly two lowercase digits.
   */
  private static String hex(byte[] bytes) {
    StringBuilder saida = new StringBuilder(bytes.length * 2);
    for (byte valor : bytes) {
      saida.append(String.format(Locale.ROOT, "%02x", valor));
    }
    return saida.toString();
  }
}
