/*
 * Draws a hue ring as a filled circle painted with a sweep gradient and lets the user drag a white
 * pointer around it to pick a hue. A size change sets the center, radius and gradient. A touch
 * becomes an angle, which sets progress (0..1000 per turn) and stores the touch point before a
 * redraw. onDraw places the pointer at the progress angle, at the touch's distance from the center
 * capped at the radius. Listeners get an RGB color while dragging and progress / 10 when the touch
 * ends; setCurrentColor moves the pointer to match a given color.
 */
package ble.tools.view.main.redesign.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View

import androidx.core.content.res.ResourcesCompat

import ble.tools.R
import ble.tools.utils.HSBtoRGB

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class ColorSelectorHUE @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    var events: IColorSelectorHUE? = null
    var circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var radius = 10f
    var lineWidth = 10f
    var paintPointer: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var centerY = 10f
    var centerX = 10f
    /**
     * Replaced by a resource color in onSizeChanged; used for the pointer outline.
     */
    var colorBlue = 0xFF00
    /**
     * Position on the ring in thousandths of a turn, clamped to 0..1000 before drawing.
     */
    var progress = 0
    var mHeight = 0
    var mWidth = 0

    /**
     * Last touch point; onDraw uses only its distance from the center, so the pointer can sit
     * inside the ring.
     */
    var lastPostX = 0
    var lastPostY = 0

    var isButtonDown = false

    init {
        paintPointer.strokeWidth = dpPixel(2f)
        paintPointer.style = Paint.Style.FILL
        paintPointer.color = Color.WHITE
        setCurrentColor(0xFF9C48)

    }


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mWidth = w
        mHeight = h

        // Shrinking by half the stroke keeps the pointer, of radius lineWidth / 2, inside the
        // view: 200x200 at 160 dpi gives 100 - 10 = 90.
        radius = min(w, h) / 2f

        lineWidth = dpPixel(20F)

        radius -= lineWidth / 2

        centerY = mHeight / 2f
        centerX = mWidth / 2f

        // The first and last colors match, so the sweep joins with no seam where 360° meets 0°.
        val colorList = intArrayOf(-0x10000, -0x100, -0xff0100, -0xff0001, -0xffff01, -0xff01, -0x10000)

        val shader = SweepGradient(centerX, centerY, colorList, floatArrayOf(0f, 0.166f, 0.333f, 0.499f, 0.666f, 0.833f, 0.999f))
        this.circlePaint.setShader(shader)

        this.circlePaint.style = Paint.Style.FILL
        colorBlue = ResourcesCompat.getColor(resources, R.color.th_ut_blue, null)
    }


    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        return sqrt(((x2 - x1).toDouble().pow(2.0) + (y2 - y1).toDouble().pow(2.0))).toFloat()
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mWidth != 0 && mHeight != 0) {


            canvas.drawCircle(centerX, centerY, radius, this.circlePaint)


            progress = progress.coerceAtLeast(0).coerceAtMost(1000)
            // Integer math: progress 500 gives 360 * 500 / 1000 = 180°.
            val angle = this.scaleIntoRange(0, 1000, 0, 360, progress)
            val angleRadian = PI * angle / 180


            // Before any touch the point is (0, 0), a view corner, so the distance is capped and
            // the pointer starts on the rim.
            val distance = min(distance(centerX, centerY, lastPostX.toFloat(), lastPostY.toFloat()), radius)

            val px = centerX + distance * cos(angleRadian)
            val py = centerY + distance * sin(angleRadian)


            paintPointer.style = Paint.Style.FILL
            paintPointer.color = Color.WHITE
            // Filled white first, then the same circle is stroked in the outline color.
            canvas.drawCircle(px.toFloat(), py.toFloat(), lineWidth / 2, this.paintPointer)

            this.paintPointer.style = Paint.Style.STROKE
            paintPointer.color = this.colorBlue
            canvas.drawCircle(px.toFloat(), py.toFloat(), lineWidth / 2, this.paintPointer)
        }
    }


    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val eventaction = event.action

        // ACTION_MASK strips the pointer index bits, so multi-touch actions still match these
        // cases.
        when (eventaction and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x.toInt()
                val y = event.y.toInt()
                // radius + lineWidth / 2 is half the view's smaller side, the full drawn disc; a
                // down outside it goes to the default handling.
                if (!isInside(x, y, radius + lineWidth / 2)) {
                    return super.dispatchTouchEvent(event)
                }
                isButtonDown = true

                // Keeps a scrolling parent from taking over the drag.
                parent.requestDisallowInterceptTouchEvent(true)
                onMovePointer(event.x.toInt(), event.y.toInt())
            }

            MotionEvent.ACTION_MOVE -> if (isButtonDown) onMovePointer(event.x.toInt(), event.y.toInt())
            MotionEvent.ACTION_CANCEL -> {
                isButtonDown = false
                // Progress / 10 reports 0..100; progress 249 gives 24.
                this.events?.onProgressUpdateEnd(this.progress / 10)
            }

            MotionEvent.ACTION_UP -> {
                isButtonDown = false
                this.events?.onProgressUpdateEnd(this.progress / 10)

            }
        }
        // Every other case claims the event, so moves and the up keep coming to this view.
        return true
    }


    private fun onMovePointer(x: Int, y: Int) {

        val angle = pointToAngle(x, y)
        val color: Int
        this.lastPostX = x
        this.lastPostY = y
        // angle / 360 gives the hue fraction
        color = HSBtoRGB(angle * 0.0027777778f, 1.0f, 1.0f)
        // Scales 0..360 to 0..1000; the float product falls just under whole numbers, so 90°
        // stores 249.
        this.progress = (angle * 2.7777777f).toInt()


        invalidate()

        this.events?.onProgressUpdate(color)
    }

    fun setCurrentColor(rgb: Int) {
        // Only the low 24 bits are read; any alpha byte is ignored.
        val red = (rgb shr 16) and 0xFF
        val green = (rgb shr 8) and 0xFF
        val blue = (rgb and 0xFF)
        val hsv = floatArrayOf(0F, 0F, 0F)
        Color.RGBToHSV(red, green, blue, hsv)
        // The hue in degrees
        val h = hsv[0]

        // Hue 0..360 maps to progress the same way as a touch.
        this.progress = (h * 2.7777777f).toInt()

        invalidate()
    }

    private fun isInside(x: Int, y: Int, radius: Float): Boolean {
        val dx = x - centerX
        val dy = y - centerY
        // Compares squared distances truncated to Int; the two tests together mean on or inside
        // the circle.
        return (dx * dx + dy * dy).toInt() == (radius * radius).toInt() ||
                (dx * dx + dy * dy).toInt() < (radius * radius).toInt()
    }


    ///*************** HELPER ***************///
    private fun pointToAngle(x: Int, y: Int): Int {

        // Angles run clockwise from the 3 o'clock direction because screen y grows downward,
        // matching the gradient and the cos/sin in onDraw. A point exactly on the center matches
        // no branch and has no direction, so it gives 0.
        return if ((x >= centerX) && (y < centerY)) {
            // Upper-right: atan(dx / dy) is the angle from straight up, added to 270; a point up
            // and right at 45° gives 315.
            val temp = x - centerX
            val temp2 = centerY - y
            val ang = Math.toDegrees(atan((temp / temp2).toDouble()))
            270 + ang.toInt()
        } else if ((x > centerX) && (y >= centerY)) {
            val temp = y - centerY
            val temp2 = x - centerX
            // Lower-right: the plain angle below 3 o'clock, 0..90; x > centerX keeps the divisor
            // non-zero.
            Math.toDegrees(atan((temp / temp2).toDouble())).toInt()
        } else if ((x <= centerX) && (y > centerY)) {
            val temp = centerX - x
            val temp2 = y - centerY
            val ang = Math.toDegrees(atan((temp / temp2).toDouble()))
            90 + ang.toInt()
        } else if ((x < centerX) && (y <= centerY)) {
            val temp = centerY - y
            val temp2 = centerX - x
            val ang = Math.toDegrees(atan((temp / temp2).toDouble()))
            180 + ang.toInt()
        } else {
            0
        }
    }

    /**
     * The formula subtracts minRange from value, and its integer division truncates.
     */
    fun scaleIntoRange(minActual: Int, maxActual: Int, minRange: Int, maxRange: Int, value: Int): Float {
        val value2 = (maxRange - minRange) * (value - minRange)
        return (value2 / (maxActual - minActual) + minRange).toFloat()
    }

    fun dpPixel(dp: Float): Float {
        // Scales by densityDpi / 160: at 320 dpi, 20 dp is 40 px.
        return dp * (this.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }


    /**
     * onProgressUpdate receives an RGB color during a drag; onProgressUpdateEnd receives progress
     * / 10 on up or cancel.
     */
    interface IColorSelectorHUE {
        fun onProgressUpdateEnd(value: Int)
        fun onProgressUpdate(value: Int)
    }
}
