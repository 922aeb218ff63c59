// Stand-in for Expo's expo.modules.kotlin.modules.Module: a native module declares its functions,
// events, view and lifecycle in definition(); sendEvent hands an event to the host.
package expo.modules.kotlin.modules

import android.os.Bundle

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Bundle? = Bundle.EMPTY) {
        appContext.onEvent?.invoke(name, body)
    }
}
