/*
 * Base for full-screen content shown in a focusable PopupWindow at the top of a container. The
 * first show inflates the view through onCreateView and creates the window with a dismiss listener
 * that calls onHideActivity. onActivityCreated runs once, and onShowActivity runs before every
 * display. show() uses the constructor's container, while show(ViewGroup) accepts another anchor.
 * Either way, the view is inflated only against the first container passed.
 */
package ble.tools.view.base

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow

abstract class PopupFragmentWindow(
    val context: Context,
    private val container: ViewGroup
) {
    private var popupWindow: PopupWindow? = null
    private var isViewCreated = false
    private var isActivityCreated = false
    private var view: View? = null

    fun show() {
        this.show(container)
    }

    fun show(mContainer: ViewGroup) {
        if (!this.isViewCreated) {
            this.isViewCreated = true
            val activityInflater = LayoutInflater.from(this.context)
            this.view = this.onCreateView(activityInflater, mContainer)
            // MATCH_PARENT in both directions, and focusable is true, so the popup receives
            // touches and key input.
            this.popupWindow = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
            this.popupWindow?.setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    // Runs on any dismissal, hide() included.
                    onHideActivity()
                }
            })
        }


        if (!this.isActivityCreated && this.view != null) {
            this.isActivityCreated = true
            this.onActivityCreated(this.view!!)
        }

            // Runs before the popup becomes visible, on every show.
            this.onShowActivity()

        // Applied on each show. SOFT_INPUT_ADJUST_NOTHING stops the keyboard from resizing or
        // panning the popup.
        this.popupWindow?.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        this.popupWindow?.inputMethodMode = PopupWindow.INPUT_METHOD_FROM_FOCUSABLE
        // Gravity.TOP with zero offsets places it at the top of the window that holds mContainer.
        this.popupWindow!!.showAtLocation(mContainer, Gravity.TOP, 0, 0)
        this.popupWindow!!.isOutsideTouchable = false

    }


    val isShowing: Boolean
        get() = popupWindow?.isShowing ?: false

    /**
     * Does nothing if the popup was never created or is not showing.
     */
    fun hide() {
        if (this.popupWindow != null) {
            if (this.popupWindow!!.isShowing) {
                this.popupWindow!!.dismiss()
            }
        }
    }

    abstract fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View
    abstract fun onActivityCreated(view: View)
    abstract fun onShowActivity()
    abstract fun onHideActivity()
 }
