// Replaces the collection helpers.
package collections

object CollectionSizes {
    fun sizeOrDefault(iterable: Iterable<*>, default: Int) = if (iterable is Collection<*>) iterable.size else default
}

object Lists {
    fun <T> listOf(item: T): List<T> = java.util.Collections.singletonList(item)
}
