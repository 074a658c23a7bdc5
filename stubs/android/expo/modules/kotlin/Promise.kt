// Stand-in do Expo (expo-modules-core): so a parte da API de modulos que o JogoModule usa.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

/** Resposta de uma AsyncFunction para o JavaScript. */
interface Promise {
    fun resolve(value: Any?)
    fun reject(exception: CodedException)
}
