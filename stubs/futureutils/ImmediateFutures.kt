// Replaces the futures utilities: a future already completed, made with the real CallbackToFutureAdapter.
package futureutils

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture

object ImmediateFutures {
    val nullFuture: ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture { it.set(null); "nullFuture" }
}
