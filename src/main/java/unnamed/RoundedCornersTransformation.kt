/*
 * Glide bitmap transformation that center-crops an image to the requested size and redraws it into
 * an ARGB_8888 bitmap with rounded corners. The pixel radius is fixed once at construction from
 * the display density. Transform then crops, takes a target bitmap from the pool and paints the
 * crop through a shader inside a rounded rectangle.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.Log
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Rounds the corners of an image with the given dp radius.
 */
class RoundedCornersTransformation constructor(context: Context?, dp: Int = 10) :
    BitmapTransformation() {

    // Each instance keeps its own radius.
    @JvmField
    var radius:Float = 0f

    init {
        // Converts dp to pixels and adds 0.5 while staying a Float; e.g. density 2.75 with the
        // default 10 dp gives 28.0.
        radius = context!!.resources.displayMetrics.density * dp + 0.5f
        Log.d("dp", dp.toString())
    }


    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The crop already has the output size, so the rectangle drawn below covers the whole
        // result; e.g. 300x200 gives rect 0,0 to 300,200.
        val bitmap = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)

        // A pooled bitmap is reused when available; a new one is allocated only when the pool
        // returns null.
        var result = pool.get(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        if (result == null) {
            result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        }
        val canvas = Canvas(result!!)

        val paint = Paint()
        // CLAMP would repeat edge pixels, but the rectangle matches the bitmap bounds, so only the
        // image itself is sampled.
        paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true

        val rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        // Pixels outside the rounded corners are not touched by this draw.
        canvas.drawRoundRect(rect, radius, radius, paint)


        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
    }
}
