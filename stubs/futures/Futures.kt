// Replaces the futures package with the real androidx CallbackToFutureAdapter.
package futures

typealias FutureAdapter = androidx.concurrent.futures.CallbackToFutureAdapter
