/*
 * An image view that draws a vector lamp drawable sized to the view and writes a text label over
 * its centre. Setters change the fill of the drawable's paths named "color" and "background" and
 * then redraw. The background can also come from a temperature value that getRgb blends from a
 * table of sample colours. Text size and offsets scale with the view in resizeText, which runs on
 * every size change and text change.
 */
package ble.tools.view.base.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.DisplayMetrics
import androidx.appcompat.widget.AppCompatImageView
import ble.tools.R
import ble.tools.plugins.vector.VectorDrawableCompat
import ble.tools.view.base.control.ColorPicker.ColorTemperature
import kotlin.math.ceil
import kotlin.math.floor

class LampVectorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(
        context, attrs, defStyleAttr) {

    var paint: Paint = Paint()
    var mBackgroundColor=0
    var mLampColor=0
    var mText="99%"
    var mWidth=0f
    var mHeight=0f
    val fontPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val modes = Paint(Paint.ANTI_ALIAS_FLAG)

    private val vectorDrawable: VectorDrawableCompat


    init {
        // The !! throws during construction if the lamp drawable cannot be created.
        vectorDrawable = VectorDrawableCompat.create(context.resources, R.drawable.ic_lamp, null)!!
        fontPaint.setTextSize(convertDpToPixel(18f))
        fontPaint.style = Paint.Style.FILL
        val textWidth = fontPaint.measureText(mText)

        fontPaint.color = Color.BLACK
        vectorDrawable.setAllowCaching(false)

    }

    fun setText(text: String){
        mText=text
        resizeText()
        invalidate()
    }

    fun setLampColor(color: Int){

        mLampColor=color
        // The cast fails with an exception if the drawable has no path target with this name.
        val full=vectorDrawable.getTargetByName("color") as VectorDrawableCompat.VFullPath
        full.setFillColor(mLampColor)
        invalidate()
    }


    /**
     * temperature is the 0-100 value that getRgb expects, not a value in kelvin.
     */
    fun setRoundTemperature(temperature: Int){
        mBackgroundColor=getRgb(temperature)
        val full=vectorDrawable.getTargetByName("background") as VectorDrawableCompat.VFullPath
        full.setFillColor(mBackgroundColor)
        invalidate()
    }

    fun setRoundColor(color: Int){
        val full=vectorDrawable.getTargetByName("background") as VectorDrawableCompat.VFullPath
        full.setFillColor(color)
        invalidate()
    }

    val scale=0.18f
    var textWidth = 0f
    var correctX = 0f
    var correctY = 5f

    /**
     * Text height is 18% of the view width, so a 200 px wide view uses 36 px text. textWidth holds
     * half the measured width, which lets onDraw centre the text horizontally.
     */
    private fun resizeText(){
        fontPaint.setTextSize(mWidth*scale)
        // The baseline is pushed 8% of the height below the centre, so the glyphs sit around the
        // middle instead of above it.
        correctY=mHeight*0.08f
        correctX=mWidth*0.01f
        textWidth = fontPaint.measureText(mText) / 2
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        vectorDrawable.draw(canvas)
        modes.setColor(Color.BLACK)
        canvas.drawText(mText, mWidth / 2 - textWidth + correctX, mHeight / 2 +correctY, fontPaint);
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth=w.toFloat()
        mHeight=h.toFloat()

        resizeText()
        // Stretches the drawable to the full view; setClipBounds can later narrow it to a given
        // rectangle.
        vectorDrawable.setBounds(0, 0, w, h)
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
    }

    override fun setClipBounds(clipBounds: Rect) {
        vectorDrawable.setBounds(clipBounds)
        super.setClipBounds(clipBounds)
    }

    fun convertDpToPixel(dp: Float): Float {
        return dp * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT);
    }

    companion object {
        private var colors: ArrayList<ColorTemperature.fRGB> = arrayListOf(
            ColorTemperature.fRGB(255, 147, 41),
                ColorTemperature.fRGB(255, 197, 143),
                ColorTemperature.fRGB(255, 214, 170),
                ColorTemperature.fRGB(255, 241, 224),
                ColorTemperature.fRGB(255, 250, 244),
                ColorTemperature.fRGB(255, 255, 251),
                ColorTemperature.fRGB(255, 255, 255),
                ColorTemperature.fRGB(201, 226, 255),
                ColorTemperature.fRGB(64, 156, 255));

        // Interpolates between the two neighbouring colour-temperature samples for a 0-100 progress value
        fun getRgb(progress: Int): Int {
            // With 9 samples the offset is floor(11.1) = 11, so each segment covers 11 units.
            val offset = floor(100.0f / colors.size)
                    .toInt()
            // Scales progress into 0..89; progress 50 gives x = 44.
            val x = ((100.0f - offset) / 100.0f * progress)
                    .toInt()
            // Picks the upper sample of the segment; x = 44 gives ceil(3.96) = 4.
            var step = ceil(colors.size / 100.0f * x)
                    .toInt() //  1-8 більшу частину
            // The two clamps keep step between 1 and 8 for progress 0-100, so both step and step -
            // 1 are valid indices. Progress 100 gives ceil(8.01) = 9, which drops to 8.
            if (step == 0) {
                step = 1
            }
            if (step > colors.size - 1) {
                step -= 1
            }
            val stepY = offset * step
            // ix is the distance into the segment; for x = 44 and step 4 it is 11 - (44 - 44) =
            // 11, which gives exactly colors[4].
            val ix = offset - (stepY - x)
            var color = ColorTemperature.fRGB(0, 0, 0)
            val diffR = colors[step].r - colors[step - 1].r
            val diffG = colors[step].g - colors[step - 1].g
            val diffB = colors[step].b - colors[step - 1].b
            color.r = colors[step - 1].r + diffR / offset * ix
            color.g = colors[step - 1].g + diffG / offset * ix
            color.b = colors[step - 1].b + diffB / offset * ix
            return Color.rgb(color.r,color.g,color.b)
        }
    }

}
