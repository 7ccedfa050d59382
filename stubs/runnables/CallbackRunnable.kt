// Replaces the camera library's release callbacks.
package runnables

import androidx.concurrent.futures.CallbackToFutureAdapter
import cameraimpl.CameraRepository

class CallbackRunnable(val kind: Int, val target: Any, val arg: Any?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            25 -> {
                val repository = target as CameraRepository
                synchronized(repository.lock) {
                    repository.releasingCameras.remove(arg)
                    if (repository.releasingCameras.isEmpty()) {
                        // A null completer is skipped here; CameraX checks it and throws on null.
                        repository.deinitCompleter?.set(null)
                        repository.deinitCompleter = null
                        repository.deinitFuture = null
                    }
                }
            }
            else -> (arg as CallbackToFutureAdapter.Completer<Any?>).set(null)
        }
    }
}
