/*
 * Draws a 270° ring dial with tick marks, percent labels, a track arc and a round pointer for a
 * progress value, and lets the user drag the pointer around the ring. onSizeChanged stores the
 * center and sets dp-based widths and paint styles, and onDraw builds on those values. onDraw also
 * refreshes radius, which the touch hit tests in dispatchTouchEvent read. A drag turns each touch
 * point into a screen angle (pointToAngle), then a dial angle, then progress (onMovePointer).
 * Listeners receive the value as a percent on every change and when the gesture ends.
 */
package ble.tools.view.main.redesign.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View

import androidx.core.content.res.ResourcesCompat

import ble.tools.R

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin

class LightControl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {


    /**
     * Receives percent values (0..100) from setPosition and drags, plus a final value on ACTION_UP
     * or ACTION_CANCEL.
     */
    var events: ILightControl? = null
    var mWidth = 0
    var mHeight = 0
    /**
     * Held in tenths of a percent, so listeners get progress / 10; onDraw and setPosition clamp it
     * to 0..1000.
     */
    var progress = 0 // 0..1000
    /**
     * Set only when ACTION_DOWN lands on the ring band; ACTION_MOVE does nothing until then.
     */
    var isButtonDown = false

    init {
        initView(context, attrs)
    }

    var centerY = 10f
    var centerX = 10f

    // 线宽
    var strokeWidth = 1f
    var PI2 = PI * 2

    // 外圆
    var artPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var paintLine = Paint(Paint.ANTI_ALIAS_FLAG)
    var paintLineBold = Paint(Paint.ANTI_ALIAS_FLAG)
    var paintPointer = Paint(Paint.ANTI_ALIAS_FLAG)
    var paintText = Paint(Paint.ANTI_ALIAS_FLAG)


    /**
     * Replaced by the resource color in initView and onSizeChanged; used for the pointer outline.
     */
    var colorBlue = 65280

    var lineWidth = 10f
    /**
     * Inset taken off both ends of the minor ticks, so they are 2 * cap shorter than the bold
     * ones.
     */
    var cap = 10f

    /**
     * Recomputed in every onDraw and read by the touch hit tests, so touch handling uses the size
     * from the last draw.
     */
    var radius = 10f
    /**
     * Canvas angles start at the right and grow clockwise because y points down, so 135 + 180 =
     * 315° puts 0% at the upper right and 100% at 225°, the upper left, leaving the gap at the
     * top.
     */
    val startAngle = 135

    fun initView(ctx: Context, attrs: AttributeSet?) {
        colorBlue = ResourcesCompat.getColor(resources, R.color.th_ut_blue, null)

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth = w
        mHeight = h
        colorBlue = ResourcesCompat.getColor(resources, R.color.th_ut_blue, null)
        centerY = mHeight / 2f
        centerX = mWidth / 2f
        strokeWidth = Math.min(mWidth, mHeight) / 4f * 0.3f

        strokeWidth = 1f
        paintLine.strokeWidth = strokeWidth
        // Bold quarter ticks are 2 px wider than the minor ticks.
        paintLineBold.strokeWidth = strokeWidth + 2f


        paintPointer.strokeWidth = dpPixel(2f)

        // 圆点
        paintPointer.style = Paint.Style.FILL;
        paintPointer.color = Color.WHITE;

        artPaint.style = Paint.Style.STROKE;

        paintText.textSize = dpPixel(12f)

        lineWidth = dpPixel(20f)
        // With lineWidth at 20 dp, cap is 5 dp.
        cap = lineWidth / 4

        super.onSizeChanged(w, h, oldw, oldh)
    }

