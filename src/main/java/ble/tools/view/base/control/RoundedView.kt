/*
 * Clips a FrameLayout's children to a rounded rectangle. On each size change an alpha-only bitmap
 * holding an opaque rounded rectangle is rebuilt, and after the children draw it is painted over
 * them with DST_IN, which keeps child pixels only where the mask is opaque and leaves the corners
 * transparent.
 */
package ble.tools.view.base.control

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout

import ble.tools.R

class RoundedView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val maskPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val blackPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var bitmapMask: Bitmap? = null
    private var radiusSize = 12f
    private var maskRect = RectF()

    init {
        blackPaint.setStyle(Paint.Style.FILL)
        blackPaint.setColor(Color.BLACK)
        maskPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_IN))
        if (!this.isInEditMode)
            // Drawing into a hardware layer lets DST_IN act on this view's own pixels rather than
            // on what lies beneath it; edit mode skips the layer.
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Смотрим значения из атрибутов xml
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundedView)
        // получаем размеры закругления
        radiusSize = a.getDimension(R.styleable.RoundedView_radiusSize, 8f)
        a.recycle()
    }

    private fun dpPixel(dp : Float) : Float {
        val resources = this.resources
        val metrics = resources.displayMetrics
        return metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * dp
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // maskRect must be set before makeBitmapMask, which draws into it; the previous bitmap is
        // recycled so only one mask is held.
        maskRect.set(0f,0f,w.toFloat(),h.toFloat())
        if(bitmapMask != null) {
            bitmapMask?.recycle()
        }
        bitmapMask = makeBitmapMask()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        bitmapMask?.let {
            canvas.drawBitmap(it,null,maskRect,maskPaint)
        }
    }

    /**
     * Returns null while the measured size is zero, in which case dispatchDraw draws no mask and
     * children show unclipped.
     */
    private fun makeBitmapMask(): Bitmap? {
        var bm: Bitmap? = null
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            bm = Bitmap.createBitmap(
                    getMeasuredWidth(),
                    getMeasuredHeight(),
                    Bitmap.Config.ALPHA_8)
            val mCanvas = Canvas(bm)
            mCanvas.drawRoundRect(maskRect, radiusSize, radiusSize, blackPaint)
        }
        return bm
    }

}
