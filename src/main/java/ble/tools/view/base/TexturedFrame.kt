/*
 * A FrameLayout whose background can be a Texture built from XML attributes: a source bitmap,
 * frame insets and a scale. Without the frame attribute, or without a source, the background is
 * left as it is.
 */
package ble.tools.view.base

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.widget.FrameLayout
import ble.tools.R

class TexturedFrame @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {


    init {
        init(context,attrs)
    }

    /**
     * Reads the styled attributes once at construction.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.TexturedFrame)
        attributes.getText(R.styleable.TexturedFrame_frame).also {
                if (it != null) {
                    // Frame insets given as "left top right bottom"
                    val r = it.split(" ")
                    // Needs exactly four single-space-separated integers, or the parse throws. For
                    // example, "8 6 8 6" becomes Rect(8, 6, 8, 6).
                    val rect = Rect(r[0].toInt(), r[1].toInt(),  r[2].toInt(),  r[3].toInt())
                    // Defaults to 1.0 when the scale attribute is absent.
                    val scale = attributes.getFloat(R.styleable.TexturedFrame_scale, 1.0f)
                    val source = attributes.getDrawable(R.styleable.TexturedFrame_source)
                    if (source != null) {
                        // source must be a BitmapDrawable, or this cast throws.
                        background = Texture(context, (source as BitmapDrawable).bitmap,rect,scale)
                    }
                }
            }
            // Recycled after reading, so the TypedArray must not be used past this point.
            attributes.recycle()
    }

    /**
     * dp to px as densityDpi / 160 * dp; 10 dp at 480 dpi gives 30 px.
     */
    fun convertDpToPixel(dp: Float): Float {
        val metrics = resources.displayMetrics
        return metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * dp
    }
}
