// Stand-in for the Expo host's side of a module (its registry and the JavaScript bridge): creates
// the module with an AppContext and runs OnCreate, calls its functions by name as JavaScript would,
// creates its view with props, and runs OnDestroy. Tests and the example use it as the host.
package expo.modules.kotlin

import android.content.Context
import android.view.View

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class ModuleHost<T : Module>(val module: T, val appContext: AppContext) {
    val definition: ModuleDefinitionData

    init {
        module.appContext = appContext
        definition = module.definition()
        definition.onCreate?.invoke()
    }

    fun call(name: String, vararg args: Any?): Any? {
        val function = definition.functions[name] ?: throw IllegalArgumentException("No function $name in ${definition.name}")
        return function(args)
    }

    fun createView(context: Context, props: Map<String, Any?>): View {
        val viewDefinition = definition.viewDefinition ?: throw IllegalStateException("${definition.name} has no view")
        val view = viewDefinition.createView(context, appContext)
        viewDefinition.updateProps(view, props)
        return view
    }

    fun destroy() {
        definition.onDestroy?.invoke()
    }
}
