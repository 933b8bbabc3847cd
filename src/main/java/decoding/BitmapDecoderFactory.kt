/*
 * Decodes image bytes into a Bitmap, allowing at most maxParallelism decodes at once, and turns it
 * upright by the EXIF orientation unless the policy is IGNORE. When a target size is given, a
 * bounds-only pass reads the image size first, and a power-of-two sample size is chosen before the
 * real decode.
 */
package decoding

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Size
import android.widget.ImageView.ScaleType
import java.io.ByteArrayInputStream
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

enum class ExifOrientationPolicy { IGNORE, RESPECT }

class BitmapDecoderFactory(maxParallelism: Int, private val exifOrientationPolicy: ExifOrientationPolicy) {
    private val permits = Semaphore(maxParallelism)

    suspend fun decode(bytes: ByteArray, size: Size?, scale: ScaleType?): Bitmap = permits.withPermit {
        // Without an orientation tag the default 0 applies, so there is no turn.
        val rotation = if (exifOrientationPolicy == ExifOrientationPolicy.IGNORE) 0 else
            when (ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        val options = BitmapFactory.Options()
        if (size != null) {
            options.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            options.inJustDecodeBounds = false
            // Sized as turned; CENTER_CROP covers the size, other scales fit in it.
            val (width, height) = if (rotation % 180 == 0) size.width to size.height else size.height to size.width
            // Each ratio is rounded down to a power of two: 400x200 into 50x50 gives 8 and 4. A
            // ratio below 1 gives 0, which BitmapFactory treats as 1.
            val samples = listOf(options.outWidth / width, options.outHeight / height).map(Integer::highestOneBit)
            // Here CENTER_CROP takes 4 (100x50) and other scales take 8 (50x25).
            options.inSampleSize = if (scale == ScaleType.CENTER_CROP) samples.min() else samples.max()
        }
        val bitmap = checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)) { "Undecodable image" }
        if (rotation == 0) bitmap else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { setRotate(rotation.toFloat()) }, true)
    }
}
