// Stand-in do host de arquivos do cliente (arquivos.lumen.example: BuildConfig.MANIFESTO, OBJETOS e
// ATUALIZACAO): um HttpsServer (stubs.Https) na porta 443 do endereco desse nome, que
// serve os arquivos de uma pasta. publicar() e publicarApk() montam nela, a partir dos arquivos
// recebidos, o manifest.json, os objetos por sha1 (com .gz), o pacote zip, o versao.json e o APK.
package stubs;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServidorArquivos implements AutoCloseable {
    private static final String BASE = "https://arquivos.lumen.example/cliente/";

    private final File pasta;
    private final HttpsServer servidor;

    public ServidorArquivos(File pasta) throws Exception {
        this.pasta = pasta;
        servidor = Https.servidor(new InetSocketAddress(InetAddress.getByName("arquivos.lumen.example"), 443));
        servidor.createContext("/", troca -> {
            File arquivo = new File(pasta, troca.getRequestURI().getPath());
            byte[] corpo = arquivo.isFile() ? Files.readAllBytes(arquivo.toPath()) : null;
            troca.sendResponseHeaders(corpo == null ? 404 : 200, corpo == null ? -1 : corpo.length);
            if (corpo != null) troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
    }

    /**
     * Publica o cliente: cada arquivo vira cliente/obj/&lt;sha1&gt;, os de `comGz` tambem &lt;sha1&gt;.gz
     * (tamanho_gz no manifesto), os de `noPacote` entram num zip anunciado em "pacote".
     */
    public JSONObject publicar(String versao, Map<String, byte[]> arquivos, Set<String> comGz, Set<String> noPacote)
            throws Exception {
        JSONArray lista = new JSONArray();
        Map<String, byte[]> pacote = new java.util.TreeMap<>();
        for (Map.Entry<String, byte[]> arquivo : arquivos.entrySet()) {
            String sha1 = resumo("SHA-1", arquivo.getValue());
            gravar("obj/" + sha1, arquivo.getValue());
            JSONObject item = new JSONObject().put("caminho", arquivo.getKey()).put("sha1", sha1)
                    .put("tamanho", arquivo.getValue().length);
            if (comGz.contains(arquivo.getKey())) {
                ByteArrayOutputStream gz = new ByteArrayOutputStream();
                try (GZIPOutputStream saida = new GZIPOutputStream(gz)) {
                    saida.write(arquivo.getValue());
                }
                gravar("obj/" + sha1 + ".gz", gz.toByteArray());
                item.put("tamanho_gz", gz.size());
            }
            if (noPacote.contains(arquivo.getKey())) pacote.put(arquivo.getKey(), arquivo.getValue());
            lista.put(item);
        }
        JSONObject manifesto = new JSONObject().put("versao", versao).put("arquivos", lista);
        if (!pacote.isEmpty()) {
            byte[] zip = zip(pacote);
            String sha1 = resumo("SHA-1", zip);
            gravar("obj/" + sha1, zip);
            manifesto.put("pacote", new JSONObject().put("partes",
                    new JSONArray().put(new JSONObject().put("sha1", sha1).put("tamanho", zip.length))));
        }
        gravar("manifest.json", manifesto.toString(2).getBytes("UTF-8"));
        return manifesto;
    }

    /** Publica a versao do app: android/cliente-&lt;versao&gt;.apk e o versao.json que aponta para ele. */
    public JSONObject publicarApk(String versao, int versaoCode, byte[] apk) throws Exception {
        String nome = "android/cliente-" + versao + ".apk";
        gravar(nome, apk);
        JSONObject json = new JSONObject().put("versao", versao).put("versao_code", versaoCode)
                .put("apk", BASE + nome).put("sha256", resumo("SHA-256", apk)).put("tamanho", apk.length);
        gravar("android/versao.json", json.toString(2).getBytes("UTF-8"));
        return json;
    }

    /** Arquivo publicado, pelo caminho depois de cliente/. */
    public File arquivo(String caminho) {
        return new File(pasta, "cliente/" + caminho);
    }

    public static byte[] zip(Map<String, byte[]> arquivos) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream saida = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> arquivo : arquivos.entrySet()) {
                saida.putNextEntry(new ZipEntry(arquivo.getKey()));
                saida.write(arquivo.getValue());
            }
        }
        return bytes.toByteArray();
    }

    private void gravar(String caminho, byte[] dados) throws IOException {
        File destino = arquivo(caminho);
        destino.getParentFile().mkdirs();
        Files.write(destino.toPath(), dados);
    }

    private static String resumo(String algoritmo, byte[] dados) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algoritmo).digest(dados)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Override
    public void close() {
        servidor.stop(0);
    }
}
