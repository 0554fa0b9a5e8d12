// Stand-in for expo-modules-core's Promise (the Expo host can't be had here): how an
// AsyncFunction settles its call.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
