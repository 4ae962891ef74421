/*
 * Draws a horizontal tab strip of equally weighted icon buttons, one per label, with thin divider
 * lines between them. Styled XML attributes are read first and may replace the labels, icons and
 * colors; the buttons are then built and the first one is selected without notifying anyone. A
 * click recolors the tapped button as selected, clears the previous one and reports its index
 * through the registered Callbacks. onSizeChanged stores the real size and item width that
 * dispatchDraw uses to place the dividers.
 */
package ble.tools.view.base.control

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import ble.tools.R

class MenuSelector @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    private var borderPaint =  Paint(Paint.ANTI_ALIAS_FLAG)


    private var maskRect = RectF()
    private var borderRect =  RectF()
    private val blackPaint =  Paint(Paint.ANTI_ALIAS_FLAG)
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val radius_size = 12f
    /**
     * Starts as 2 dp and is converted to pixels inside init, before the init block applies it as
     * the stroke width.
     */
    private var border_width = 2F
    interface Callbacks {
        fun onItemSelected(i : Int)
    }


    /**
     * Pairs a button's container with its icon; isSelected marks the one entry selectButton treats
     * as current.
     */
    class GRButton(val layout : LinearLayout, val icon : ImageView){
        var isSelected : Boolean = false
    }

    var btnArray : ArrayList<GRButton> = ArrayList()
    var colorSelected = Color.argb(0,0,0,0)
    var colorDefault = Color.argb(0,0,0,0)
    var colorBorder = Color.argb(255,255,0,0)
    var colorTextSelected = Color.argb(255,255,255,255)
    var colorTextDefault = Color.argb(255,0,0,0)

    var itemsArray  = arrayListOf("item","field","editor")
    /**
     * Read by button position, so it must hold at least as many entries as itemsArray; the
     * defaults give five icons for three labels.
     */
    var iconsArray  = arrayListOf<Int>(
            R.drawable.ic_launcher_foreground,
            R.drawable.ic_launcher_foreground,
            R.drawable.ic_launcher_foreground,
            R.drawable.ic_launcher_foreground,
            R.drawable.ic_launcher_foreground
            )

    var isItemSelected = false
    set(value) {
        field = value
        this.invalidate()
    }

    var weight = 0f
    var itemWidth = 0f
    var mWidth = 0
    var mHeight = 0
    var margin = 0

/**
 * Property initializers have already run, so init can overwrite the default colors, labels and
 * icons before the paints and buttons use them.
 */
