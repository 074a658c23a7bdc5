package br.ralsato.cliente;

public final class BuildConfig {

    public static final String VERSAO = "0.9.13";
    public static final int VERSAO_CODE = 94;
    public static final int VERSAO_CODE_MINIMA = 0;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "br.ralsato.cliente";
    public static final String SITE = "https://lumen.example";
    public static final String MANIFESTO = "https://arquivos.lumen.example/cliente/manifest.json";
    public static final String OBJETOS = "https://arquivos.lumen.example/cliente/obj/";
    public static final String ATUALIZACAO = "https://arquivos.lumen.example/cliente/android/versao.json";
    public static final String CADASTRO = "https://lumen.example/cadastro";
    public static final String VOZ_REGISTRO = "Software\\Lumen\\Launcher";

    public static final int VOZ_PORTA = 44520;

    public static final int VOZ_PORTA_BORDA = 64738;

    public static final String USER_AGENT = "LumenLauncher-Android/0.9.13";

    public static final String HEADER_CLIENTE = "X-Lumen-Client";

    public static final int PORTA_CONNECT = 44406;
}
