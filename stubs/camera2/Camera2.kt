// Stand-in for the camera2 interop's image info, which carries the frame's capture result.
package camera2

import camera.ImageInfo
import cameraimpl.CaptureResult

class CaptureImageInfo(private val rotation: Int, val captureResult: CaptureResult?) : ImageInfo {
    override fun rotationDegrees() = rotation
}
