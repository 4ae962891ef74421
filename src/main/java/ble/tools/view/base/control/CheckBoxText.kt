/*
 * A ViewGroup that shows a text label with a checkbox image in a strip on its right, and flips a
 * checked state when the whole view is clicked. The constructor first reads the styled attributes
 * (text, text color, off/on drawables, image width) into fields, then builds the TextView and
 * image child from those fields, so the order of the two init calls matters. A click toggles
 * isChecked, whose setter swaps the image background, and then passes the new state to the
 * registered callback. onSizeChanged records the size that onLayout uses to split the width
 * between the two children.
 */
package ble.tools.view.base.control

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ble.tools.R
import java.util.ArrayList

class CheckBoxText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    interface Callbacks {
        fun onChange(state: Boolean)
    }

    var callbackEvent: Callbacks? = null

    fun setOnChangeCallback(event: Callbacks) {
        callbackEvent = event
    }

    /**
     * The image background is only swapped when the state really changes; the field is stored
     * either way, and a null swImage is skipped.
     */
    var isChecked: Boolean = false
        set(state) {
            if (field != state)
                if (state)
                    swImage?.setBackgroundResource(imgCheckBoxOn)
                else
                    swImage?.setBackgroundResource(imgCheckBoxOff)

            field = state
        }

    var isItemSelected: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    var itemWidth: Float = 0f
    var mHeight: Int = 0
    var mWidth: Int = 0

    var swImage: View? = null
    var swText: TextView? = null

    var textSwitch: String = "jdoe Switch"
        set(value) {
            // During attribute reading swText is still null, so only the field is set;
            // createButtons later applies that stored text.
            if (textSwitch != value) swText?.text = value
            field = value
        }

    var textColorSwitch: Int = Color.BLACK

    var imgCheckBoxOff: Int = android.R.drawable.checkbox_off_background
    var imgCheckBoxOn: Int = android.R.drawable.checkbox_on_background

    var imgWidth = 50

    var itemsArray: ArrayList<String> = arrayListOf()
    var iconsArray: ArrayList<Int> = arrayListOf()

    var weight = 0f
    var margin: Int = 0

    init {
        init(context, attrs)
        createButtons()
    }

    fun setSelectIndex(index: Int) {}

    private fun init(context: Context, attrs: AttributeSet?) {
        isClickable = true
        isFocusable = true
        context.obtainStyledAttributes(attrs, R.styleable.CheckBoxText).apply {

            getText(R.styleable.CheckBoxText_cbt4_text)?.let {
                textSwitch = it.toString()
            }

            getText(R.styleable.CheckBoxText_cbt5_textColor)?.let {
                // Color.parseColor accepts strings such as "#RRGGBB" or known color names and
                // throws IllegalArgumentException for anything else.
                textColorSwitch = Color.parseColor(it.toString())
            }

            imgCheckBoxOff = getResourceId(
                R.styleable.CheckBoxText_cbt1_imageOff,
                android.R.drawable.checkbox_off_background
            )

            imgCheckBoxOn = getResourceId(
                R.styleable.CheckBoxText_cbt2_imageOn,
                android.R.drawable.checkbox_on_background
            )

            // Falls back to 50 pixels when the attribute is absent; the value is the width of the
            // image strip in onLayout.
            imgWidth = getDimensionPixelSize(R.styleable.CheckBoxText_cbt3_imageWidth, 50)

            // The TypedArray must be recycled once all attributes are read.
            recycle()
        }

        setOnClickListener {
            // The state is flipped first, so the callback receives the new value.
            isChecked = !isChecked
            if (callbackEvent != null)
                callbackEvent?.onChange(isChecked)
        }
    }

    private fun createButtons() {
        removeAllViews()

        swText = TextView(context).apply {
            text = textSwitch
            setTextColor(textColorSwitch)
            gravity = Gravity.CENTER_VERTICAL
        }

        swImage = View(context)
        swImage?.run {
            val pars = ViewGroup.LayoutParams(20, 20)
            layoutParams = pars
            setBackgroundResource(imgCheckBoxOff)
        }

        addView(this.swText)
        addView(this.swImage)
    }

    fun convertDpToPixel(dp: Float): Float {
        // Scales by densityDpi relative to the 160 dpi baseline; for example 8 dp at 320 dpi gives
        // 16 px.
        return dp * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Child 0 is the text and child 1 is the image, as added in createButtons; with width 300
        // and imgWidth 50 the text spans 0..250 and the image 250..300.
        getChildAt(0).layout(0, 0, mWidth - imgWidth, mHeight)
        getChildAt(1).layout(mWidth - imgWidth, 0, mWidth, mHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth = w
        mHeight = h

        super.onSizeChanged(w, h, oldw, oldh)

        swImage?.layoutParams?.apply {
            width = 100
            height = 100
            swImage?.layoutParams = this
        }
    }
}
