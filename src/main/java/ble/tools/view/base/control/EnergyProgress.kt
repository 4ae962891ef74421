/*
 * A horizontal percentage slider drawn entirely on the canvas: a ruler with 17 minor and 5
 * labelled major ticks, plus a filled triangle marker and a percentage label at the current
 * position. Touch input goes through changeProgress, which turns x into scPosition in pixels and
 * position as 0-100. An UP or CANCEL event then reports position to the events listener through
 * onDragComplete. setProgress and changeProgress both depend on mWidth, which onSizeChanged sets,
 * so they need to run after layout.
 */
package ble.tools.view.base.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View

class EnergyProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context,attrs,defStyleAttr) {
    private var colorView: View? = null
    private  var borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius_size: Float = 8f
    private var maskRect = RectF()
    private var borderRect = RectF()
    private val border_width = 2.0f
    private val blackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var paint: Paint
    var mWidth=0f
    var mHeight=0f
    /**
     * paddingTopBottom is both the ruler's top offset and the triangle's side length, which puts
     * the ruler just below the marker.
     */
    val paddingTopBottom=dpPixel(14f)
    val marginStartEnd=dpPixel(7f)
    val tLineHeight=dpPixel(5f)
    val BLineHeight=dpPixel(8f)
    /**
     * Marker offset in pixels from the start of the track, not from the view's left edge; onDraw
     * adds marginStartEnd back.
     */
    var scPosition=20f
    var position=0

    fun makeTriangle(x: Float, y: Float, width: Float, height: Float): Path {
        val path = Path()
        path.moveTo(x, y)
        path.lineTo(x + width, y)
        path.lineTo(x + width / 2, y + height)
        path.lineTo(x, y)
        path.close()
        return path
    }

    fun setProgress(progress: Int) {
        position=progress
        // Maps 0-100 onto the track width; for example, a 1000 px view with a 14 px margin has a
        // 972 px track, so progress 50 gives 486.
        scPosition=((mWidth-marginStartEnd*2)/100*progress.toFloat())
        invalidate()
    }
        fun changeProgress(x: Float) {
            // x is in view coordinates; the track starts one margin in.
            var xx = x - marginStartEnd
            if (xx < 0) {
                xx = 0f;
            } else if (xx > mWidth - marginStartEnd*2) {
                xx = mWidth-marginStartEnd*2
            }

            scPosition = xx

            // Percentage of the usable track width
            val p = (100.0f / (mWidth-marginStartEnd*2) * xx).toInt()
            this.position = p;

            if (events != null) {
                if (lastPosition != position) {
                    lastPosition = position;
                }
            }

        }

        /**
         * Only this method notifies the listener, so moves during a drag redraw the view without
         * reporting each step.
         */
        fun onDragComplete() {
            this.events?.onProgressChange(
                this.position
            );
        }


    var lastPosition = -1

    /**
     * Scales by densityDpi/160; at 480 dpi, 14 dp becomes 42 px.
     */
    fun dpPixel(dp: Float): Float{
       return dp * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT);
    }
    val textSize=dpPixel(12f)
     val wSteps: ArrayList<String> = arrayListOf("0","25","50","75","100%")

    val wWidthText = arrayListOf(10f,10f,10f,10f,10f)

    var events: IEnergyProgress? = null
    init {
        paint = Paint()
        paint.setStrokeWidth(1f)
        paint.setColor(Color.parseColor("#2D7CDF"))
        paint.setStyle(Paint.Style.FILL_AND_STROKE)
        paint.setAntiAlias(true)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = Color.BLACK
        borderPaint.strokeWidth = border_width

        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

        blackPaint.color = Color.BLACK
        blackPaint.style = Paint.Style.FILL

        textPaint.color = Color.BLACK
        textPaint.textSize=textSize
    }
    override fun onDraw(canvas: Canvas) {
        // steep spaces the 17 minor ticks at sixteenths of the track, and steep2 spaces the 5
        // major ticks at quarters.
        val steep=(mWidth-marginStartEnd-marginStartEnd)/16
        val steep2=(mWidth-marginStartEnd-marginStartEnd)/4
        for (i in 0..16 step 1){
            canvas.drawLine(marginStartEnd+i*steep,paddingTopBottom,marginStartEnd+i*steep,paddingTopBottom+tLineHeight,blackPaint)
        }
        canvas.drawLine(marginStartEnd,paddingTopBottom+tLineHeight,mWidth-marginStartEnd,paddingTopBottom+tLineHeight,borderPaint)
        for (i in 0..4 step 1){
            canvas.drawLine(marginStartEnd+i*steep2,paddingTopBottom+tLineHeight,marginStartEnd+i*steep2,paddingTopBottom+tLineHeight+BLineHeight,blackPaint)
        }


        // The triangle starts at the top edge and points down, centred on the marker because it is
        // shifted left by half its width.
        canvas.drawPath(makeTriangle(marginStartEnd+scPosition - paddingTopBottom/2,0f, paddingTopBottom, paddingTopBottom), paint);
        // Near the right end the label is drawn left of the marker so it stays inside the view; at
        // 90% it ends at the triangle's left corner.
        if(position > 85) {
            val posSize = textPaint.measureText("$position%")
            canvas.drawText("$position%", marginStartEnd+scPosition - paddingTopBottom / 2-posSize, textSize, textPaint)
        }
        else{
            canvas.drawText("$position%", marginStartEnd+scPosition + paddingTopBottom / 2, textSize, textPaint)
        }
        for (i in 0..4 step 1){
            // The first label is centred on the start tick and the last is right-aligned to the
            // end tick, so neither is clipped by the view edge; the middle labels are centred on
            // their ticks.
            if(i == 0){
                canvas.drawText("${wSteps[i]}%", marginStartEnd-wWidthText[i]/2, paddingTopBottom+tLineHeight+BLineHeight+textSize, textPaint)
            }
            else
            if(i == 4){
                canvas.drawText(wSteps[i], marginStartEnd + i * steep2-wWidthText[i], paddingTopBottom + tLineHeight + BLineHeight + textSize, textPaint)
            } else canvas.drawText("${wSteps[i]}%", marginStartEnd + i * steep2-wWidthText[i]/2, paddingTopBottom + tLineHeight + BLineHeight + textSize, textPaint)

        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth=w.toFloat()
        mHeight=h.toFloat()
        for(i in 0..wSteps.size-1 step 1){
            // Label widths are measured here once, and onDraw uses them to align the step labels.
            wWidthText[i]=textPaint.measureText(wSteps[i])
        }
        super.onSizeChanged(w, h, oldw, oldh)
    }

    interface IEnergyProgress {
        fun onProgressChange(position: Int)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_UP -> {
                changeProgress(event.x);
                onDragComplete();
            }
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                // Pass the touch position to the progress handler
                changeProgress(x)
                // Also redraw
                invalidate()
            }
            MotionEvent.ACTION_POINTER_UP-> {
                val x = event.x
                val y = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val x = event.x
                changeProgress(x)
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                // Finished dragging
                onDragComplete()
            }
        }
        // Returning true claims the gesture, so the view keeps getting the MOVE and UP events that
        // follow DOWN.
        return true
    }


}
