// Replaces the CCT batch, its JSON encoder and response, and the store owner; LogServer stands in for the log server.
package cct

import com.google.firebase.encoders.DataEncoder
import com.google.firebase.encoders.EncodingException
import com.sun.net.httpserver.HttpServer
import java.io.Reader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import persistence.SqliteEventStore

class BatchedLogRequest(val logRequests: List<Any?>) {
    companion object {
        val jsonEncoder = DataEncoder { value, writer ->
            val json = try {
                JSONObject().put("logRequest", JSONArray((value as BatchedLogRequest).logRequests)).toString(2)
            } catch (e: JSONException) {
                throw EncodingException("Couldn't encode the batch", e)
            }
            writer.write(json)
            writer.flush()
        }
    }
}

class LogResponse(val waitMillis: Long) {
    companion object {
        /**
         * Reads the field with optLong, so a response without nextRequestWaitMillis gives 0 here,
         * where the library's parser throws an IOException for the missing field.
         */
        fun parse(reader: Reader) = LogResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis"))
    }
}

class StoreOwner(val eventStore: SqliteEventStore)

/** Stand-in for the log server, on a free loopback port. */
class LogServer(private val waitMillis: Long, private val status: Int = 200, private val location: String? = null) {
    val batches = ArrayList<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = URL("http", InetAddress.getLoopbackAddress().hostAddress, server.address.port, "/log")

    init {
        server.createContext("/") { exchange ->
            batches.add(JSONObject(GZIPInputStream(exchange.requestBody).reader().readText()))
            if (location != null) exchange.responseHeaders.add("Location", location)
            if (status != 200) {
                exchange.sendResponseHeaders(status, -1)
            } else {
                val body = JSONObject().put("nextRequestWaitMillis", waitMillis).toString().toByteArray()
                val gzip = exchange.requestHeaders.getFirst("Accept-Encoding")?.contains("gzip") == true
                if (gzip) exchange.responseHeaders.add("Content-Encoding", "gzip")
                exchange.sendResponseHeaders(200, 0)
                val out = if (gzip) GZIPOutputStream(exchange.responseBody) else exchange.responseBody
                out.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
