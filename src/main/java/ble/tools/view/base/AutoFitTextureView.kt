/*
 * A TextureView whose measured height comes from the width spec alone, so the view keeps a tall
 * shape. setAspectRatio stores a requested ratio and asks for a new layout pass.
 */
package ble.tools.view.base

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.TextureView

class AutoFitTextureView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle:Int = 0): TextureView(context, attrs,defStyle)
{
    private var ratioWidth = 0
    private var ratioHeight = 0

    /**
     * Negative sizes throw IllegalArgumentException, and zero is accepted. requestLayout schedules
     * a new measure pass.
     */
    fun setAspectRatio(width:Int , height:Int){

        if(width < 0 || height <0)
            throw IllegalArgumentException("Size cannot be negative.")
        ratioWidth=width
        ratioHeight=height
        requestLayout()
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Fixed 3:4 portrait ratio based on the measured width
        val  width = MeasureSpec.getSize(widthMeasureSpec)
        // Example: a width of 900 px gives 900 * 1.333… = 1200 px; toInt drops any fraction.
        val  height = (width * (4.0 / 3.0)).toInt()

        // heightMeasureSpec is not consulted here.
        setMeasuredDimension(width,height)

    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
    }

}
