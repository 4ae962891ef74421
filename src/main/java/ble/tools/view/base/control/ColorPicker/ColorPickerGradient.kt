/*
 * Draws a horizontal hue bar with a downward triangle marker above it, and turns touches on the
 * bar into a fully saturated, fully bright color. onSizeChanged rebuilds the gradient shader from
 * the new width, and onDraw paints the bar and the marker at scPosition. onTouchEvent moves
 * scPosition under the finger and turns its fraction of the width into a hue through HSBtoRGB. It
 * then passes the color to the registered HueEvent listener and to the ColorPickerHue set through
 * setColorView. setProgress moves the marker from code without notifying anyone.
 */
package ble.tools.view.base.control.ColorPicker

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import ble.tools.utils.HSBtoRGB
import ble.tools.view.base.control.ColorPickerHue

class ColorPickerGradient @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    /**
     * Height of the strip above the bar that holds the marker; the bar starts at this y, and the
     * triangle is this wide and this tall.
     */
    val paddingTopBottom = 20f
    var paint: Paint
    var lr_2: Paint
    private var borderPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var maskRect: RectF = RectF()
    private var borderRect: RectF = RectF()
    private val blackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var maskBitmap: Bitmap? = null
    private val radius_size = 8f
    private val border_width = 1f
    var mWidth = 0f
    var mHeight = 0f
    /**
     * Marker x in pixels, kept between 0 and mWidth by the touch handler.
     */
    var scPosition = 0f
    var sh_2: Shader? = null

    private var colorView: View? = null
    /**
     * Builds a triangle whose flat side runs along y from x to x + width and whose tip sits at the
     * horizontal middle, height below, so it points down at the bar.
     */
    fun makeTriangle(x: Float, y: Float, width: Float, height: Float): Path {
        val trianglePath = Path()
        trianglePath.moveTo(x, y)
        trianglePath.lineTo(x + width, y)
        trianglePath.lineTo(x + ((0.5 * width).toFloat()), y + height)
        trianglePath.lineTo(x, y)
        trianglePath.close()
        return trianglePath
    }

    fun setProgress(progress:Int){
        // Maps a 0..100 progress onto the width; for mWidth 400 and progress 25 the marker lands
        // at x 100. Before the first size change mWidth is 0, so the marker stays at 0.
        scPosition=(mWidth/ 100f)*progress
        invalidate()
    }


    fun colorEvents(eve: HueEvent) {
        events = eve
    }


    override fun onDraw(canvas: Canvas) {
        // The shader exists only after the first size change, so nothing is painted before layout.
        if (sh_2 != null) {
            canvas.drawRoundRect(0f, paddingTopBottom, width.toFloat(), height.toFloat(), radius_size, radius_size, lr_2)
            // Shifting x back by half the marker width centres the tip on scPosition; for
            // scPosition 100 the triangle spans 90..110.
            canvas.drawPath(makeTriangle(scPosition-(paddingTopBottom/2),0f,paddingTopBottom,paddingTopBottom),paint);
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
    }

    fun setColorView(view:View){
        this.colorView=view;
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth = w.toFloat()
        mHeight = h.toFloat()
        // The shader is built from mWidth, so mWidth has to be updated first for the gradient to
        // span exactly the new width.
        sh_2 = createShader_sh_2()
        this.lr_2.shader=sh_2
        // The mask covers the whole view.
        maskRect.set(0f, 0f, w.toFloat(), h.toFloat())
        if (w > 0) {
            // Insets the outline by its stroke width on each side and starts it below the marker
            // strip.
            borderRect.set(
                border_width,
                paddingTopBottom + border_width,
                w - border_width,
                h - border_width
            )
        }
        super.onSizeChanged(w, h, oldw, oldh)
        if (maskBitmap != null) {
            // The previous mask is recycled before it is replaced, so its pixel memory is
            // released.
            if (!maskBitmap!!.isRecycled) maskBitmap!!.recycle()
        }
        // makeBitmapMask returns null until the view has been measured with a non-zero size, and
        // in that case the mask stays null.
        maskBitmap = makeBitmapMask()?.extractAlpha()
    }




    interface HueEvent {
        fun onChangeColor(rgb:Int)
    }

    var events: HueEvent? = null

    private fun createShader_sh_2(): Shader? {
        val pos: FloatArray? = null
        // The first and last stops are equal, so the gradient ends on the color it starts with and
        // the bar wraps without a seam.
        val colors = intArrayOf(
            Color.rgb(255, 0, 0),
            Color.rgb(255, 255, 0),
            Color.rgb(0, 255, 0),
            Color.rgb(0, 255, 255),
            Color.rgb(0, 0, 255),
            Color.rgb(255, 0, 255),
            Color.rgb(255, 0, 0)
        )
        return LinearGradient(
            0f, 0f,
            mWidth, 0f,
            colors, pos, Shader.TileMode.REPEAT
        )
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        // ACTION_MASK drops the pointer index bits, so a secondary pointer's up event matches
        // ACTION_POINTER_UP.
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN ->{
                var c_X = event.x
                val c_Y = event.y
                // Clamping keeps the hue fraction within 0..1 when the finger slides off either
                // end.
                if (c_X < 0) c_X = 0F
                if (c_X > mWidth) c_X = mWidth

                // Fraction of the width under the finger; for mWidth 400 and x 200 it is 0.5,
                // which goes to HSBtoRGB as the hue, with saturation and brightness both 1.
                val percent: Float = (1f / mWidth) * c_X
                scPosition=c_X
                val rgb= HSBtoRGB(percent, 1f,1f)
                events?.onChangeColor(rgb);
                (colorView as ColorPickerHue).setHUEBackground(rgb,percent)
                invalidate()
            }
            MotionEvent.ACTION_MOVE ->{
                var c_X = event.x
                val c_Y = event.y
                if (c_X < 0) c_X = 0F
                if (c_X > mWidth) c_X = mWidth

                val percent: Float = (1f / mWidth) * c_X
                scPosition=c_X
                val rgb= HSBtoRGB(percent, 1f,1f)

                events?.onChangeColor(rgb);
                (colorView as ColorPickerHue).setHUEBackground(rgb,percent)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                val x = event.x
                val y = event.y
            }
            MotionEvent.ACTION_POINTER_UP ->{
                val x = event.x
                val y = event.y
            }
        }
        // Returning true claims the gesture, so the view keeps receiving MOVE events after DOWN.
        return true
    }



    /**
     * Draws an opaque rounded rectangle covering maskRect into an ALPHA_8 bitmap of the measured
     * size, or returns null while either measured dimension is 0.
     */
    private fun makeBitmapMask(): Bitmap? {
        val cacheMaskBitmap: Bitmap?
        if (measuredWidth > 0 && measuredHeight > 0) {
            cacheMaskBitmap = Bitmap.createBitmap(
                this.measuredWidth,
                this.measuredHeight,
                Bitmap.Config.ALPHA_8
            )
            val cacheMaskBitmapDraw = Canvas(cacheMaskBitmap)
            val maskPath = Path()
            maskPath.addRoundRect(
                maskRect,
                floatArrayOf(
                    radius_size, radius_size, radius_size, radius_size,
                    radius_size, radius_size, radius_size, radius_size
                ),
                Path.Direction.CW
            )
            cacheMaskBitmapDraw.drawPath(maskPath, blackPaint)
        } else {
            cacheMaskBitmap = null
        }
        return cacheMaskBitmap
    }




    init {
        ValueAnimator.ofArgb(0, 600)

        paint = Paint()
        paint.strokeWidth=1f
        paint.color = Color.parseColor("#2D7CDF")
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.isAntiAlias = true

        lr_2= Paint(Paint.ANTI_ALIAS_FLAG)


        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = Color.BLACK
        borderPaint.strokeWidth = border_width
        setLayerType(LAYER_TYPE_HARDWARE, null)
        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        blackPaint.color = Color.BLACK
        blackPaint.style = Paint.Style.FILL
    }
}
