package app.dispatch

import java.util.ArrayDeque
import transport.RecordHolder

/**
 * Holds the zero-shutter-lag frames: newest first, guarded by the second item, closed on eviction
 * because the owner is set.
 */
class ZslControl {
    val ringBuffer = RecordHolder(ArrayDeque<Any?>(), Any(), this)
}
