// Replaces the Firebase encoders' data encoder and its exception.
package com.google.firebase.encoders

import java.io.Writer

class EncodingException(message: String, cause: Throwable?) : RuntimeException(message, cause)

fun interface DataEncoder {
    fun encode(value: Any, writer: Writer)
}
