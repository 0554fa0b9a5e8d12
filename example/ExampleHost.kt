// The example host: plays the app's JavaScript side. It loads GhostUpdate through the Expo host
// stand-in, makes the calls of a calls file (-Dcalls=..., example/calls.json by default) in order,
// waits for each and prints each result, rejection and event. Robolectric is the Android host here,
// so it runs under Robolectric's runner; the README's start command runs it, the tests don't.
package example

import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.CodedException
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    UpdateServer.server
    val host = load { name, body -> println("  event $name $body") }
    // The calls file is a JSON array of arrays, each a function name followed by its arguments;
    // ["download", url, 8478, hash, null] calls download with four arguments.
    val calls = JSONArray(File(System.getProperty("calls", "example/calls.json")).readText())
    for (i in 0 until calls.length()) {
      val call = calls.getJSONArray(i)
      // Arguments are taken from index 1 on; a JSON null stays JSONObject.NULL here, and
      // AppContext.call turns it into null.
      val args = Array<Any?>(call.length() - 1) { call.get(it + 1) }
      println("${call.getString(0)}(${args.joinToString()})")
      try {
        // A rejection comes out of await as a CodedException and is printed; any other exception
        // ends the run.
        println("  resolved ${await(host.call("GhostUpdate", call.getString(0), *args))}")
      } catch (rejection: CodedException) {
        println("  rejected ${rejection.code}: ${rejection.message}")
      }
    }
    // Runs each module's onDestroy.
    host.destroy()
  }

  companion object {
    /** Loads the modules of expo-module.config.json with the application as their context. */
    fun load(onEvent: (String, Map<String, Any?>?) -> Unit) =
      AppContext(RuntimeEnvironment.getApplication(), onEvent).load(File("expo-module.config.json"))

    /** Waits for a call as JavaScript does, while the main looper runs; a rejection is thrown. */
    fun <T> await(call: Future<T>): T {
      while (!call.isDone) {
        // Idling the main looper runs the functions that AppContext.call posted for Queues.MAIN;
        // without it those calls would never finish.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
      }
      try {
        return call.get()
      } catch (failure: ExecutionException) {
        // The future was completed with the CodedException, so get wraps it; throwing the cause
        // gives the caller the rejection itself.
        throw failure.cause!!
      }
    }
  }
}
