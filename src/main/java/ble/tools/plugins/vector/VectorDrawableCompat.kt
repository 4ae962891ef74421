/*
 * create parses a vector resource into a drawable that holds the viewport size and a list of fill
 * paths, and draw scales that viewport onto the bounds. Recolouring a path, setAlpha and
 * setColorFilter all go through changed, which drops the cached bitmap and invalidates, so the
 * next draw rebuilds it. With caching on, draw renders the paths once into a bitmap of the bounds'
 * size and then blits that bitmap until the size or the content changes.
 */
package ble.tools.plugins.vector

import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Xml
import androidx.core.graphics.PathParser
import org.xmlpull.v1.XmlPullParser

/**
 * A `<vector>` resource as plain filled paths, scaled from the viewport to the bounds. Each path
 * can be found by its android:name and recoloured. Groups' transforms and strokes are not read.
 */
class VectorDrawableCompat private constructor(private val viewportWidth: Float, private val viewportHeight: Float) : Drawable() {

    /**
     * Inner, so that setFillColor can call the drawable's changed and drop the cache.
     */
    inner class VFullPath(val name: String?, val path: Path, var color: Int) {
        fun setFillColor(fill: Int) {
            color = fill
            changed()
        }
    }

    private val paths = ArrayList<VFullPath>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Combined with each path's own alpha in drawPaths.
     */
    private var mAlpha = 255
    private var allowCaching = true
    private var cache: Bitmap? = null

    /**
     * With caching the paths are drawn once into a bitmap, redrawn only after a change.
     */
    fun setAllowCaching(allow: Boolean) {
        allowCaching = allow
        // Frees any cached bitmap; if caching is enabled again, the next draw rebuilds it.
        cache = null
    }

    /**
     * Returns the first path with that name, or null. Paths without android:name never match,
     * because the argument is never null.
     */
    fun getTargetByName(name: String): VFullPath? = paths.firstOrNull { it.name == name }

    private fun changed() {
        cache = null
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        if (!allowCaching) return drawPaths(canvas, b)
        // The cache is reused only while its size matches the bounds, so a resize paints a new
        // bitmap. The paths are drawn at the bitmap's origin, and the bitmap is then placed at the
        // bounds' corner.
        val c = cache?.takeIf { it.width == b.width() && it.height == b.height() }
            ?: Bitmap.createBitmap(b.width(), b.height(), Bitmap.Config.ARGB_8888).also {
                drawPaths(Canvas(it), Rect(0, 0, b.width(), b.height()))
                cache = it
            }
        canvas.drawBitmap(c, b.left.toFloat(), b.top.toFloat(), null)
    }

    private fun drawPaths(canvas: Canvas, b: Rect) {
        canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        // The axes scale independently: a 24x24 viewport in 48x96 bounds scales x by 2 and y by 4,
        // so the aspect ratio is not kept.
        canvas.scale(b.width() / viewportWidth, b.height() / viewportHeight)
        for (p in paths) {
            paint.color = p.color
            // Set after color, because assigning color also replaces the alpha. Example: colour
            // alpha 128 with mAlpha 128 gives 128*128/255 = 64 in integer arithmetic.
            paint.alpha = Color.alpha(p.color) * mAlpha / 255
            canvas.drawPath(p.path, paint)
        }
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        mAlpha = alpha
        changed()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        changed()
    }

    /**
     * Always reported as translucent, whatever the path colours are.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        // Attribute ids in ascending order, as obtainAttributes requires.
        private val VECTOR = intArrayOf(android.R.attr.viewportWidth, android.R.attr.viewportHeight)
        /**
         * create reads indexes 0, 1 and 2 as name, fillColor and pathData, in that order.
         */
        private val PATH = intArrayOf(android.R.attr.name, android.R.attr.fillColor, android.R.attr.pathData)

        private fun attrs(res: Resources, theme: Resources.Theme?, set: AttributeSet, ids: IntArray): TypedArray =
            theme?.obtainStyledAttributes(set, ids, 0, 0) ?: res.obtainAttributes(set, ids)

        /**
         * Returns null when the resource holds no `<vector>`.
         */
        fun create(res: Resources, id: Int, theme: Resources.Theme?): VectorDrawableCompat? {
            var d: VectorDrawableCompat? = null
            val parser = res.getXml(id)
            try {
                // Walks the whole document and acts only on start tags.
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType != XmlPullParser.START_TAG) continue
                    val set = Xml.asAttributeSet(parser)
                    if (parser.name == "vector") {
                        val a = attrs(res, theme, set, VECTOR)
                        d = VectorDrawableCompat(a.getFloat(0, 1f), a.getFloat(1, 1f))
                        a.recycle()
                    } else if (parser.name == "path") {
                        // A <path> that comes before any <vector> is skipped.
                        val v = d ?: continue
                        val a = attrs(res, theme, set, PATH)
                        // A missing pathData parses an empty string, a missing fillColor becomes 0
                        // (transparent), and a missing name stays null.
                        v.paths.add(v.VFullPath(a.getString(0), PathParser.createPathFromPathData(a.getString(2) ?: ""), a.getColor(1, 0)))
                        a.recycle()
                    }
                }
            } finally {
                // The parser is closed even when parsing throws; the exception still reaches the
                // caller.
                parser.close()
            }
            return d
        }
    }
}
