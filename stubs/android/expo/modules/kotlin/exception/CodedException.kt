// Stand-in do Expo (expo-modules-core): erro com codigo que chega ao JavaScript.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) :
    Exception(message, cause) {
    constructor(message: String) : this("ERR_UNEXPECTED", message, null)
}
