/*
 * Base for full-screen content shown in an AlertDialog. The first showFragment builds the dialog,
 * inflates the view through onCreateView and sizes it to the activity's visible frame.
 * onActivityCreated runs once after that. onShowElement runs on every call before the view is set
 * and the dialog is shown.
 */
package ble.tools.view.base

import android.app.AlertDialog
import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import ble.tools.R

abstract class PopupFragmentDialog(
    val context: Context
) {
    private var popupWindow: AlertDialog? = null

    private var isViewCreated = false
    private var isActivityCreated = false
    var mainView: View? = null

    fun showFragment() {

        if (!this.isViewCreated) {
            this.isViewCreated = true
            // Built only once; later calls reuse this dialog and mainView.
            popupWindow = AlertDialog.Builder(context, R.style.FullScreenDialogStyle).create()
            val activityInflater = LayoutInflater.from(this.context)
            mainView = onCreateView(activityInflater)
            val w = Rect()
            (context as AppCompatActivity).window.decorView.getWindowVisibleDisplayFrame(w)
            mainView!!.minimumWidth = w.width()
            mainView!!.minimumHeight = w.height()
            // Not cancelable, so back press and outside taps do not close it; hideFragment
            // dismisses it.
            popupWindow!!.setCancelable(false)
        }

        if (!this.isActivityCreated && this.mainView != null) {
            this.isActivityCreated = true
            onActivityCreated(this.mainView!!)
        }

        onShowElement()


        // The same view is set again on each show.
        this.popupWindow!!.setView(this.mainView)
        this.popupWindow!!.show()
    }

    val isShowing
        get() =this.popupWindow?.isShowing ?: false
    /**
     * Does nothing if the dialog was never created or is not showing.
     */
    fun hideFragment() {
        if (this.popupWindow != null) {
            if (this.popupWindow!!.isShowing) {
                this.popupWindow!!.dismiss()
            }
        }
    }

    abstract fun onCreateView(inflater: LayoutInflater): View
    abstract fun onActivityCreated(view: View)
    abstract fun onShowElement()
}
