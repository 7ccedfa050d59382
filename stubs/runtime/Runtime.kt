// Replaces the runtime's producer callback and work initializer.
package runtime

import camera.SurfaceRequest
import io.flutter.view.TextureRegistry.SurfaceProducer
import persistence.SqliteEventStore
import transport.RecordHolder

class ProducerCallback(val request: SurfaceRequest, val kind: Int) : SurfaceProducer.Callback {
    override fun onSurfaceCleanup() = request.invalidate()
}

class WorkInitializer(val store: SqliteEventStore, val scheduler: RecordHolder)
