// Replaces the in-app purchase plug-in's messages, callbacks and Dart callback API.
package billing

import java.io.Serializable
import messaging.BinaryMessenger
import messaging.MessageCodec
import messaging.ObjectStreamCodec
import messaging.Reply
import plugin.ReplyForwarder

fun interface ResultCallback {
    fun success(result: Any?)
}

object Callbacks {
    fun deliver(response: Any, callback: ResultCallback) = callback.success(response)
}

data class ProductDetailsResponse(val billingResult: List<Any?>, val productDetails: Any?)
data class PurchasesResponse(val billingResult: List<Any?>, val purchases: Any?)
data class PurchaseListResponse(val billingResult: List<Any?>, val purchases: List<Any?>)

enum class ProductType { INAPP, SUBS }

data class UserChoiceProductMessage(val id: String, val offerToken: String?, val type: ProductType?) : Serializable

data class UserChoiceDetailsMessage(
    val originalExternalTransactionId: String?,
    val externalTransactionToken: String,
    val products: List<UserChoiceProductMessage?>,
) : Serializable

class InAppPurchaseCallbackApi(val binaryMessenger: BinaryMessenger) {
    companion object {
        /**
         * The codec here is ObjectStreamCodec, and the messages implement Serializable. The
         * plug-in's generated callback API encodes with a StandardMessageCodec subclass instead.
         */
        val codec: Lazy<MessageCodec> = lazy { ObjectStreamCodec }
    }
}

class FlutterError(val code: String, message: String?, val details: Any?) : Throwable(message)

/** A list reply of two or more items is a failure; any other list is success; anything else a lost channel. */
class ReplyHandler(val forwarder: ReplyForwarder, val channelName: String, val kind: Int) : Reply {
    override fun reply(reply: Any?) {
        forwarder.forward(
            when {
                reply !is List<*> -> Result.failure(FlutterError("channel-error", "No connection on $channelName", null))
                reply.size > 1 -> Result.failure(FlutterError(reply[0] as String, reply[1] as String?, reply.getOrNull(2)))
                else -> Result.success(Unit)
            }
        )
    }
}
