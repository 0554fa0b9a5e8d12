// Stand-in for expo-modules-core's Module and its ModuleDefinition builder, with only the members
// that the project's module calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.sendEvent(this, name, body)
}

class ModuleDefinitionData {
  var name = ""
  val events = mutableSetOf<String>()
  val functions = mutableMapOf<String, AsyncFunctionComponent>()
  var onDestroy: () -> Unit = {}
}

/** An AsyncFunction: its body takes the JavaScript arguments and a promise. */
class AsyncFunctionComponent(val body: (List<Any?>, Promise) -> Unit) {
  var queue: Queues? = null

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class ModuleDefinitionBuilder(private val data: ModuleDefinitionData) {
  fun Name(name: String) { data.name = name }

  fun Events(vararg names: String) { data.events += names }

  fun OnDestroy(body: () -> Unit) { data.onDestroy = body }

  fun AsyncFunction(name: String, body: () -> Any?) =
    add(name) { _, promise -> promise.resolve(body().takeUnless { it == Unit }) }

  @Suppress("UNCHECKED_CAST")
  fun <P : Promise> AsyncFunction(name: String, body: (P) -> Unit) = add(name) { _, promise -> body(promise as P) }

  // A JavaScript argument of the wrong type fails with a ClassCastException inside the body.
  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3, Promise) -> Unit) =
    add(name) { args, promise ->
      body(args.getOrNull(0) as P0, args.getOrNull(1) as P1, args.getOrNull(2) as P2, args.getOrNull(3) as P3, promise)
    }

  private fun add(name: String, body: (List<Any?>, Promise) -> Unit) =
    AsyncFunctionComponent(body).also { data.functions[name] = it }
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) =
  ModuleDefinitionData().also { ModuleDefinitionBuilder(it).block() }
