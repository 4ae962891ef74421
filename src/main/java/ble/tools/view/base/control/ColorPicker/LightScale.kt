/*
 * Draws a vertical white-to-black gradient inside a rounded rectangle that fills the view, and
 * records where it is touched horizontally. onSizeChanged does all the setup: it stores the size,
 * builds the shader that onDraw paints with, sets the mask and border rectangles and replaces the
 * alpha mask bitmap. Until onSizeChanged has run, nothing is drawn. Touch down and move events
 * clamp x into the view's width, store it in scPosition and request a redraw.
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

class LightScale constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : View(context, attrs, defStyleAttr) {

    /**
     * Last touch x in pixels; after a down or move event it always lies within 0..mWidth.
     */
    var scPosition = 0F;

    var mWidth = 0F;
    var mHeight = 0F;

    val paddingTopBottom = 20f;

    private var borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var maskRect = RectF(0F, 0F, 0F, 0F)
    private var borderRect = RectF(0F, 0F, 0F, 0F)
    private val blackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius_size = 8.0F
    private val border_width = 1F


    var sh_2: Shader? = null
    var paint = Paint()
    var lr_2 = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context) : this(context, null)
    constructor(context: Context, set: AttributeSet?) : this(context, set, 0);

    init {
        paint.strokeWidth = 1f
        paint.color = Color.parseColor("#2D7CDF")
        paint.style = Paint.Style.FILL_AND_STROKE;
        paint.isAntiAlias = true


        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = Color.BLACK
        borderPaint.strokeWidth = border_width


        // The whole view is drawn in software; maskPaint's DST_IN mode keeps destination pixels
        // only where the source it draws has alpha.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        blackPaint.color = Color.BLACK
        blackPaint.style = Paint.Style.FILL


    }

    /**
     * Builds a triangle pointing down: its top edge runs from (x, y) to (x + w, y) and its tip
     * sits at (x + w/2, y + h), so x = 10, y = 0, w = 20, h = 10 puts the tip at (20, 10).
     */
    public fun makeTriangle(x: Float, y: Float, w: Float, h: Float): Path {
        // запекаем треугольник

        val trianglePath = Path()

        trianglePath.moveTo(x, y)

        trianglePath.lineTo(x + w, y);
        trianglePath.lineTo(x + (w / 2F), y + h);
        trianglePath.lineTo(x, y);
        trianglePath.close()

        return trianglePath;
    }

    override fun onDraw(canvas: Canvas) {
        // The shader only exists after the first onSizeChanged, so a draw before layout paints
        // nothing.
        if (sh_2 != null) {
            canvas.drawRoundRect(0f, 0f, this.width.toFloat(), this.height.toFloat(), radius_size, radius_size, lr_2);
        }
    }


    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

    }


    private var colorView: View? = null;
    fun setColorView(cl: View) {
        colorView = cl;
    }


    private var maskBitmap: Bitmap? = null;

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth = w.toFloat();
        mHeight = h.toFloat();

        // The gradient's end point depends on mHeight, so the shader is rebuilt on every size
        // change, after mHeight is updated.
        sh_2 = createShader_sh_2()
        lr_2.shader = sh_2

        maskRect.set(0F, 0F, w.toFloat(), h.toFloat())
        val shift = border_width
        if (w > 0)
            // Only the top edge is pushed down by paddingTopBottom; the other edges are inset just
            // by border_width.
            borderRect.set(shift, paddingTopBottom + border_width, w.toFloat() - shift, h.toFloat() - shift)

        super.onSizeChanged(w, h, oldw, oldh)

        // The old mask is recycled before it is replaced, so its pixel memory is freed at once.
        if (maskBitmap != null) {
            if (!maskBitmap!!.isRecycled)
                maskBitmap!!.recycle()
        }
        maskBitmap = makeBitmapMask()?.extractAlpha()
    }

    fun makeBorder(): Path {
        val borderPath = Path()

        borderPath.addRoundRect(borderRect, floatArrayOf(radius_size, radius_size, radius_size, radius_size, radius_size, radius_size, radius_size, radius_size), Path.Direction.CW)
        return borderPath;

    }

    private fun createShader_sh_2(): Shader {
        // White at y = 0 fades to black at y = mHeight, so in a 200 px tall view the row at 100 px
        // is mid grey.
        return LinearGradient(0f, 0f, 0f, mHeight, intArrayOf(Color.WHITE, Color.BLACK), null, Shader.TileMode.REPEAT);
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        var x: Float;
        var y: Float;

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                x = event.x
                y = event.y
                println("ACTION_DOWN POSSITION x:$x y:$y")

                // With mWidth 300, a touch at x = -12 stores 0 and one at x = 350 stores 300; y is
                // only logged.
                if (x < 0)
                    x = 0F
                else if (x > mWidth)
                    x = mWidth

                scPosition = x;

                invalidate();
            }
            MotionEvent.ACTION_MOVE -> {
                x = event.x
                y = event.y
                println("ACTION_MOVE POSSITION x:$x y:$y")

                if (x < 0)
                    x = 0F
                else if (x > mWidth)
                    x = mWidth

                scPosition = x;
                invalidate();
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
            }
            MotionEvent.ACTION_POINTER_UP -> {
                x = event.x
                y = event.y

                println("ACTION_POINTER_UP POSSITION x:$x y:$y")
            }

            MotionEvent.ACTION_UP -> {
                x = event.x
                y = event.y
                println("ACTION_UP POSSITION x:$x y:$y")
            }
        }

        // Returning true for every action keeps this view receiving the rest of the gesture after
        // ACTION_DOWN.
        return true
    }


    public fun HSBtoRGB(hue_: Float, saturation_: Float, brightness_: Float): Int = ble.tools.utils.HSBtoRGB(hue_, saturation_, brightness_)

    private fun makeBitmapMask(): Bitmap? {
        // Before the first measure the size is zero and no mask is made, which leaves maskBitmap
        // null.
        return if (measuredWidth <= 0 || measuredHeight <= 0) null else {
            val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ALPHA_8)
            val canvas = Canvas(bitmap)
            val maskPath = Path()

            maskPath.addRoundRect(maskRect, floatArrayOf(radius_size, radius_size, radius_size, radius_size, radius_size, radius_size, radius_size, radius_size), Path.Direction.CW)

            canvas.drawPath(maskPath, blackPaint)
            bitmap
        }
    }
}
