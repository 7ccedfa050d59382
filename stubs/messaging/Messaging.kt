// Stand-in for the Flutter engine's messenger, channels, codec, handlers, replies and event sinks.
package messaging

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** Stand-in for the engine: sends bytes on a channel; Dart's answer goes to the callback. */
fun interface BinaryMessenger {
    fun send(channel: String, message: ByteArray?, callback: (ByteArray?) -> Unit)
}

interface MessageCodec {
    fun encode(message: Any?): ByteArray?
    fun decode(bytes: ByteArray?): Any?
}

object ObjectStreamCodec : MessageCodec {
    override fun encode(message: Any?): ByteArray? = message?.let {
        ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { stream -> stream.writeObject(it) } }.toByteArray()
    }

    override fun decode(bytes: ByteArray?): Any? = bytes?.let { ObjectInputStream(ByteArrayInputStream(it)).use { s -> s.readObject() } }
}

class MessageChannel(val messenger: BinaryMessenger, val name: String, val codec: MessageCodec, val taskQueue: Any?) {
    fun send(message: Any?, reply: Reply) {
        messenger.send(name, codec.encode(message)) { reply.reply(codec.decode(it)) }
    }
}

fun interface Reply {
    fun reply(reply: Any?)
}

interface MessageHandler {
    fun onMessage(message: Any?, reply: Reply)
}

fun interface EventSink {
    fun sendEvent(event: Any?)
}
