// Stand-in do Expo (expo-modules-core): o DSL ModuleDefinition { Name, Events, Function,
// AsyncFunction } e a chamada de uma funcao pelo nome, como o JavaScript faz.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@Suppress("FunctionName")
fun ModuleDefinition(corpo: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(corpo).let { ModuleDefinitionData(it.nome, it.eventos, it.funcoes) }

class Funcao(val assincrona: Boolean, val corpo: (List<Any?>, Promise?) -> Any?)

class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    val functions: Map<String, Funcao>,
) {
    /**
     * Chama a funcao como o JavaScript chamaria: uma Function devolve o valor, uma AsyncFunction
     * espera a promessa (ate [esperaMs]) e devolve o valor dela; a rejeicao sai como excecao.
     */
    fun chamar(nome: String, args: List<Any?>, esperaMs: Long = 120_000): Any? {
        val funcao = functions[nome] ?: throw CodedException("ERR_FUNCTION", "funcao $nome nao existe", null)
        if (!funcao.assincrona) return funcao.corpo(args, null)
        val promessa = Espera()
        try {
            funcao.corpo(args, promessa)
        } catch (e: CodedException) {
            promessa.reject(e)
        }
        if (!promessa.pronta.await(esperaMs, TimeUnit.MILLISECONDS)) {
            throw CodedException("ERR_TIMEOUT", "$nome nao respondeu", null)
        }
        promessa.erro?.let { throw it }
        return promessa.valor
    }

    private class Espera : Promise {
        val pronta = CountDownLatch(1)
        var valor: Any? = null
        var erro: CodedException? = null
        override fun resolve(value: Any?) { valor = value; pronta.countDown() }
        override fun reject(exception: CodedException) { erro = exception; pronta.countDown() }
    }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
    var nome = ""
    val eventos = mutableListOf<String>()
    val funcoes = mutableMapOf<String, Funcao>()

    fun Name(nome: String) { this.nome = nome }

    fun Events(vararg nomes: String) { eventos += nomes }

    // Sem parametros de tipo: e o candidato mais especifico para uma lambda sem argumentos.
    fun Function(nome: String, corpo: () -> Any?) {
        funcoes[nome] = Funcao(false) { _, _ -> corpo() }
    }

    inline fun <R, reified P0> Function(nome: String, crossinline corpo: (P0) -> R) {
        funcoes[nome] = Funcao(false) { a, _ -> corpo(arg(a, 0)) }
    }

    inline fun <R, reified P0, reified P1, reified P2> Function(nome: String, crossinline corpo: (P0, P1, P2) -> R) {
        funcoes[nome] = Funcao(false) { a, _ -> corpo(arg(a, 0), arg(a, 1), arg(a, 2)) }
    }

    fun AsyncFunction(nome: String, corpo: (Promise) -> Any?) {
        funcoes[nome] = Funcao(true) { _, p -> corpo(p!!) }
    }

    inline fun <R, reified P0> AsyncFunction(nome: String, crossinline corpo: (P0, Promise) -> R) {
        funcoes[nome] = Funcao(true) { a, p -> corpo(arg(a, 0), p!!) }
    }

    inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(
        nome: String, crossinline corpo: (P0, P1, P2, Promise) -> R
    ) {
        funcoes[nome] = Funcao(true) { a, p -> corpo(arg(a, 0), arg(a, 1), arg(a, 2), p!!) }
    }

    /** Converte o argumento do JavaScript (numeros chegam como Number) para o tipo pedido. */
    inline fun <reified T> arg(args: List<Any?>, i: Int): T {
        val v = args.getOrNull(i)
        val convertido: Any? = when {
            v !is Number -> v
            T::class == Int::class -> v.toInt()
            T::class == Long::class -> v.toLong()
            T::class == Double::class -> v.toDouble()
            else -> v
        }
        if (convertido == null) {
            if (null is T) return null as T
            throw CodedException("ERR_ARGS", "argumento ${i + 1} ausente", null)
        }
        return convertido as? T ?: throw CodedException("ERR_ARGS", "argumento ${i + 1} invalido: $v", null)
    }
}
