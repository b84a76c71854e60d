/*
 * A Glide bitmap transformation that crops the image to a circle with
 * TransformationUtils.circleCrop and then strokes a coloured ring onto that crop. As a data class,
 * its toString names both the colour and the width. That text feeds the disk cache key, so markers
 * with different settings are cached separately.
 */
package transformation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.annotation.ColorInt
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Crops the image to a circle and draws a ring of the given colour and width inside its edge.
 */
data class RouteMarker(@ColorInt private val color: Int, private val borderWidth: Float) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val circle = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = borderWidth
            // The qualifier is needed because inside apply a bare color would mean the Paint's own
            // property.
            color = this@RouteMarker.color
        }
        // A stroke is centred on its path, so a path radius of radius minus half the width keeps
        // the whole ring inside the circle. For a 100 px crop and a 4 px border, the path radius
        // is 48 and the ring spans 46 to 50.
        val radius = minOf(circle.width, circle.height) / 2f
        Canvas(circle).drawCircle(circle.width / 2f, circle.height / 2f, radius - borderWidth / 2f, paint)
        return circle
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The key is the data class text, so it changes with the colour or the width.
        messageDigest.update(toString().toByteArray(Charsets.UTF_8))
    }
}
