// Stand-in for the Expo host (expo-modules-core inside a React Native app), which can't be had
// here: it loads the modules that expo-module.config.json lists, calls their functions by name as
// JavaScript would, passes their events on and tears them down.
package expo.modules.kotlin

import android.content.Context
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CompletableFuture

/** A promise rejection as JavaScript sees it. */
class CodedException(val code: String, message: String?) : Exception(message)

class AppContext(val reactContext: Context?, private val onEvent: (String, Map<String, Any?>?) -> Unit) {
  val modules = mutableMapOf<String, Module>()
  private val definitions = mutableMapOf<Module, ModuleDefinitionData>()

  /** Creates each module class that the config lists for Android, as autolinking registers it. */
  fun load(config: File) = apply {
    val classes = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until classes.length()) {
      val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      definitions[module] = definition
      modules[definition.name] = module
    }
  }

  /** Calls a module's function; numbers arrive as Double, JSON null as null. */
  fun call(module: String, function: String, vararg args: Any?): CompletableFuture<Any?> {
    val result = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) { result.complete(value) }
      override fun reject(code: String, message: String?, cause: Throwable?) {
        result.completeExceptionally(CodedException(code, message))
      }
    }
    val target = modules[module]?.let { definitions[it]!!.functions[function] }
      ?: return result.also { promise.reject("undefined", "$module.$function is not a function", null) }
    // All numbers become Double here; Expo instead converts each argument to the function's
    // declared parameter type.
    val jsArgs = args.map { if (it is Number) it.toDouble() else it.takeUnless { it == JSONObject.NULL } }
    val run = Runnable {
      try {
        target.body(jsArgs, promise)
      } catch (failure: Exception) {
        promise.reject("ERR_UNEXPECTED", failure.toString(), failure)
      }
    }
    // A function with no queue runs at once on the calling thread here, whereas Expo runs
    // AsyncFunctions off the JavaScript thread by default.
    if (target.queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else run.run()
    return result
  }

  /** Passes a module's event on when the module declared it. */
  fun sendEvent(module: Module, name: String, body: Map<String, Any?>?) {
    if (name in definitions[module]!!.events) onEvent(name, body)
  }

  /** Tears every module down. */
  fun destroy() = definitions.values.forEach { it.onDestroy() }
}
