// Replaces the transport runtime's record holder, CCT backend and HTTP response.
package transport

import com.google.firebase.encoders.DataEncoder
import java.net.URL
import java.util.ArrayDeque

/** A deque with its lock and owner; as a request, the URL, the batch and the API key. */
class RecordHolder(var first: Any?, val second: Any, val third: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun dequeue(): Any? = (first as ArrayDeque<Any?>).pollLast()

    @Suppress("UNCHECKED_CAST")
    fun schedule(context: Any, attempt: Int, force: Boolean) {
        synchronized(second) {
            val queue = first as ArrayDeque<Any?>
            if (force || context !in queue) queue.addFirst(context)
        }
    }
}

class CctBackend(val readTimeout: Int, val dataEncoder: DataEncoder)

data class HttpResponse(val code: Int, val redirectUrl: URL?, val nextRequestMillis: Long)
