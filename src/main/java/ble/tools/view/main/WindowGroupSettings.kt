/*
 * Shows a popup for renaming a group. setGroup stores the name and group id, and onShowActivity
 * then copies the stored name into the text field. Save reads the field back, passes it with the
 * stored group id to the IGroup listener, and hides the popup. Cancel and taps on the screen
 * backdrop hide it without reporting anything. The views are bound in onActivityCreated, so
 * onShowActivity relies on that having run first.
 */
package ble.tools.view.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import ble.tools.R
import ble.tools.view.base.PopupFragmentWindow

class WindowGroupSettings(ctx: Context, parent: ViewGroup) : PopupFragmentWindow(ctx, parent) {
    lateinit var name: EditText
    lateinit var btnSave: TextView
    lateinit var btnCancel: TextView
    lateinit var screen: FrameLayout

    var events: WindowGroupSettings.IGroup? = null
    var currentGroup = 0;
    var currentName = ""
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.window_group_settings, null, false)

    }

    override fun onActivityCreated(view: View) {
        name = view.findViewById(R.id.name);
        btnCancel = view.findViewById(R.id.cancel)
        btnSave = view.findViewById(R.id.save)
        screen = view.findViewById(R.id.screen)
        btnCancel.setOnClickListener({
            hide()
        })
        btnSave.setOnClickListener({
            // currentName is updated on save, so reopening without a new setGroup call shows the
            // last saved text.
            currentName = name.text.toString();
            // With no listener set, Save still hides the popup but reports nothing.
            events?.onUpdateGroupName(currentName, currentGroup)
            hide()
        })
        screen.setOnClickListener({
            hide()
        })
    }

    override fun onHideActivity() {

    }

    override fun onShowActivity() {
        name.post({
            name.setText(currentName, TextView.BufferType.EDITABLE)
        })

    }

    /**
     * Call this before showing, because onShowActivity reads currentName to fill the field.
     */
    fun setGroup(mName: String, group: Int) {
        currentGroup = group;
        currentName = mName
    }


    fun setEvent(mEvents: WindowGroupSettings.IGroup) {
        events = mEvents
    }

    interface IGroup {
        fun onUpdateGroupName(name: String, group: Int)
    }
}