    fun scaleIntoRange(
        minActual: Int,
        maxActual: Int,
        minRange: Int,
        maxRange: Int,
        value: Float
    ): Float {
        // Linear map from one range to another, e.g. value 500 in 0..1000 onto 0..270 gives 135.
        return (((((maxRange - minRange) * (value - minActual)) / (maxActual - minActual)) + minRange))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var reserve = dpPixel(25f)
        radius = Math.min(mWidth, mHeight) / 2f - reserve
        var cc = PointF(centerX, centerY)

        var outerR = radius
        var innerR = radius - lineWidth
        var dcel = 12.5f

        val max = 1000 + dcel
        var i = 0f
        // i steps by 12.5 from 0 up to and including 1000, giving 81 ticks, one for every 1.25%.
        while (i < max) {

            var angle_d = startAngle + (scaleIntoRange(
                0,
                1000,
                0,
                270,
                i
            ) + 180f)


            val angle = angle_d * PI / 180f
            var innerX = centerX + (innerR + cap) * cos(angle)
            var innerY = centerY + (innerR + cap) * sin(angle)
            var outerX = centerX + (outerR - cap) * cos(angle)
            var outerY = centerY + (outerR - cap) * sin(angle)


            // A value of i that is a multiple of 12.5 only truncates to a multiple of 250 when it
            // equals one exactly, so bold ticks and labels fall at 0, 250, 500, 750 and 1000.
            if (i.toInt() % 250 == 0) {
                val boldOuterR = radius
                val boldInnerR = boldOuterR - lineWidth
                innerX = centerX + boldOuterR * cos(angle)
                innerY = centerY + boldOuterR * sin(angle)
                outerX = centerX + boldInnerR * cos(angle)
                outerY = centerY + boldInnerR * sin(angle)
                canvas.drawLine(
                    innerX.toFloat(),
                    innerY.toFloat(),
                    outerX.toFloat(),
                    outerY.toFloat(),
                    paintLineBold
                )


                val textR = outerR + 10f
                outerX = centerX + textR * cos(angle)
                outerY = centerY + textR * sin(angle)

                // tx is half the label width; the cases below nudge each label off the ring by its
                // position: 25% sits on the right, 50% at the bottom, 75% on the left and 100% at
                // the upper left.
                var tx = (paintText.measureText((i / 10).toInt().toString()) / 2)
                var yy = 0.0
                when ((i / 10).toInt()) {
                    25 -> {
                        yy = dpPixel(5f).toDouble()
                    }
                    50 -> {
                        yy = dpPixel(9f).toDouble()
                        outerX -= (1 * tx)
                    }
                    75 -> {
                        yy = dpPixel(8f).toDouble()
                        outerX -= (3 * tx)
                    }
                    100 -> {
                        outerX -= (2 * tx)
                    }
                }
                outerY += yy

                canvas.drawText(
                    (i / 10).toInt().toString() + "%",
                    outerX.toFloat(),
                    outerY.toFloat(),
                    paintText
                )

            } else {
                canvas.drawLine(
                    innerX.toFloat(),
                    innerY.toFloat(),
                    outerX.toFloat(),
                    outerY.toFloat(),
                    paintLine
                )
            }

            i += dcel
        }



        // Puts the arc on the middle of the tick band, covering the same 315° to 585° span as the
        // ticks.
        var r = outerR - (lineWidth / 2)
        val oval = RectF()
        oval.set(
            cc.x - r,
            cc.y - r,
            cc.x + r, cc.y + r
        ) //固定圆弧的大小，也就是显示的弧线的大小，坐标
        val p = Path()
        p.addArc(oval, 270f + 45f, 270f)
        canvas.drawPath(p, artPaint)

        progress = (Math.max(
            0,
            Math.min(progress, 1000)
        ))
        // For example, progress 500 maps to 135 + 315 = 450°, straight down.
        val rotate = scaleIntoRange(0, 1000, 0, 270, progress.toFloat()) + startAngle + 180
        val svgPosR = radius - lineWidth / 2

        val sweepRadians = Math.PI / 180f * rotate
        var pointerX = centerX + (svgPosR * cos(sweepRadians)).toFloat()
        var pointerY = centerY + (svgPosR * sin(sweepRadians)).toFloat()


        // The pointer is drawn twice: a white filled disc, then a blue outline of the same radius.
        paintPointer.style = Paint.Style.FILL;
        paintPointer.color = Color.WHITE;
        canvas.drawCircle(
            pointerX,
            pointerY,
            lineWidth / 2,
            paintPointer
        )

        paintPointer.style = Paint.Style.STROKE;
        paintPointer.color = colorBlue
        canvas.drawCircle(
            pointerX,
            pointerY,
            lineWidth / 2,
            paintPointer
        )
    }


