/*
 * A Glide transformation that copies the bitmap, cuts out the bottom strip and shrinks it. It
 * box-blurs the small copy in place, draws it back stretched over the strip, and then multiplies
 * the strip by the mask colour. blur reads the pixels into one array and calls blurLines twice,
 * once per axis, with strides that pick either rows or columns. The data class toString, holding
 * all four settings, is the disk cache key.
 */
package transformation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest
import kotlin.math.roundToInt

/**
 * Blurs the bottom part of the image, heightRatio of its height, and multiplies that part by
 * maskColor (ARGB), so the default white leaves the colours as they are. The part is shrunk by
 * sampling before the blur of the given radius and stretched back after it. A ratio of 0 leaves
 * the image untouched.
 */
data class ScheduleMarker(
    private val heightRatio: Float,
    private val maskColor: Long,
    private val radius: Float,
    private val sampling: Int
) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // With a 200 px high image and a ratio of 0.25, the strip is 50 px high. A ratio small
        // enough to truncate to 0 returns the input unchanged.
        val blurHeight = (toTransform.height * heightRatio).toInt()
        if (blurHeight <= 0) return toTransform
        // copy gives a mutable ARGB_8888 bitmap, which Canvas needs in order to draw on it.
        val result = toTransform.copy(Bitmap.Config.ARGB_8888, true)
        val area = Rect(0, result.height - blurHeight, result.width, result.height)
        val strip = Bitmap.createBitmap(result, area.left, area.top, area.width(), area.height())
        // A sampling of 0 or less counts as 1, and each side is kept at least 1 px: a 300x50 strip
        // with sampling 4 becomes 75x12.
        val scale = sampling.coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(
            strip,
            (strip.width / scale).coerceAtLeast(1),
            (strip.height / scale).coerceAtLeast(1),
            true
        )
        blur(small, radius.roundToInt())
        val canvas = Canvas(result)
        // A null source rectangle draws the whole small bitmap enlarged into area, with filtering
        // to smooth the stretch.
        canvas.drawBitmap(small, null, area, Paint(Paint.FILTER_BITMAP_FLAG))
        canvas.drawRect(area, Paint().apply {
            // The Long ARGB value is cut to its low 32 bits, which form the Int colour.
            color = maskColor.toInt()
            xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        })
        return result
    }

    /** A box blur, first along the rows and then along the columns. */
    private fun blur(bitmap: Bitmap, radius: Int) {
        if (radius <= 0) return
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // For rows, each of height lines holds width pixels one apart, and lines start width
        // apart. The second call swaps these strides to walk the columns.
        blurLines(pixels, width, height, radius, 1, width)
        blurLines(pixels, height, width, radius, width, 1)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * Each line is copied into line before averaging, so every average uses the original values
     * rather than neighbours that are already blurred. Near the ends the window is clipped: with
     * radius 2, the first pixel averages indices 0 to 2, so n is 3.
     */
    private fun blurLines(pixels: IntArray, length: Int, lines: Int, radius: Int, step: Int, lineStep: Int) {
        val line = IntArray(length)
        for (l in 0 until lines) {
            val start = l * lineStep
            for (i in 0 until length) line[i] = pixels[start + i * step]
            for (i in 0 until length) {
                val from = maxOf(0, i - radius)
                val to = minOf(length - 1, i + radius)
                var a = 0
                var r = 0
                var g = 0
                var b = 0
                for (j in from..to) {
                    val p = line[j]
                    // ushr moves alpha down without sign extension, keeping it in 0 to 255 even
                    // when the top bit is set; the other channels are masked with 0xff.
                    a += p ushr 24
                    r += (p shr 16) and 0xff
                    g += (p shr 8) and 0xff
                    b += p and 0xff
                }
                val n = to - from + 1
                // Integer division truncates each channel's average before the channels are packed
                // back into one pixel.
                pixels[start + i * step] = ((a / n) shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(toString().toByteArray(Charsets.UTF_8))
    }
}
