// Replaces the transport runtime's critical section.
package sync

interface CriticalSection {
    fun flushStoredEvents(): Any?
}
