// Stand-in do Expo (expo-modules-core): o contexto que o host entrega ao modulo.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
    var reactContext: Context?,
    var currentActivity: Activity?,
    /** Quem recebe os eventos do modulo (no app real, o JavaScript). */
    val aoEvento: (String, Map<String, Any?>) -> Unit,
)
