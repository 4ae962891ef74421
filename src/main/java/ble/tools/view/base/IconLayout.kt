/*
 * A ViewGroup that lays children out in a grid with coll columns, read from the coll_number and
 * fill_space attributes. onMeasure gives each visible child a square cell of width/coll. With
 * isFillSpace, it instead splits the available height among the rows. onLayout then places visible
 * children left to right and wraps after every coll of them. Both passes skip GONE children, but
 * the row count in onMeasure counts every child.
 */
package ble.tools.view.base

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import ble.tools.R
import kotlin.math.ceil

class IconLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context,attrs,defStyleAttr)
{
    /**
     * Must be positive: onLayout takes shown % coll, which throws for 0.
     */
    var coll = 3
    var isFillSpace = false

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.IconLayout)
        coll = a.getInteger(R.styleable.IconLayout_coll_number, 3)
        isFillSpace = a.getBoolean(R.styleable.IconLayout_fill_space, false)
        a.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val  count = childCount

        if(count == 0)
        {
            // With no children, the incoming specs are passed straight through as the measured
            // size.
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
            return
        }

        val  totalWidth = MeasureSpec.getSize(widthMeasureSpec)

        // Example: 1000 px across 3 columns gives ceil(333.3) = 334 px cells, so three cells span
        // 1002 px.
        val  maxItemWidth = ceil(totalWidth.toFloat() / coll).toInt()
        val  maxItemHeight = maxItemWidth

        var itemWidthSpec = MeasureSpec.makeMeasureSpec(maxItemWidth, MeasureSpec.EXACTLY)
        var itemHeightSpec = MeasureSpec.makeMeasureSpec(maxItemHeight, MeasureSpec.EXACTLY)

        // Default total height is rows times the cell width. For example, 7 children in 3 columns
        // make 3 rows, and 3 * 334 = 1002 px.
        var maxHeight: Double = ceil((count.toFloat() / coll).toDouble()) * maxItemWidth

        if(isFillSpace)
        {
            // Rows round up as above: 7 children in 3 columns splits the height by 3.
            val  hg = MeasureSpec.getSize(heightMeasureSpec) / ceil(count.toFloat() / coll).toInt()
            // For example, 900 px over 3 rows gives 300 px per row, while the cell width stays
            // maxItemWidth.
            itemHeightSpec = MeasureSpec.makeMeasureSpec(hg, MeasureSpec.EXACTLY)
            // The view then claims the whole height from the spec.
            maxHeight = MeasureSpec.getSize(heightMeasureSpec).toDouble()
        }

        println("onMeasure :: maxItemWidth:"+maxItemWidth+" maxItemHeight::"+maxItemHeight+"  maxHeight::"+maxHeight)


        for(i in 0 until count)
        {

            val  v = getChildAt(i)
            if (v.visibility != View.GONE)
             {
                 v.measure(itemWidthSpec,itemHeightSpec )
             }
        }

        // The width keeps the parent's spec, and the height is forced to maxHeight.
        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight.toInt(), MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        val  count = childCount

        var  tX = 0
        var  tY = 0
        var  shown = 0

        for(i in 0 until  count)
        {
            val  childV = getChildAt(i)

            if(childV.visibility != View.GONE)
            {
                val  widthV = childV.measuredWidth
                val heightV = childV.measuredHeight

                // Coordinates are relative to this ViewGroup, so l and t are not added.
                childV.layout(tX, tY, tX + widthV, tY + heightV )

                // Rows break on the count of laid-out children, so GONE children take no position.
                if(++shown % coll == 0)
                {
                    tY += heightV     //把当前的子View的高度 +　当前的高度，就是最将要显示子View的高度
                    tX = 0              //把最左边的点重置为0， 换成 这样 每到最后一个子View，重置到了最左边
                }
                else
                {
                    tX += widthV      //把最左边的点 + 当前子View宽度， 就是要显示的子View的左边的位置
                }
            }
        }
    }

    /**
     * dp to px as densityDpi / 160 * dp. For example, 40 dp at 480 dpi gives 120 px.
     */
    fun dpPixel(dp: Float): Float {
        val metrics = resources.displayMetrics
        return metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * dp
    }


}