init {
    this.init(context, attrs)
    this.borderPaint.setStyle(Paint.Style.STROKE)
    this.borderPaint.setColor(colorBorder)
    this.borderPaint.setStrokeWidth(border_width)
    this.maskPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_IN))
    this.blackPaint.setColor(Color.BLACK)
    this.blackPaint.setStyle(Paint.Style.FILL)
    this.setLayerType(View.LAYER_TYPE_HARDWARE,null)
    this.orientation = LinearLayout.HORIZONTAL
    // At this point mWidth is still 0, so itemWidth stays 0 until onSizeChanged recomputes it.
    this.createButtons(itemsArray)
    this.selectButton(0,false)
}

    private fun init(context: Context, attrs: AttributeSet?){
        val a = context.obtainStyledAttributes(attrs, R.styleable.MenuSelector)
        val enterShow = a.getTextArray(R.styleable.MenuSelector_shows)
        val enterIconsId =  a.getResourceId(R.styleable.MenuSelector_icons,0)
        // without an icons attribute the default icons are kept
        val  ar = if (enterIconsId != 0) context.resources.obtainTypedArray(enterIconsId) else null

        // Colors are given as text and parsed with Color.parseColor, which accepts forms such as
        // #RRGGBB or #AARRGGBB and throws IllegalArgumentException on anything it cannot parse.
        val mColorDefault = a.getText(R.styleable.MenuSelector_color)
        val mColorSelected = a.getText(R.styleable.MenuSelector_colorSelected)
        val mColorTextSelected = a.getText(R.styleable.MenuSelector_colorTextSelected)
        val mColorTextDefault = a.getText(R.styleable.MenuSelector_colorText)
        val mColorBorderDefault = a.getText(R.styleable.MenuSelector_colorBorder)

        if (mColorBorderDefault != null)  colorBorder   = Color.parseColor(mColorBorderDefault as String?)
        if (mColorDefault != null)        colorDefault  = Color.parseColor(mColorDefault as String?)
        if (mColorSelected != null)       colorSelected = Color.parseColor(mColorSelected as String?)
        if (mColorTextSelected != null)   colorTextSelected = Color.parseColor(mColorTextSelected as String?)
        if (mColorTextDefault != null) {
            colorTextDefault = Color.parseColor(mColorTextDefault as String?)
        }
        // A shows attribute replaces every default label; without it the three defaults are kept.
        if(enterShow != null) {
            itemsArray.clear()
            enterShow.forEach {
                itemsArray.add(it.toString())
            }
        }
        if(ar != null) {
            iconsArray.clear()
            for (j in 0 until  ar.length()){
              iconsArray.add(ar.getResourceId(j,R.drawable.ic_launcher_foreground))
            }
        }
        ar?.recycle()
        a.recycle()

        // Converted here so the stroke width set next in the init block is already in pixels, e.g.
        // 2 dp at 480 dpi becomes 2 * 480 / 160 = 6 px.
        border_width = convertDpToPixel(border_width)
        borderPaint.setColor(colorBorder)
    }

    /**
     * Programmatic selection: passes false so the callback is not fired.
     */
    fun setSelectIndex(index : Int){
        selectButton(index, false)
    }

    private fun createButtons(list : ArrayList<String>){

        removeAllViews()
        btnArray.clear()
        // Each button gets weight 100 / count inside the LinearLayout, giving equal widths; with
        // three labels the weight is about 33.3.
        this.weight  = 100f/list.size

        itemWidth = (mWidth * (weight / 100f))
        var borderMarge = mHeight * 0.8
        list.forEachIndexed { index, s ->

            val mLayout =  LinearLayout(context).apply {
                this.orientation =  LinearLayout.VERTICAL
                this.gravity = Gravity.CENTER
                val px: Int = convertDpToPixel(4f).toInt() //  DP to Pixel
                setBackgroundColor(colorDefault)
                layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, weight)
                setPadding(px, px, px, px)
                isClickable = true
                isFocusable = true

                setOnClickListener { v ->
                    selectButton(index, true)
                }

            }
            //*************ICON********************
            ImageView(context).apply {
                val px: Int = convertDpToPixel(36f).toInt() //  DP to Pixel
                layoutParams = LayoutParams(px,px).apply {
                    gravity = Gravity.CENTER
                }
                val ico = iconsArray[index]
                setImageResource(ico)
                scaleType = ImageView.ScaleType.FIT_CENTER
                // Icons start tinted with the default text color; SRC_IN keeps the icon's shape
                // and replaces its color.
                setColorFilter(colorTextDefault, PorterDuff.Mode.SRC_IN)
                mLayout.addView(this)
                btnArray.add(GRButton(mLayout, this))
            }
            addView(mLayout)
        }
    }



    /**
     * Only one button is selected at a time, so the loop stops after clearing the first selected
     * one. An index at or beyond the button count clears the selection and selects nothing; the
     * callback fires only when event is true, which only the click listener passes.
     */
    private fun selectButton(i: Int, event : Boolean) {
        for(itm in btnArray)
            if(itm.isSelected) {
                itm.isSelected = false  // снимаем старую
                itm.layout.setBackgroundColor(colorDefault)
                itm.icon.setColorFilter(colorTextDefault, PorterDuff.Mode.SRC_IN)
                break
            }

        if(i < btnArray.size){
            btnArray[i].isSelected = true
            btnArray[i].layout.setBackgroundColor(colorSelected)
            btnArray[i].icon.setColorFilter(colorTextSelected, PorterDuff.Mode.SRC_IN)
            if(event)
                callbackEvent?.let { it.onItemSelected(i) }
        }
    }

    var callbackEvent : Callbacks? = null
    fun setOnSelectEvent( event: Callbacks){
        callbackEvent = event
    }


    /**
     * Scales by densityDpi relative to the 160 dpi baseline, so 4 dp is 4 px at 160 dpi and 12 px
     * at 480 dpi.
     */
    fun convertDpToPixel(dp: Float): Float {
        val resources = this.resources
        val metrics = resources.displayMetrics
        return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        // Dividers are drawn after the children so they sit on top; with three buttons on a 300 px
        // wide view itemWidth is 100, giving lines at x = 100 and 200 shifted left by half the
        // stroke width.
        for(j in 1 until btnArray.size)
        {
            canvas?.drawLine(itemWidth * j - border_width/2 ,0f,itemWidth * j - border_width/2,mHeight.toFloat(), borderPaint)
        }
    }



   override fun onDraw(canvas: Canvas?){
        super.onDraw(canvas)
    }
    fun makeBorder(): Path {
        val path = Path()
        path.addRoundRect(borderRect, floatArrayOf(radius_size,radius_size,radius_size,radius_size,0f,0f,0f,0f), Path.Direction.CW)
        return path
    }

    fun makeMask(): Path {
        val path = Path()
        path.addRoundRect(maskRect, floatArrayOf(radius_size,radius_size,radius_size,radius_size,0f,0f,0f,0f), Path.Direction.CW)
        return path
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth = w
        mHeight = h
        // Recomputed here because createButtons ran before the view had a size.
        itemWidth = w * (weight / 100f)
        maskRect.set(0f,0f,w.toFloat(),h.toFloat())
        val marge = border_width /2
        if(w > 0)
            borderRect.set(
                    marge,
                    marge,
                    w - marge,
                    h + border_width)
        super.onSizeChanged(w, h, oldw, oldh)
    }
    private fun makeBitmapMask(): Bitmap? {
        var bm: Bitmap? = null
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            bm = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ALPHA_8)
            val mCanvas = Canvas(bm)
            mCanvas.drawPath(makeMask(), blackPaint)
        }
        return bm
    }

}
