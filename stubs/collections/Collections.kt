// Replaces the collection helpers.
package collections

object CollectionSizes {
    fun sizeOrDefault(iterable: Iterable<*>, default: Int) = if (iterable is Collection<*>) iterable.size else default
}
