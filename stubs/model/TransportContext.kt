// Replaces the transport runtime's context: backend name, extras and priority.
package model

import java.util.Objects
import priority.PriorityMapping

class TransportContext(val backendName: String?, val extras: ByteArray?, val priority: PriorityMapping?) {
    override fun equals(other: Any?) = other is TransportContext && backendName == other.backendName &&
        extras.contentEquals(other.extras) && priority == other.priority

    override fun hashCode() = Objects.hash(backendName, extras.contentHashCode(), priority)

    class Builder {
        private var name: String? = null
        var extras: ByteArray? = null
        var priority: PriorityMapping? = null

        fun setBackendName(backendName: String?) = apply { name = backendName }

        // Name and priority may stay null here, while the transport runtime's builder requires a
        // backend name and defaults priority to DEFAULT.
        fun build() = TransportContext(name, extras, priority)
    }

    companion object {
        fun builder() = Builder()
    }
}
