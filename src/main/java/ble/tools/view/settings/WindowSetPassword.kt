/*
 * A popup window for viewing and changing the lamp password kept in the server view model's
 * settings. Call injectServer before use; without it, the buttons only hide the window. Each time
 * the window is shown, the field is filled from the settings. Save, cancel and the screen tap all
 * apply the "don't show again" box and then hide the window. Save also writes the field back and
 * calls updatePassword.
 */
package ble.tools.view.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import ble.tools.R
import ble.tools.view.base.PopupFragmentWindow
import ble.tools.view.base.control.CheckBoxText
import ble.tools.view.server.ServerViewModel

class WindowSetPassword (ctx: Context, parent: ViewGroup) :
    PopupFragmentWindow(ctx, parent) {
    private var server: ServerViewModel? = null
    private var events: IWindow? = null
    private var isHideWindow: CheckBoxText? = null
    private var password: EditText? = null
    var screen: FrameLayout? = null
    var btnCancel: TextView? = null
    var save: TextView? = null

    /**
     * Stores the view model and the listener; the click handlers and onHideActivity read them
     * later through null-safe calls.
     */
    fun injectServer(mServer: ServerViewModel, event: IWindow) {
        events = event
        server = mServer
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.window_set_password, null, false)
    }

    override fun onActivityCreated(view: View) {
        isHideWindow = view.findViewById<CheckBoxText>(R.id.isHideWindow)
        password = view.findViewById<EditText>(R.id.password)
        screen = view.findViewById<FrameLayout>(R.id.screen)
        btnCancel = view.findViewById<TextView>(R.id.cancel)
        save = view.findViewById<TextView>(R.id.save)

        btnCancel?.setOnClickListener {
            checkedWindow()
            hide()
        }
        save?.setOnClickListener {
            checkedWindow()
            server?.settings?.lampPassword = password?.text.toString()
            server?.updatePassword()
            hide()
        }
        // A tap on the screen layout closes the window like cancel, without saving.
        screen?.setOnClickListener {
            checkedWindow()
            hide()
        }
    }

    // Stops the password prompt from showing again when the hide box is ticked.
    fun checkedWindow() {
        if (isHideWindow?.isChecked!!) server?.settings?.isNeedShowPasswordWindow = false
    }

    override fun onHideActivity() {
        // Runs after every hide, so the listener is notified whether the password was saved or
        // not.
        events?.onComleate()
    }

    override fun onShowActivity() {
        // Reloading on each show replaces any text left in the field from a cancelled edit.
        password?.setText(server?.settings?.lampPassword, TextView.BufferType.EDITABLE)
    }

    interface IWindow {
        fun onComleate()
    }
}
