/*
 * A touch-driven saturation/brightness picker for one hue, drawn as a solid hue color covered by a
 * horizontal white-to-transparent gradient and a vertical transparent-to-black gradient.
 * onSizeChanged builds the gradients and an alpha mask bitmap sized to the view. onDraw returns
 * early until those gradients exist. dispatchDraw then applies the mask so the corners are cut
 * round. Each touch clamps the point into the view, maps x to saturation and y to brightness, and
 * sends the result of HSBtoRGB with currentHue to the listener before redrawing. setHUEBackground
 * lets the caller change hue and background together and re-sends the color at the current marker.
 */
package ble.tools.view.base.control

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import ble.tools.utils.HSBtoRGB

class ColorPickerHue @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface IColorChange {
        fun onColorChange(color: Int)
    }

    /**
     * Corner radius used directly in pixels for both the border path effect and the mask, not
     * converted from dp.
     */
    private val radius_size = 8F

    var mWidth = 0f
    var mHeight = 0f

    private var events: IColorChange? = null

    var sh_1: Shader? = null
    var sh_2: Shader? = null

    //Hue
    var currentHue = 0f

    var brightness: Float = 0f

    var saturation: Float = 0f

    var colorPosX = 0f
    var colorPosY = 0f

    /**
     * These start as dp values and are turned into pixels once in init.
     */
    private var border_width = 1f
    private var circleRadius = 8f
    private var circleWidth = 2f

    private var circlePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var circlePaintFill: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var borderPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // ------------------------------ MASK -----------------
    private var maskRect: RectF = RectF()
    private var borderRect: RectF = RectF()

    private var maskBitmap: Bitmap? = null
    private val blackPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val maskPaint: Paint = Paint()
    // ------------------------------- MASK ----------------

    var hueBackgroundColor = Color.RED

    init {
        border_width = convertDpToPixel(border_width)
        circleRadius = convertDpToPixel(circleRadius)
        circleWidth = convertDpToPixel(circleWidth)

        circlePaint.strokeWidth = circleWidth
        circlePaint.color = Color.BLACK
        circlePaint.style = Paint.Style.STROKE

        circlePaintFill.style = Paint.Style.FILL
        circlePaintFill.color = Color.YELLOW

        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = Color.argb(0xFF, 0x10, 0x6c, 0xc8)
        borderPaint.strokeWidth = border_width
        borderPaint.strokeJoin = Paint.Join.ROUND
        borderPaint.strokeCap = Paint.Cap.ROUND

        val corEffect = CornerPathEffect(radius_size)
        borderPaint.pathEffect = corEffect

        setLayerType(View.LAYER_TYPE_HARDWARE, null) // necessario cria a mascara

        // DST_IN keeps the already drawn content only where the mask bitmap has alpha, so
        // everything outside the rounded rectangle becomes transparent.
        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        maskPaint.isDither = false

        blackPaint.color = Color.BLACK
        blackPaint.style = Paint.Style.FILL
        blackPaint.strokeCap = Paint.Cap.ROUND
    }

    /**
     * Gives an opaque grey for the marker ring; above 0.4 the level is raised by p*(2-p), so 0.5
     * becomes 0.75 and v=191, while 0.2 stays linear and gives v=51; only 1 itself reaches white.
     */
    fun genBlackToWhite(percent: Float): Int {
        var p = percent
        if (percent > 0.4f) {
            p *= 1f - p + 1f
            if (p >= 1f) return Color.WHITE
        }
        val v = (255 * p).toInt()
        // The same level is packed into red, green and blue with full alpha.
        return 0xFF000000.toInt() or (v shl 16) or (v shl 8) or v
    }

    fun setEvents(ev: ColorPickerHue.IColorChange) {
        events = ev
    }

    fun setHUEBackground(color: Int, hue: Float) {
        currentHue = hue
        hueBackgroundColor = color
        // Re-evaluating the current position makes the listener receive the color under the new
        // hue, once the view has a size to take the position from.
        if (mWidth > 0 && mHeight > 0) touch(colorPosX, colorPosY)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Shaders are created in onSizeChanged, so nothing is drawn before the view has a size.
        if (sh_1 == null) return

        canvas.drawColor(hueBackgroundColor)

        // The white horizontal gradient goes down first and the black vertical one over it, so the
        // bottom row turns black at any saturation.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), lr_2)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), lr_1)
        canvas.drawCircle(colorPosX, colorPosY, circleRadius, circlePaint)
        // These reduce to x/width and y/height; unlike mBrightness, this brightness grows
        // downward. With the marker at 20% across and 70% down, 0.7 wins and the ring gets
        // genBlackToWhite(0.7), a near-white grey of level 232.
        saturation = 1f / mWidth * (mWidth - colorPosX)
        brightness = 1f / mHeight * colorPosY
        saturation = 1 - saturation
        if (brightness > saturation) {
            circlePaint.color = genBlackToWhite(brightness)
        } else {
            circlePaint.color = genBlackToWhite(saturation)
        }
        println("saturation:$saturation brightness:$brightness ")
        canvas.drawCircle(colorPosX, colorPosY, circleRadius, circlePaint)
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        if (maskBitmap != null)
            // Drawn after the children so the mask clips the whole rendered view.
            canvas!!.drawBitmap(maskBitmap!!, 0f, 0f, maskPaint)
    }

    fun makeBorder(): Path {
        val path = Path()
        path.addRect(borderRect, Path.Direction.CW)
        return path
    }

    /**
     * Rounded-rectangle path covering the whole view, used as the alpha mask
     */
    fun makeMask(): Path {
        val path = Path()
        // Eight values give an x and y radius for each of the four corners.
        path.addRoundRect(
            this.maskRect,
            floatArrayOf(
                radius_size,
                radius_size,
                radius_size,
                radius_size,
                radius_size,
                radius_size,
                radius_size,
                radius_size
            ),
            Path.Direction.CW
        )

        return path
    }

    var lr_1 = Paint(Paint.ANTI_ALIAS_FLAG)
    var lr_2 = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {

        mWidth = w.toFloat()
        mHeight = h.toFloat()

        // A new size puts the marker on the right edge, which touch maps to full saturation; the
        // vertical position is kept.
        colorPosX = mWidth

        // Shaders are rebuilt for each size, so the gradients span the whole view.
        sh_1 = createShader_sh_1()
        sh_2 = createShader_sh_2()

        lr_1.shader = sh_1
        lr_2.shader = sh_2

        maskRect.set(0f, 0f, w.toFloat(), h.toFloat())
        // Insetting by half the stroke width keeps the whole border stroke inside the view.
        val borderMargin = border_width / 2

        if (w > 0) this.borderRect.set(
            borderMargin,
            borderMargin,
            w.toFloat() - borderMargin,
            h.toFloat() - borderMargin
        )

        super.onSizeChanged(w, h, oldw, oldh)

        // The previous mask is recycled before a new one replaces it, to free its pixel memory.
        if (maskBitmap != null) if (!maskBitmap!!.isRecycled) maskBitmap!!.recycle()

        // Stays null when the measured size is zero, and dispatchDraw then draws no mask.
        maskBitmap = makeBitmapMask()?.extractAlpha()
    }

    /**
     * Draws the mask path into an ALPHA_8 bitmap of the measured size
     */
    private fun makeBitmapMask(): Bitmap? {
        // Built from the measured size rather than the width and height passed to onSizeChanged.
        return if (measuredWidth > 0 && measuredHeight > 0) {
            val bmp = Bitmap.createBitmap(
                measuredWidth,
                measuredHeight,
                Bitmap.Config.ALPHA_8
            )

            Canvas(bmp).drawPath(makeMask(), blackPaint)

            return bmp
        } else {
            null
        }
    }

    private fun createShader_sh_1(): Shader {
        // Vertical gradient from transparent at the top to black at the bottom.
        return LinearGradient(0F, 0F, 0F, mHeight, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.MIRROR)
    }

    private fun createShader_sh_2(): Shader {
        // Horizontal gradient from white on the left to transparent on the right, matching
        // saturation 0 at x=0.
        return LinearGradient(0F, 0F, mWidth, 0f, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.MIRROR)
    }

    var mSaturation = 0f
    var mBrightness = 0f

    fun touch(mx: Float, my: Float) {
        var x = mx
        var y = my
        // Clamping keeps both values in 0..1; with a 200x100 view a touch at (250, 25) becomes
        // x=200, giving saturation 1 and brightness 0.75.
        if (x < 0) x = 0f
        else if (x > mWidth) x = mWidth
        if (y < 0) y = 0f
        else if (y > mHeight) y = mHeight
        colorPosX = x
        colorPosY = y
        mSaturation = 1f / mWidth * x
        mBrightness = 1 - 1f / mHeight * y

        events?.onColorChange(HSBtoRGB(currentHue, mSaturation, mBrightness))
        invalidate()
    }

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {

        // Every listed action moves the marker, so a press, a drag and a release each send a
        // color.
        when (motionEvent.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_POINTER_UP -> {
                touch(motionEvent.x, motionEvent.y)
            }
            MotionEvent.ACTION_DOWN -> {
                touch(motionEvent.x, motionEvent.y)
            }
            MotionEvent.ACTION_UP -> {
                touch(motionEvent.x, motionEvent.y)
            }
            MotionEvent.ACTION_MOVE -> {
                touch(motionEvent.x, motionEvent.y)
            }
        }
        // Returning true for ACTION_DOWN is what makes the view receive the following move and up
        // events of the gesture.
        return true
    }

    fun convertDpToPixel(dp: Float): Float {
        // Same scaling as the label control; 2 dp at 480 dpi gives 6 px.
        return dp * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

}