    fun setPosition(prog: Int) {
        // Takes a percent, clamps it to 0..100 and stores it ×10, so 42 becomes 420.
        var prog = Math.max(0, Math.min(prog, 100))
        progress = prog * 10
        this.invalidate()
        events?.onProgressUpdate(prog)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // 触摸在指针附近
                val x = event.x.toInt()
                val y = event.y.toInt()
                // A drag starts only in the band between radius - lineWidth and radius + lineWidth
                // / 2 from the center; touches elsewhere go to the default handling.
                val isSwitchMode = isInside(x, y, this.radius + (lineWidth / 2))
                if (!isSwitchMode) {
                    return super.dispatchTouchEvent(event)
                }
                if (isInside(x, y, this.radius - this.lineWidth)) {
                    return super.dispatchTouchEvent(event)
                }
                isButtonDown = true
                // Keeps a scrolling parent from taking over the gesture while the pointer is
                // dragged.
                parent.requestDisallowInterceptTouchEvent(true)
                onMovePointer(event.x.toInt(), event.y.toInt())
            }
            MotionEvent.ACTION_MOVE -> {
                if (isButtonDown) {
                    val x = event.x.toInt()
                    val y = event.y.toInt()
                    // Moves that come near the center are skipped, since a small finger motion
                    // there swings the angle widely.
                    if (isInside(x, y, (this.radius - this.lineWidth * 4))) {
                        return super.dispatchTouchEvent(event)
                    }
                    onMovePointer(x, y)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                isButtonDown = false
                events?.onProgressUpdateEnd(progress / 10)
            }
            MotionEvent.ACTION_UP -> {
                isButtonDown = false
                events?.onProgressUpdateEnd(progress / 10)
            }
        }
        // Every event that reaches this point is consumed.
        return true
    }


    private fun onMovePointer(x: Int, y: Int) {
        // 计算当前气泡处于的角度区域
        var angle = pointToAngle(x, y)
        println("angle:"+angle)
        // Shifts the screen angle so the dial start reads 0. Kotlin's % keeps the sign, so down
        // (90°) gives -45 + 180 = 135, which is progress 500. Results above 320 are read as 0, so
        // the top gap splits at about 275°: touches left of it end at 1000 and touches right of it
        // at 0.
        angle = (((angle - startAngle) % 360) + 180) % 360
        if (angle > 320) {
            angle = 0
        }
        progress = Math.min((angle * (1000 / 270f)).toInt(), 1000)
        println("angle:$angle  progress:$progress")
        invalidate()
        events?.onProgressUpdate(progress / 10)
    }


    private fun roundToNearest15(angleX2: Int): Int {
        val step = 15
        // Rounds to the nearest multiple of 15: 22 gives 30 and 21 gives 15.
        return (angleX2 + 8) / step * step
    }


    /**
     * Returns a canvas angle in 0..359, with 0 pointing right and values growing clockwise. Each
     * quadrant takes its arctangent from the side that makes the angle start at that quadrant's
     * base. A point exactly on the center matches no quadrant and throws.
     */
    private fun pointToAngle(x: Int, y: Int): Int {
        if (x >= centerX && y < centerY) {
            // 右上角
            val opp = (x - centerX).toFloat()
            val adj = (centerY - y).toFloat()
            val angle = Math.toDegrees(atan((opp / adj).toDouble()))
            return angle.toInt() + 270
        }
        if (x > centerX && y >= centerY) {
            // 右下角
            val opp = (y - centerY).toFloat()
            val adj = (x - centerX).toFloat()
            val angle = Math.toDegrees(atan((opp / adj).toDouble()))
            return angle.toInt()
        }
        if (x <= centerX && y > centerY) {
            // 左下角
            val opp = (centerX - x).toFloat()
            val adj = (y - centerY).toFloat()
            val angle = Math.toDegrees(atan((opp / adj).toDouble()))
            return angle.toInt() + 90
        }
        if (x < centerX && y <= centerY) {
            // 左上角
            val opp = (centerY - y).toFloat()
            val adj = (centerX - x).toFloat()
            val angle = Math.toDegrees(atan((opp / adj).toDouble()))
            return angle.toInt() + 180
        }
        throw IllegalArgumentException()
    }


    private fun isInside(x: Int, y: Int, radius: Float): Boolean {
        // Squared distances are compared as truncated ints, so no square root is needed; a point
        // exactly on the circle counts as inside.
        var distance = ((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY)).toInt()
        val radiusSquared = (radius * radius).toInt()
        return distance == radiusSquared || distance < radiusSquared
    }

    fun dpPixel(dp: Float): Float {
        val displayMetrics: DisplayMetrics = resources.displayMetrics
        // densityDpi / 160 times dp, e.g. 480 dpi turns 20 dp into 60 px.
        return displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * dp
    }

    /**
     * onProgressUpdate fires on each change and onProgressUpdateEnd when the touch ends; both pass
     * a percent.
     */
    interface ILightControl {
        fun onProgressUpdate(value: Int)
        fun onProgressUpdateEnd(value: Int)
    }


}
