/*
 * Exposes an Expo native module named "Jogo" that JavaScript calls to read app identity, to read
 * and change the stored session, language, route, game size and microphone prompt state, to check
 * install permission and to launch the game screen. Synchronous functions build their helper
 * objects from the current React context on each call and return plain maps, strings or booleans
 * across the bridge. Each asynchronous function starts its own named thread and passes it this
 * module and the promise, and the worker settles the promise. The sincronizando flag is set here
 * before a sync thread starts and blocks a second sync while it stays true.
 */
package br.ralsato.cliente

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale

/**
 * Ponte entre o JS e o Android nativo.
 */
class JogoModule : Module() {

    /**
     * Volatile because the module instance is handed to worker threads, so a write on one thread
     * must be seen by the JS call thread. Nothing in this class sets it back to false.
     */
    @Volatile
    @JvmField
    var sincronizando = false

    /**
     * This is resolved on every access, so once the React context is gone each call throws "sem
     * contexto" instead of using a stale reference.
     */
    val contexto: Context
        get() = appContext.reactContext ?: throw CodedException("sem contexto")

    override fun definition() = ModuleDefinition {
        Name("Jogo")

        // These are the only event names this module declares for sending to JS.
        Events("dados", "atualizacao")

        // Identidade fixa do cliente.
        Function("versao") {
            // The versions and ports come from BuildConfig, so they change only with a new build.
            // The other values are literal constants.
            mapOf(
                "versao" to BuildConfig.VERSAO,
                "versaoCode" to BuildConfig.VERSAO_CODE,
                "pacote" to contexto.packageName,
                "site" to "https://site-jogo.example",
                "cadastro" to "https://site-jogo.example/cadastro",
                "headerCliente" to "X-MUUnit-Client",
                "userAgent" to "JogoLauncher-Android/0.9.13",
                "portaConnect" to BuildConfig.PORTA_CONNECT,
                "vozPorta" to BuildConfig.VOZ_PORTA,
                "manifesto" to "https://arquivos.site-jogo.example/cliente/manifest.json",
                "atualizacao" to "https://arquivos.site-jogo.example/cliente/android/versao.json",
            )
        }

        Function("maquina") {
            Sessao(contexto).maquina()
        }

        Function("nomeDoAparelho") {
            nomeDoAparelho()
        }

        Function("lerSessao") {
            val sessao = Sessao(contexto)
            // A missing token comes back as an empty string, so JS always receives a string for
            // that key.
            mapOf(
                "token" to (sessao.token() ?: ""),
                "login" to sessao.login(),
                "nome" to sessao.nome(),
                "ultimoLogin" to sessao.ultimoLogin(),
            )
        }

        Function("guardarSessao") { token: String, login: String, nome: String ->
            Sessao(contexto).guardar(token, login, nome)
        }

        Function("limparSessao") {
            Sessao(contexto).limpar()
        }

        Function("lerIdioma") {
            Idioma.escolhido(contexto)
        }

        Function("definirIdioma") { codigo: String ->
            Idioma.escolher(contexto, codigo)
        }

        Function("rotas") {
            // Each route is flattened into a plain map so it can cross the bridge. The list order
            // is whatever Rotas.carregar returns.
            Rotas.carregar(contexto).map { r ->
                mapOf(
                    "nome" to r.nome,
                    "cidade" to r.cidade,
                    "host" to r.host,
                    "alias" to r.alias,
                    "entrada" to r.entrada,
                    "saida" to r.saida,
                    "ordem" to r.ordem,
                    "porta" to r.porta,
                    "padrao" to r.padrao,
                    "direta" to r.direta,
                )
            }
        }

        Function("rotaEscolhida") {
            Rotas.escolhida(contexto)
        }

        Function("escolherRota") { nome: String ->
            Rotas.escolher(contexto, nome)
        }

        Function("tamanhoJogo") {
            JogoActivity.alturaEscolhida(contexto)
        }

        Function("definirTamanhoJogo") { altura: Int ->
            JogoActivity.escolherAltura(contexto, altura)
        }

        Function("podeInstalar") {
            // This only reports whether the app may currently install packages. It never prompts
            // the user.
            contexto.packageManager.canRequestPackageInstalls()
        }

        Function("pedirPermissaoInstalar") {
            // Abre a tela no liga/desliga da permissão.
            val atividade = appContext.currentActivity ?: throw CodedException("sem atividade")
            // This needs a foreground activity and throws "sem atividade" when there is none.
            atividade.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + contexto.packageName)
                )
            )
        }

        Function("temMicrofone") {
            // This only checks the current grant and never requests the permission.
            contexto.checkSelfPermission(
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        }

        Function("pediuMicrofone") {
            // Stays false until marcarPediuMicrofone has run, which lets JS tell whether it has
            // already asked for the microphone.
            contexto.getSharedPreferences("jogo", Context.MODE_PRIVATE)
                .getBoolean("pediu_microfone", false)
        }

        Function("marcarPediuMicrofone") {
            // apply writes to disk asynchronously, but a read that follows in the same process
            // already sees the new value.
            contexto.getSharedPreferences("jogo", Context.MODE_PRIVATE)
                .edit().putBoolean("pediu_microfone", true).apply()
        }

        // The work runs on a separate thread so the bridge call returns at once. MedirRotas is
        // responsible for settling the promise.
        AsyncFunction("medirRotas") { porta: Int, p: Promise ->
            Thread({ MedirRotas(this@JogoModule, p).executar(porta) }, "medir-rotas").start()
        }

        AsyncFunction("sincronizarDados") { pasta: Map<String, String>, p: Promise ->
            // Não deixa rodar por cima de outra sincronização.
            if (sincronizando) {
                p.reject(CodedException("ocupado", "sincronizacao em andamento", null))
                return@AsyncFunction
            }
            // The flag is set before the thread starts, so a call arriving in the meantime is
            // rejected with "ocupado".
            sincronizando = true
            Thread({ SincronizarDados(this@JogoModule, p).executar(pasta) }, "sincronizar-dados").start()
        }

        AsyncFunction("verificarAtualizacao") { p: Promise ->
            Thread({ Atualizador(this@JogoModule, p).verificar() }, "verificar-atualizacao").start()
        }

        AsyncFunction("atualizar") { dados: Map<String, Any?>, p: Promise ->
            val atividade = appContext.currentActivity
            if (atividade == null) {
                // This rejects the promise instead of throwing, so JS receives the "atualizacao"
                // error code.
                p.reject(CodedException("atualizacao", "sem atividade", null))
                return@AsyncFunction
            }
            val v = Atualizador.Versao()
            v.versao = dados["versao"]?.toString() ?: ""
            // JS numbers may arrive as doubles. For example, 12.0 becomes 12, and a missing or
            // non-numeric value becomes 0.
            v.versaoCode = (dados["versaoCode"] as? Number)?.toInt() ?: 0
            v.apk = dados["apk"]?.toString() ?: ""
            // The hash is lowercased so the case of the hex string sent from JS makes no
            // difference.
            v.sha256 = (dados["sha256"]?.toString() ?: "").lowercase()
            v.tamanho = (dados["tamanho"] as? Number)?.toLong() ?: 0L
            // A missing or non-boolean value counts as a mandatory update.
            v.obrigatoria = dados["obrigatoria"] as? Boolean ?: true
            Thread({ Atualizador(this@JogoModule, p).atualizar(atividade, v) }, "atualizar-app").start()
        }

        AsyncFunction("telaDeCarregamento") { cabecalho: Int, imagem: Int, tema: Boolean, p: Promise ->
            Thread({ TelaCarregando(cabecalho, imagem, tema, this@JogoModule, p).iniciar() }, "tela-carregando").start()
        }

        Function("jogar") { dados: Map<String, Any?> ->
            val atividade = appContext.currentActivity ?: throw CodedException("sem atividade")
            val intent = Intent(contexto, JogoActivity::class.java).apply {
                putExtra("login", dados["login"]?.toString() ?: "")
                putExtra("bilhete", dados["bilhete"]?.toString() ?: "")
                putExtra("expira_em", dados["expira_em"]?.toString() ?: "")
                // If porta_connect is missing or is not a number, the build default is used.
                // sem_compra is true only when the value is exactly boolean true.
                putExtra("porta_connect", (dados["porta_connect"] as? Number)?.toInt() ?: BuildConfig.PORTA_CONNECT)
                putExtra("sem_compra", dados["sem_compra"] == true)
                (dados["rota"] as? Map<*, *>)?.let { r ->
                    putExtra("rota_alias", r["alias"]?.toString() ?: "")
                    // None of the rota_* extras are added unless "rota" is a map, so JogoActivity
                    // then receives none of them.
                    putExtra("rota_host", r["host"]?.toString() ?: "")
                    // A missing or non-numeric saida defaults to 4.
                    putExtra("rota_saida", (r["saida"] as? Number)?.toInt() ?: 4)
                    // Porta ausente ou não positiva vira 443.
                    val porta = (r["porta"] as? Number)?.toInt() ?: 0
                    putExtra("rota_porta", if (porta > 0) porta else 443)
                    putExtra("rota_nome", r["nome"]?.toString() ?: "")
                    putExtra("rota_direta", r["direta"] == true)
                }
            }
            atividade.startActivity(intent)
        }
    }

    /**
     * Monta o nome que aparece no seletor: fabricante + modelo, sem repetir
     * a marca quando o modelo já começa com ela, e com maiúscula no começo.
     */
    private fun nomeDoAparelho(): String {
        val fabricante = Build.MANUFACTURER.orEmpty().trim()
        // orEmpty keeps a null Build value from breaking trim and lowercase.
        val modelo = Build.MODEL.orEmpty().trim()
        // The comparison ignores case. For example, "Google" with "google Pixel 7" gives "google
        // Pixel 7", which then becomes "Google Pixel 7". "samsung" with "SM-A515F" gives "samsung
        // SM-A515F", which becomes "Samsung SM-A515F". An empty manufacturer always matches, so
        // the model is used on its own.
        val junto = if (modelo.lowercase().startsWith(fabricante.lowercase())) {
            modelo
        } else {
            "$fabricante $modelo"
        }.trim()
        // Without this, a device reporting blank values would show an empty name.
        val texto = junto.ifEmpty { "Android" }
        // A one-character name is returned unchanged.
        return if (texto.length > 1) texto.replaceFirstChar { it.uppercaseChar() } else texto
    }

    fun formatar(modelo: String?, vararg args: Any?): String {
        // Without a template, the arguments are joined with spaces. For example, formatar(null, 1,
        // "a") returns "1 a".
        if (modelo == null) return args.joinToString(" ")
        return try {
            // Locale.ROOT keeps the number format independent of the device language. A malformed
            // template or mismatched arguments return the raw template.
            String.format(Locale.ROOT, modelo, *args)
        } catch (_: Exception) {
            modelo
        }
    }
}
