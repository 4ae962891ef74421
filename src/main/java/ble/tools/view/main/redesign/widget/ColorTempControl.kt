/*
 * Draws a colour-temperature ring that is warm at the east, cold at the west and warm again on the
 * way back, with a pointer dot placed by progress, and turns drags on the ring into a 0..100
 * value. Internally progress covers the whole circle on a 0..1000 scale. onMovePointer sets it
 * from a touch angle, setPosition sets it from a 0..100 input, and onDraw maps it back to degrees.
 * Centre, radius and shader exist only after onSizeChanged, which onDraw checks through mWidth and
 * mHeight. Progress p and 1000-p sit mirrored across the east-west axis and report the same value
 * to the ILightControl listener.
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
import ble.tools.view.base.control.ColorPicker.ColorTemperature.fRGB

import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class ColorTempControl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): View(context, attrs, defStyleAttr) {
    /**
     * Receives live values from setPosition and dragging, and a final value when a touch ends or
     * is cancelled.
     */
    var events: ILightControl?=null
    interface ILightControl {
        fun onProgressUpdate(value: Int)
        fun onProgressUpdateEnd(value: Int)
    }
    var mWidth = 0
    var mHeight = 0
    var circlePaint= Paint(Paint.ANTI_ALIAS_FLAG)
    var radius=10f
    var lineWidth = 10f
    lateinit var paintPointer:Paint
    var centerY=10f
    var centerX=10f
    /**
     * The 2 dp stroke width only matters for the blue outline that onDraw puts around the pointer.
     */
    init {
        paintPointer = Paint(Paint.ANTI_ALIAS_FLAG)
        paintPointer.strokeWidth = dpPixel(2f)
        paintPointer.style = Paint.Style.FILL
        paintPointer.color = Color.WHITE
    }

    /**
     * Clamps the input to 0..100 and multiplies it by 5, so it only reaches the lower half of the
     * ring, from east through south to west. For example 40 becomes progress 200, drawn at 72
     * degrees, and listeners get 40 back.
     */
    fun setPosition(prog: Int) {
        val mProgress = max(0, min(prog, 100))
        progress = (mProgress * 10 * 0.5f).toInt()

        invalidate()
        events?.onProgressUpdate(mProgress)
    }
    /**
     * 0 is east and values grow clockwise on screen; 1000 is one full turn.
     */
    var progress =0
    /**
     * Placeholder until onSizeChanged loads the theme colour used for the pointer outline.
     */
    var colorBlue:Int=0x0000FF00

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mWidth = w
        mHeight = h
        radius = min(w, h) / 2f
        lineWidth = dpPixel(20f)

        // Keeps the whole stroke inside the view. For example, a 300 by 400 px view with a 60 px
        // stroke gets radius 150-30 = 120.
        radius -= lineWidth / 2f

        val argb = intArrayOf(
            0xFFFFFFFF.toInt(),
            0xFF409CFF.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFFF9329.toInt(),
            0xFFFFFFFF.toInt()
        )
        // The sweep runs from warm to cold and back so the ring closes seamlessly
        val nCOlorList = intArrayOf(
            Color.rgb(255, 147, 41),
            Color.rgb(255, 197, 143),
            Color.rgb(255, 214, 170),
            Color.rgb(255, 241, 224),
            Color.rgb(255, 250, 244),
            Color.rgb(255, 255, 251),
            Color.rgb(255, 255, 255),
            Color.rgb(201, 226, 255),
            Color.rgb(64, 156, 255),

            Color.rgb(64, 156, 255),
            Color.rgb(201, 226, 255),
            Color.rgb(255, 255, 255),
            Color.rgb(255, 255, 251),
            Color.rgb(255, 250, 244),
            Color.rgb(255, 241, 224),
            Color.rgb(255, 214, 170),
            Color.rgb(255, 197, 143),
            Color.rgb(255, 147, 41)


                )
        // With null positions the 18 colours are spread evenly clockwise from east. Because the
        // list reads the same backwards, angle θ and 360-θ get the same colour, which matches the
        // mirrored output value.
        val sweepGradient=SweepGradient(mWidth/2f,mHeight/2f, nCOlorList,null)
        circlePaint.shader=sweepGradient
        circlePaint.strokeWidth = lineWidth
        circlePaint.style = Paint.Style.STROKE
        centerY = (mHeight) / 2.0f
        centerX = (mWidth) / 2.0f
        colorBlue=ResourcesCompat.getColor(resources, R.color.th_ut_blue, null)
    }

    companion object {
        /**
         * Nine-step palette from warm to cold that getRgb interpolates over.
         */
        private var colors: ArrayList<fRGB> = arrayListOf(
            fRGB(255, 147, 41),
            fRGB(255, 197, 143),
            fRGB(255, 214, 170),
            fRGB(255, 241, 224),
            fRGB(255, 250, 244),
            fRGB(255, 255, 251),
            fRGB(255, 255, 255),
            fRGB(201, 226, 255),
            fRGB(64, 156, 255)
        )
        /**
         * Splits 0..100 into steps of offset = floor(100/9) = 11 and blends colors[idx-1] toward
         * colors[idx]. For example, progress 50 gives x 44 and idx 4. pos is then 11, a full step
         * from colors[3] toward colors[4]. Progress 0 gives idx 0, which is raised to 1 with pos
         * 0, so it returns colors[0].
         */
        fun getRgb(progress: Int): Int{
            var offset = floor(100f/ colors.size).toInt()
            var x = (((100f-offset)/100f ) * progress).toInt()

            var idx =ceil((colors.size/100f)*x).toInt()
            if(idx==0){
                idx=1
            }


            if(idx>colors.size-1){
                idx--
            }


            // pos is how far x lies past the start of step idx-1, that is x minus offset*(idx-1).
            var multer=offset * idx
            var pos = offset -(multer-x)

            var out=fRGB(0,0,0)
            val roff=colors[idx].r-colors[idx-1].r
            val goff=colors[idx].g-colors[idx-1].g
            val boff=colors[idx].b-colors[idx-1].b

            out.r=colors[idx-1].r+(((roff/offset)*pos))
            out.g=colors[idx-1].g+(((goff/offset)*pos))
            out.b=colors[idx-1].b+(((boff/offset)*pos))


            return Color.rgb(out.r, out.g, out.b)
        }

    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.apply {
            if (mWidth == 0 || mHeight == 0) {
                return
            }
            drawCircle(centerX, centerY, radius, circlePaint)
            // Clamping guards values set directly through the public progress field.
            progress = max(0, min(progress, 1000))
            // Integer maths before the float conversion truncates the result to whole degrees. For
            // example, progress 249 gives 89.
            val p = scaleIntoRange(0, 1000, 0, 360, progress)
            val iX = centerX + radius * cos(p * Math.PI / 180)
            val iY = centerY + radius * sin(p * Math.PI / 180)
            paintPointer.style=Paint.Style.FILL
            paintPointer.color=Color.WHITE
            // A white disc the width of the ring, followed by a 2 dp outline in colorBlue.
            drawCircle(iX.toFloat(), iY.toFloat(), lineWidth/2, paintPointer)
            paintPointer.style=Paint.Style.STROKE
            paintPointer.color=colorBlue
            drawCircle(iX.toFloat(), iY.toFloat(), lineWidth/2, paintPointer)
        }
    }
    var isButtonDown=false
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when(ev.actionMasked){
            MotionEvent.ACTION_DOWN->{
                // Only a press on the band from radius-2*lineWidth out to the outer edge starts a
                // drag. The parent is then told not to intercept, so scrolling containers do not
                // steal the gesture.
                if(isInside(ev.x.toInt(), ev.y.toInt(),radius+(lineWidth/2))){
                    // Touches in the inner area pass through to the children
                    if(isInside(ev.x.toInt(), ev.y.toInt(),radius-(lineWidth*2))){
                        return super.dispatchTouchEvent(ev)
                    }
                    isButtonDown=true
                    parent.requestDisallowInterceptTouchEvent(true)
                    onMovePointer(ev.x.toInt(),ev.y.toInt())
                }else{
                    return super.dispatchTouchEvent(ev)
                }

            }
            MotionEvent.ACTION_MOVE->{
                if(isButtonDown){
                    val ptXi=ev.x.toInt()
                    val ptYi=ev.y.toInt()
                    // While dragging, the pointer stops following only when the touch goes deeper
                    // than radius-4*lineWidth, which leaves a wider margin than the press test.
                    if( isInside(ptXi,ptYi,radius-(lineWidth*4))){
                        return super.dispatchTouchEvent(ev)
                    }
                    onMovePointer(ptXi,ptYi)
                }
            }
            MotionEvent.ACTION_UP->{
                isButtonDown=false
                // Reports the same mirrored 0..100 value as onMovePointer, so 750 gives 50.
                events?.onProgressUpdateEnd(Math.round(Math.round(min(progress, 1000-progress)*2f)*0.1f))
            }
            MotionEvent.ACTION_CANCEL->{
                isButtonDown=false
                events?.onProgressUpdateEnd(Math.round(Math.round(min(progress, 1000-progress)*2f)*0.1f))
            }
        }
        // Every event not handed to super counts as consumed.
        return true
    }
    private fun onMovePointer (ptXi:Int,ptYi:Int){
        val angle = pointToAngle(ptXi,ptYi)
        println("angle:$angle")
        // Maps 0..359 degrees to 0..997. For example, 90 degrees gives 249, and the mirrored
        // output is round(round(498)*0.1) = 50.
        progress = (angle * 2.7777777f).toInt()
        println("angle:$angle  progress:$progress")
        invalidate()
        var outProgress= progress
        if(outProgress>500){
            outProgress=1000-outProgress
        }
        outProgress = Math.round(Math.round(outProgress*2f)*0.1f)
        events?.onProgressUpdate(outProgress)
    }

    private fun isInside(x: Int, y: Int, radius: Float): Boolean {
        val distX = (x - centerX)
        val distY = (y - centerY)
        // Squared distances are compared as truncated Ints, and a point exactly on the radius
        // counts as inside.
        val dist = (distX * distX + distY * distY).toInt()
        val radiusSquared = (radius * radius).toInt()
        if (dist == radiusSquared) {
            return true
        } else if (dist < radiusSquared) {
            return true
        }
        return false
    }

    //0 is east 90 south 180 west 270 north (screen coordinates)
    private fun pointToAngle(x: Int, y: Int): Int {
        var degrees = -1

        if (x >= centerX && y < centerY) {
            degrees = Math.toDegrees(atan(((x - centerX) / (centerY - y)).toDouble())).toInt() + 270
        } else if (x > centerX && y >= centerY) {
            degrees = Math.toDegrees(atan(((y - centerY) / (x - centerX)).toDouble())).toInt()
        } else if (x <= centerX && y > centerY) {
            degrees = Math.toDegrees(atan(((centerX - x) / (y - centerY)).toDouble())).toInt() + 90
        } else if (x < centerX && y <= centerY) {
            degrees = Math.toDegrees(atan(((centerY - y) / (centerX - x)).toDouble())).toInt() + 180
        }
        // The exact centre matches none of the four quadrant tests, so it throws. A point straight
        // north, for example, takes the first branch and gives atan(0)+270 = 270.
        if (degrees == -1)
            throw  IllegalArgumentException()
        return degrees
    }

    fun scaleIntoRange(minActual : Int, maxActual : Int,minRange : Int,maxRange : Int, value : Int) : Float{
        // Maps value from one integer range into another and returns it as a Float.
        return (((value-minActual)*(maxRange-minRange))/(maxActual-minActual))+minRange.toFloat()
    }

    fun dpPixel(dp: Float): Float {
        // Scales by densityDpi/160. For example, 480 dpi turns 20 dp into 60 px.
        return resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * dp
    }


}
