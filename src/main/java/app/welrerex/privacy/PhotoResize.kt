/*
 * Re-encodes a photo as lossy WebP whose longer side is at most MAX_SIDE, turned upright by its
 * EXIF orientation. shrink reads only the bounds, decodes with a power-of-two sample, applies
 * orientation and scale in one matrix, then writes a new file; target computes the final size from
 * dimensions alone.
 */
package app.welrerex.privacy

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object PhotoResize {

    const val MAX_SIDE = 1280
    const val QUALITY = 80

    data class Result(
        val file: File,
        val width: Int,
        val height: Int,
        val bytes: Long,
        val contentType: String,
    )

    @Throws(IOException::class)
    fun shrink(input: File, outDir: File): Result {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(input.path, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "사진을 읽을 수 없습니다" }

        var sample = 1
        /**
         * Doubles the sample while halving once more still leaves at least MAX_SIDE. For example,
         * with a width of 4000, 2000 passes and 1000 fails, so the sample is 2.
         */
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2

        val decoded = BitmapFactory.decodeFile(
            input.path,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: throw IllegalArgumentException("사진을 읽을 수 없습니다")

        val matrix = Matrix()
        when (ExifInterface(input.path).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
        )) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        /**
         * Finishes the fit exactly: a 2000-wide decode scales by 0.64 to 1280, and smaller images
         * are never enlarged.
         */
        val scale = min(1f, MAX_SIDE.toFloat() / max(decoded.width, decoded.height))
        matrix.postScale(scale, scale)

        val bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)

        outDir.mkdirs()
        val out = File(outDir, "${System.nanoTime()}.webp")
        FileOutputStream(out).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, QUALITY, stream)
        }
        val result = Result(out, bitmap.width, bitmap.height, out.length(), "image/webp")
        /**
         * Skips recycling when createBitmap returned the decoded bitmap itself, so the same object
         * is not recycled twice.
         */
        if (bitmap !== decoded) bitmap.recycle()
        decoded.recycle()
        return result
    }

    /**
     * Swaps the sides when rotated. For example, 3000x4000 rotated gives 4000x3000, which scales
     * by 0.32 to 1280x960.
     */
    fun target(w: Int, h: Int, rotated: Boolean): Pair<Int, Int> {
        val (W, H) = if (rotated) h to w else w to h
        val s = min(1f, MAX_SIDE.toFloat() / max(W, H))
        return (W * s).roundToInt() to (H * s).roundToInt()
    }
}
