/*
 * Draws a horizontal color temperature bar with a downward triangle marker, and reports touches on
 * it as a whole number from 0 to 100. onSizeChanged rebuilds the nine-stop gradient and the
 * outline rectangle from the new size. onDraw paints the bar and the marker at scPosition, and
 * dispatchDraw strokes the outline over them. onTouchEvent moves scPosition under the finger and
 * sends that position, as a percentage of the width, to the HueEvent listener set through
 * changeEvents. getRgb separately turns a step value into an RGB color by linear blending over the
 * first three entries of colors.
 */
package ble.tools.view.base.control.ColorPicker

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

class ColorTemperature  @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    /**
     * Height of the strip above the bar reserved for the marker; it is also the marker's width and
     * height.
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
     * Marker x in pixels, clamped to 0..mWidth by the touch handling.
     */
    var scPosition = 0f
    var sh_2: Shader? = null

    private var colorView: View? = null
    /**
     * The flat top edge runs from x to x + width at y, and the tip sits at the middle, height
     * lower, so the triangle points down.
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
        // Scales a 0..100 progress onto the width, the inverse of the touch mapping; mWidth 400
        // and progress 50 give x 200.
        scPosition=(mWidth/ 100f)*progress
        invalidate()
    }


    fun changeEvents(eve: HueEvent) {
        events = eve
    }


    override fun onDraw(canvas: Canvas) {
        if (sh_2 != null) {
            canvas.drawRoundRect(0f, paddingTopBottom, width.toFloat(), height.toFloat(), radius_size, radius_size, lr_2)
            // Subtracting half the marker width centres the tip on scPosition.
            canvas.drawPath(makeTriangle(scPosition-(paddingTopBottom/2),0f,paddingTopBottom,paddingTopBottom),paint);
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // A View runs onDraw before dispatchDraw, so this outline is stroked on top of the bar.
        canvas.drawRoundRect(borderRect, radius_size, radius_size, borderPaint)
    }

    fun setColorView(view:View){
        this.colorView=view;
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth = w.toFloat()
        mHeight = h.toFloat()
        // The gradient depends on mWidth, so it is rebuilt only after mWidth holds the new width.
        sh_2 = createShader_sh_2()
        this.lr_2.shader=sh_2
        maskRect.set(0f, 0f, w.toFloat(), h.toFloat())
        // The outline is inset by its stroke width on each side and starts below the marker strip,
        // matching the bar drawn in onDraw.
        if (w > 0) {
            borderRect.set(
                border_width,
                paddingTopBottom + border_width,
                w - border_width,
                h - border_width
            )
        }
        super.onSizeChanged(w, h, oldw, oldh)
        if (maskBitmap != null) {
            // Releases the old mask's pixels before a new one replaces it.
            if (!maskBitmap!!.isRecycled) maskBitmap!!.recycle()
        }
        // Stays null while the measured size is zero, since makeBitmapMask then returns null.
        maskBitmap = makeBitmapMask()?.extractAlpha()
    }




    interface HueEvent {
        /**
         * Receives the marker position as an integer percentage of the width, not a color.
         */
        fun onChangeColor(colorTemp:Int)
    }
    data class fRGB(var r:Int,var g:Int,var b:Int)
    /**
     * Holds the same nine values, in the same order, as the gradient stops in createShader_sh_2;
     * getRgb reads only the first three.
     */
    var colors = arrayListOf(fRGB(255, 147, 41),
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
     * For x from 0 to 11 it blends colors[0] into colors[1], and for 11 to 22 it blends colors[1]
     * into colors[2]; x 11 takes the first branch. Each channel difference is divided by 11 in
     * integer arithmetic before it is multiplied, so for x 11 green becomes 147 + (50 / 11) * 11 =
     * 147 + 44 = 191, and blue becomes 41 + 9 * 11 = 140. Any x outside 0..22 leaves every channel
     * at 0 and returns opaque black.
     */
    fun getRgb(x:Int):Int{
        var off1=0
        var off2=0
        var off3=0
        val out = fRGB(0,0,0)
        if(0 <= x && 11 >= x){
            off1=colors[1].r-colors[0].r
            off2=colors[1].g-colors[0].g
            off3=colors[1].b-colors[0].b
            out.r=colors[0].r+((off1/11)*(x))
            out.g=colors[0].g+((off2/11)*(x))
            out.b=colors[0].b+((off3/11)*(x))
        }else if(11 <= x && 22 >= x){
            off1=colors[2].r-colors[1].r
            off2=colors[2].g-colors[1].g
            off3=colors[2].b-colors[1].b
            out.r=colors[1].r+((off1/11)*(x-11))
            out.g=colors[1].g+((off2/11)*(x-11))
            out.b=colors[1].b+((off3/11)*(x-11))
        }
        return Color.rgb(out.r,out.g,out.b)
    }

    var events: HueEvent? = null

    private fun createShader_sh_2(): Shader? {
        val pos: FloatArray? = null
        // With null positions the nine stops are spread evenly, so each neighbouring pair covers
        // one eighth of the width; REPEAT tiles the gradient past mWidth.
        val colors = intArrayOf(
            Color.rgb(255, 147, 41),
            Color.rgb(255, 197, 143),
            Color.rgb(255, 214, 170),
            Color.rgb(255, 241, 224),
            Color.rgb(255, 250, 244),
            Color.rgb(255, 255, 251),
            Color.rgb(255, 255, 255),
            Color.rgb(201, 226, 255),
            Color.rgb(64, 156, 255)
        )
        return LinearGradient(
            0f, 0f,
            mWidth, 0f,
            colors, pos, Shader.TileMode.REPEAT
        )
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Masking drops the pointer index, so multi-touch actions match their base constants.
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN ->{
                var c_X = event.x
                val c_Y = event.y
                // Clamping keeps the reported value within 0..100 when the finger leaves either
                // end.
                if (c_X < 0) c_X = 0F
                if (c_X > mWidth) c_X = mWidth

                // Percentage of the width under the finger; with mWidth 400 and x 130 it is 32.5,
                // which is sent as 32 because toInt truncates.
                val percent: Float = (100f / mWidth) * c_X
                scPosition=c_X
                events?.onChangeColor(percent.toInt());
                invalidate()
            }
            MotionEvent.ACTION_MOVE ->{
                var c_X = event.x
                val c_Y = event.y
                if (c_X < 0) c_X = 0F
                if (c_X > mWidth) c_X = mWidth

                val percent: Float = (100f / mWidth) * c_X
                scPosition=c_X

                events?.onChangeColor(percent.toInt());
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
        // Returning true claims the gesture, so MOVE events keep arriving after DOWN.
        return true
    }



    /**
     * Fills a rounded rectangle over maskRect, with every corner radius set to radius_size, into
     * an alpha-only bitmap the size of the measured view.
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
        paint = Paint()
        paint.strokeWidth=1f
        paint.color = Color.parseColor("#2D7CDF")
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.isAntiAlias = true

        lr_2= Paint(Paint.ANTI_ALIAS_FLAG)


        // The outline paint strokes a black line border_width wide; dispatchDraw uses it for
        // borderRect.
        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = Color.BLACK
        borderPaint.strokeWidth = border_width
        setLayerType(LAYER_TYPE_HARDWARE, null)
        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        blackPaint.color = Color.BLACK
        blackPaint.style = Paint.Style.FILL
    }
}
