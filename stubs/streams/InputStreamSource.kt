// Replaces the source of an input stream.
package streams

import java.io.InputStream

interface InputStreamSource {
    fun openInputStream(): InputStream
}
