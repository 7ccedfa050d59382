// Replaces the auth plug-in's stores, phone arguments and result that replies to Dart.
package io.flutter.plugins.firebase.auth

import com.google.firebase.auth.MultiFactorAssertion
import com.google.firebase.auth.MultiFactorResolver
import replies.ReplyHandle

object m_2 {
    val c = HashMap<String, MultiFactorResolver>()
    val d = HashMap<String, MultiFactorAssertion>()
}

/** Phone arguments: verification id and SMS code. */
class g0_2(val a: String, val b: String)

class o0_2(val list: ArrayList<Any?>, val reply: ReplyHandle, val kind: Int) {
    fun a(error: Any?) = reply.reply(error)

    fun success(value: Any?) {
        list.add(0, value)
        reply.reply(list)
    }
}
