// Parte dos substitutos de servidores: um HttpsServer com o certificado proprio que o build gera
// (chaves em -Dservidor.chaves, senha em -Dservidor.senha).
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Https {
    private Https() {}

    public static SSLContext contexto() throws Exception {
        char[] senha = System.getProperty("servidor.senha").toCharArray();
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (FileInputStream arquivo = new FileInputStream(System.getProperty("servidor.chaves"))) {
            chaves.load(arquivo, senha);
        }
        KeyManagerFactory gerente = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        gerente.init(chaves, senha);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(gerente.getKeyManagers(), null, null);
        return tls;
    }

    public static HttpsServer servidor(InetSocketAddress endereco) throws Exception {
        HttpsServer servidor = HttpsServer.create(endereco, 16);
        servidor.setHttpsConfigurator(new HttpsConfigurator(contexto()));
        return servidor;
    }
}
