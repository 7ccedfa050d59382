// Replaces the transport runtime's event store: an in-memory SQLite database with its schema.
package persistence

import android.database.sqlite.SQLiteDatabase

fun interface Clock {
    fun time(): Long
}

class SqliteEventStore(val clock: Clock) {
    private val database: SQLiteDatabase by lazy {
        // In memory with trimmed tables; the library's store uses a database file and a fuller
        // schema.
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)")
            execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL)")
            execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL)")
            execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
            execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.time()))
        }
    }

    fun database() = database
}
