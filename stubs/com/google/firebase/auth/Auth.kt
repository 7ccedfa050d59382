// Stand-in for the sign-in service's multi-factor types: resolving gives a finished task holding the assertion.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

data class PhoneAuthCredential(val verificationId: String, val smsCode: String)

data class MultiFactorAssertion(val credential: PhoneAuthCredential?)

class MultiFactorResolver {
    fun resolveSignIn(assertion: MultiFactorAssertion) = Task(assertion)
}

object PhoneAuthProvider {
    fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
}

object PhoneMultiFactorGenerator {
    fun getAssertion(credential: PhoneAuthCredential) = MultiFactorAssertion(credential)
}
