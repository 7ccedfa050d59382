// Replaces the barcode detector: it decodes with ZXing, and takes zoom suggestions.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

class ZoomSuggestionOptions {
    interface ZoomCallback {
        fun setZoom(zoomRatio: Float): Boolean
    }
}

class BarcodeScanner {
    /**
     * Decodes at once on the calling thread with ZXing and ignores rotationDegrees, unlike ML Kit,
     * which detects in the background on the image turned by that rotation.
     */
    fun process(image: InputImage): Task<List<String>> {
        val bitmap = image.bitmap
        val source = if (bitmap != null) {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        } else {
            val media = image.mediaImage!!
            val plane = media.planes[0]
            val luma = ByteArray(plane.buffer.remaining()).also { plane.buffer.duplicate().get(it) }
            PlanarYUVLuminanceSource(luma, plane.rowStride, media.height, 0, 0, media.width, media.height, false)
        }
        return try {
            val found = GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)))
            Task(found.map { it.text })
        } catch (e: NotFoundException) {
            Task(emptyList())
        } catch (e: ReaderException) {
            Task(null, e)
        }
    }
}
