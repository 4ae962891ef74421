/*
 * Shows a subclass's content view inside a full-screen, focusable PopupWindow built from the
 * base_popup layout, with a close icon that dismisses it. The window is built on the first show,
 * and BLEApp.popupHash, keyed by name, blocks showing again until a dismiss clears the key.
 */
package ble.tools.view.main.redesign

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.PopupWindow
import ble.tools.BLEApp
import ble.tools.R

abstract class BasePopup(val context: Context, val container: ViewGroup, val name:String) {
    private var init = false
    private var isShow = false

    private var window: PopupWindow? = null
    lateinit var cView: View

    /**
     * cView is lateinit and is assigned only in initPopup, so calling this before the first show
     * throws UninitializedPropertyAccessException.
     */
    fun getView(): View {
    return cView;
}


    abstract fun onCreateView(inflater: LayoutInflater, view:View): View

    abstract fun onInitView(view:View)

    abstract fun onDismiss()

    private fun initPopup()
    {
        // The guard makes later shows reuse the same window, so onCreateView and onInitView run
        // only once per instance.
        if (init)
            return

        var popupView = LayoutInflater.from(context).inflate(R.layout.base_popup, null)
        val inflater = LayoutInflater.from(context)
        val ret = onCreateView(inflater, container)
        popupView.findViewById<ViewGroup>(R.id.body).addView(ret, 0)
        popupView.findViewById<ImageView>(R.id.ic_closex).setOnClickListener(){
            hide()
        }

        onInitView(ret)

        cView = ret

        window = PopupWindow(popupView, MATCH_PARENT, MATCH_PARENT, true )
        if (window != null) {
            // Every dismissal, whether from the close icon, hide() or the window itself, frees the
            // name so show() works again.
            window!!.setOnDismissListener {
                BLEApp.popupHash.remove(name)
                onDismiss()
            }
        }

        init = true
    }

    public fun show() {
        // A present key means a popup with this name is already open, so the call does nothing.
        if (BLEApp.popupHash.containsKey(name))
            return

        initPopup()
        window?.showAtLocation(container, Gravity.CENTER, 0, 0)
        BLEApp.popupHash.put(name, true)
    }

    public fun hide() {
        window?.dismiss()
    }


}
