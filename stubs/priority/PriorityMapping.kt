// Replaces the transport runtime's priorities and their stored numbers.
package priority

enum class PriorityMapping {
    DEFAULT, VERY_LOW, HIGHEST;

    companion object {
        fun valueOf(value: Int) = entries[value]
    }
}
