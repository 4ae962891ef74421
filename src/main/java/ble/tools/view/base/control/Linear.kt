package ble.tools.view.base.control

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.ViewGroup
import ble.tools.R

/**
 * A ViewGroup that only records its size and gives a dp-to-pixel helper; onLayout positions no
 * children.
 */
class Linear @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ViewGroup(
        context, attrs, defStyleAttr) {
    var mWidth = 0
    var mHeight=0
    init {
      init(context,attrs)

    }
    private fun init(context: Context, attrs: AttributeSet?) {
            // A TypedArray from obtainStyledAttributes has to be recycled after use.
            val a = context.obtainStyledAttributes(attrs, R.styleable.CheckBoxText)
            a.recycle()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

    }
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth=w
        mHeight=h
        super.onSizeChanged(w, h, oldw, oldh)
    }
    fun convertDpToPixel(dp: Float): Float {
        // Scales by densityDpi/160; for example, 10 dp at 240 dpi gives 15 px.
        return dp * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }
    fun setSelectIndex(index: Int){
    }
}
