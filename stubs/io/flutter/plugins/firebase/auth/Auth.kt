// Replaces the auth plug-in's stores, phone arguments and result that replies to Dart.
package io.flutter.plugins.firebase.auth

import com.google.firebase.auth.MultiFactorAssertion
import com.google.firebase.auth.MultiFactorResolver
import replies.ReplyHandle

object MultiFactorStore {
    val resolvers = HashMap<String, MultiFactorResolver>()
    val assertions = HashMap<String, MultiFactorAssertion>()
}

class PhoneArguments(val verificationId: String, val smsCode: String)

class ReplyResult(val list: ArrayList<Any?>, val reply: ReplyHandle, val kind: Int) {
    fun error(error: Any?) = reply.reply(error)

    fun success(value: Any?) {
        list.add(0, value)
        reply.reply(list)
    }
}
