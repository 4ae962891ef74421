/*
 * A four-column ViewGroup grid whose cells are square plus an extra 40 dp strip of height.
 * onMeasure converts that strip to pixels, sizes each visible child to one cell and totals the
 * height of the rows. onLayout places visible children left to right and wraps after every four.
 * GONE children take no position but still count toward the rows.
 */
package ble.tools.view.base

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import kotlin.math.ceil

class SceneLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context,attrs,defStyleAttr)
{
    val coll = 4
    /**
     * Extra height per cell, in pixels. It is recomputed from 40 dp on every measure pass, so
     * density changes are picked up.
     */
    var textHeight: Int = 10

    init {
        textHeight =     dpPixel(40f).toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        this.textHeight=     dpPixel(40f).toInt()

        val  count = childCount
        val  totalWidth = MeasureSpec.getSize(widthMeasureSpec)

        val  maxItemWidth = ceil(totalWidth.toFloat() / coll).toInt()
        // Example: 1080 px wide at 480 dpi gives 270 px cells plus 120 px, so each cell is 390 px
        // tall.
        val  maxItemHeight = maxItemWidth + this.textHeight

        val  itemWidthSpec = MeasureSpec.makeMeasureSpec(maxItemWidth, MeasureSpec.EXACTLY)
        val  itemHeightSpec = MeasureSpec.makeMeasureSpec(maxItemHeight, MeasureSpec.EXACTLY)
        // Counts every child, GONE included. For example, 9 children make 3 rows, so 3 * 390 =
        // 1170 px.
        val  rows = ceil((count.toFloat() / coll).toDouble())
         val maxHeight = rows * (this.textHeight + maxItemWidth)


        println("onMeasure :: maxItemWidth:"+maxItemWidth+" maxItemHeight::"+maxItemHeight+"  maxHeight::"+maxHeight)

        for(i in 0 until count)
        {

            var v = getChildAt(i)
            if (v.visibility != View.GONE)
            {
                // Every visible child is forced to the exact cell size, whatever its own layout
                // params ask for.
                v.measure(itemWidthSpec,itemHeightSpec )
            }
        }

        // The width keeps the parent's spec, and the height is forced to the row total.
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
                val  heightV = childV.measuredHeight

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
     * dp to px as densityDpi / 160 * dp; 40 dp at 320 dpi gives 80 px.
     */
    fun dpPixel(dp: Float): Float {
        val metrics = resources.displayMetrics
        return metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * dp
    }
}
