// Stand-in for the Flutter engine's reply to a message: it keeps what is replied.
package replies

import messaging.Reply

class ReplyHandle : Reply {
    var replied: Any? = null

    override fun reply(reply: Any?) { replied = reply }
}
