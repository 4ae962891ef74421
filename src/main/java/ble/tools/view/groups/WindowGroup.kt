/*
 * A popup window for one lamp group: it shows the group name, a brightness slider with full-on and
 * off shortcuts, and three controls that close it. The host registers a listener with setEvent and
 * can call updateGroupName at any time. The name is kept in groupName until onActivityCreated
 * binds the views, then written into currentName. A value reported by the colorTemperature control
 * is kept in mColorTemperature, and r, g and b are left for callers to read or set.
 */
package ble.tools.view.groups

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import ble.tools.R
import ble.tools.view.base.PopupFragmentWindow
import ble.tools.view.base.control.ColorPicker.ColorPickerGradient
import ble.tools.view.base.control.ColorPicker.ColorTemperature
import ble.tools.view.base.control.ColorPickerHue
import ble.tools.view.base.control.EnergyProgress

class WindowGroup(ctx: Context, parent: ViewGroup) : PopupFragmentWindow(ctx, parent) {

    interface IGroup {
        fun updateWCRGB(pwm: Int, colorTemperature: Int, r: Int, g: Int, b: Int)
    }

    var events: IGroup? = null
    var screen: FrameLayout? = null
    var btnCancel: TextView? = null
    var groupName: String = "Группа"
    var deviceGroup = 0
    var currentName: TextView? = null

    fun setEvent(event: IGroup) {
        events = event
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View  = inflater.inflate(R.layout.window_group, null, false)

    /**
     * Stores the name even before the view exists, so onActivityCreated can show it once the
     * layout is created.
     */
    fun updateGroupName(name: String) {
        groupName = name
        currentName?.text = name
    }

    override fun onActivityCreated(view: View) {
        // pwm is looked up first because the on/off buttons and the listener below all go through
        // it.
        pwm = view.findViewById<EnergyProgress>(R.id.pwm)
        screen = view.findViewById<FrameLayout>(R.id.screen)

        btnCancel = view.findViewById<TextView>(R.id.cancel)
        // The cancel button, a tap on the backdrop (screen) and the close button all dismiss the
        // window the same way.
        btnCancel?.setOnClickListener { hide() }
        screen?.setOnClickListener { hide() }
        view.findViewById<View>(R.id.close_settings_btn).setOnClickListener { hide() }

        currentName = view.findViewById<TextView>(R.id.currentName)
        view.findViewById<TextView>(R.id.textTitle).text = "Группа:"
        // This shows a name given to updateGroupName before the layout existed, or the default
        // otherwise.
        currentName?.text = groupName

        view.findViewById<View>(R.id.set_enable).setOnClickListener {
            // set_enable and set_disable only move the slider, to progress 100 and 0.
            pwm?.setProgress(100)
        }

        view.findViewById<View>(R.id.set_disable).setOnClickListener {
            pwm?.setProgress(0)
        }

        pwm?.events = object : EnergyProgress.IEnergyProgress {
            override fun onProgressChange(progress: Int) {
                // A slider change is only printed to standard output here.
                println("pwm.events=onProgressChange:${progress}")
            }
        }


        colorTemperature?.changeEvents(object : ColorTemperature.HueEvent {
            override fun onChangeColor(color: Int) {
                // This keeps the last value the color temperature control reported.
                mColorTemperature = color
            }
        })


        initView()
    }

    private fun initView() {

    }

    /**
     * r, g and b start at 0 and are public fields.
     */
    var r: Int = 0
    var g: Int = 0
    var b: Int = 0

    override fun onShowActivity() {
    }

    override fun onHideActivity() {
    }

    private var pwm: EnergyProgress? = null
     var mColorTemperature: Int = 0

    private var colorPickerGradient: ColorPickerGradient? = null
    private var colorTemperature: ColorTemperature? = null
    private var colorPickerHue: ColorPickerHue? = null


}
