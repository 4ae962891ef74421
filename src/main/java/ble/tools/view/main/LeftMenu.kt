package ble.tools.view.main

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout

/**
 * Full-screen overlay whose first child is the menu panel. Hidden until show(), which slides the
 * panel in from the left; a tap outside the panel hides it.
 */
class LeftMenu @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    init {
        visibility = View.GONE
    }

    fun show() {
        visibility = View.VISIBLE
        getChildAt(0)?.startAnimation(TranslateAnimation(
            Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f).apply { duration = 200 })
    }

    fun hide() {
        visibility = View.GONE
    }

    /**
     * Every touch stops here so the pages below get none; one ending outside the panel hides the menu.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val panel = getChildAt(0)
        if (event.action == MotionEvent.ACTION_UP &&
            (panel == null || event.x < panel.left || event.x >= panel.right || event.y < panel.top || event.y >= panel.bottom))
            hide()
        return true
    }
}
