// Stand-in for expo-modules-core's Queues: MAIN runs a function on the main looper.
package expo.modules.kotlin.functions

/**
 * Only MAIN exists here; the library's Queues also has DEFAULT.
 */
enum class Queues { MAIN }
