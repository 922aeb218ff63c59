// Stand-in for Expo's module definition DSL (expo.modules.kotlin.modules): the members a module
// calls inside ModuleDefinition { } (Name, Function, AsyncFunction, Events, View with Prop and
// OnViewDidUpdateProps, OnCreate, OnDestroy), collected into a ModuleDefinitionData that the host
// (expo.modules.kotlin.ModuleHost) reads. Arguments arrive as the host passes them; an
// AsyncFunction gets the host's Promise as its last argument.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Context
import android.view.View

import expo.modules.kotlin.AppContext

import kotlin.reflect.KClass

class ModuleDefinitionData(
    val name: String,
    val functions: Map<String, (Array<out Any?>) -> Any?>,
    val eventNames: List<String>,
    val viewDefinition: ViewDefinition<out View>?,
    val onCreate: (() -> Unit)?,
    val onDestroy: (() -> Unit)?
)

class ViewDefinition<T : View>(
    private val viewClass: Class<T>,
    private val props: Map<String, (T, Any?) -> Unit>,
    private val onViewDidUpdateProps: ((T) -> Unit)?
) {
    fun createView(context: Context, appContext: AppContext): T =
        viewClass.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

    fun updateProps(view: View, values: Map<String, Any?>) {
        val v = view as T
        for ((name, value) in values) {
            props[name]?.invoke(v, value)
        }
        onViewDidUpdateProps?.invoke(v)
    }
}

class ViewDefinitionBuilder<T : View>(private val viewClass: Class<T>) {
    private val props = HashMap<String, (T, Any?) -> Unit>()
    private var onViewDidUpdateProps: ((T) -> Unit)? = null

    fun <P> Prop(name: String, body: (view: T, prop: P) -> Unit) {
        // Cast unchecked; Expo converts each JavaScript value to the declared type first.
        props[name] = { view, value -> body(view, value as P) }
    }

    fun OnViewDidUpdateProps(body: (view: T) -> Unit) {
        onViewDidUpdateProps = body
    }

    fun build() = ViewDefinition(viewClass, props, onViewDidUpdateProps)
}

class ModuleDefinitionBuilder {
    private var name = ""
    private val functions = HashMap<String, (Array<out Any?>) -> Any?>()
    private val eventNames = ArrayList<String>()
    private var viewDefinition: ViewDefinition<out View>? = null
    private var onCreate: (() -> Unit)? = null
    private var onDestroy: (() -> Unit)? = null

    fun Name(name: String) {
        this.name = name
    }

    /**
     * Only zero, one or three arguments are offered here, where Expo's Function takes other counts
     * too.
     */
    fun Function(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    fun <P0> Function(name: String, body: (P0) -> Any?) {
        functions[name] = { a -> body(a[0] as P0) }
    }

    fun <P0, P1, P2> Function(name: String, body: (P0, P1, P2) -> Any?) {
        functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
    }

    /**
     * Runs as a plain Function, at once on the calling thread; Expo runs an AsyncFunction on a
     * background queue.
     */
    fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> Any?) = Function(name, body)

    fun Events(vararg names: String) {
        eventNames.addAll(names)
    }

    fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
        viewDefinition = ViewDefinitionBuilder(viewClass.java).apply(block).build()
    }

    fun OnCreate(body: () -> Unit) {
        onCreate = body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    fun build() = ModuleDefinitionData(name, functions, eventNames, viewDefinition, onCreate, onDestroy)
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
