// Stand-in do Expo (expo-modules-core): a classe base dos modulos nativos.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?> = emptyMap()) {
        appContext.aoEvento(name, body)
    }
}
