/*
 * Popup for the server's current device: it edits the device's name and group membership, drives
 * its brightness and colour-temperature sliders, and can remove it from the account.
 * initAddToGroupAdapter fills groups from the device's group bitmask, and the save click encodes
 * the checked rows back into a mask. Most handlers dereference server.currentDevice with !!, so it
 * must be set before the popup opens. When isAll is true, the lamp options are hidden and the
 * title changes.
 */
package ble.tools.view.main.redesign

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import ble.tools.R
import ble.tools.data.widget.spiner.StateVO
import ble.tools.utils.vClick
import ble.tools.view.main.redesign.widget.ColorTempControl
import ble.tools.view.main.redesign.widget.LightControl
import ble.tools.view.main.redesign.widget.adapter.SpinnerCheckBoxAdapter
import ble.tools.view.server.ServerViewModel

class PopupLampControlWithOptions(
    val isAll:Boolean,
    var server: ServerViewModel,
    val ctx: Context,
    val c: ViewGroup
):BasePopup(ctx, c,"PopupLampControlWithOptions") {

    enum class TYPE{
        LAMP,
        ALL_LAMP,
        GROUP,
        ALL_GROUP
    }

    var nameView: EditText? = null
    /**
     * Holds one row per spinner entry. Row 0 is the "add to group" prompt, and row i (for i ≥ 1)
     * stands for bit i-1 of the device's group mask.
     */
    val groups = ArrayList<StateVO>()

    override fun onCreateView(inflater: LayoutInflater, view: View): View {
        return inflater.inflate(R.layout.popup_lamp_contol_with_options, null, false)
    }


    override fun onInitView(view: View) {
        initAddToGroupAdapter(view)
        initControls(view)
    }

    fun initControls(view:View) {
        val colorTempControl = view.findViewById<ColorTempControl>(R.id.colorTemperatureControl)
        val volumeControl = view.findViewById<LightControl>(R.id.volumeControl)
        val volumeText = view.findViewById<TextView>(R.id.volumeText)
        val temperatureText = view.findViewById<TextView>(R.id.temperatureText)
        nameView = view.findViewById(R.id.editTextName)
        nameView?.setText(server.currentDevice?.name, TextView.BufferType.EDITABLE);

        if (isAll) {
            val lampOptions = view.findViewById<View>(R.id.lampOptions)
            lampOptions.visibility = View.GONE
            val title = view.findViewById<TextView>(R.id.title)
            title.text = context.getText(R.string.lamp_control)
        }

        vClick(view, R.id.btnEnable){
            server.setPWM(100)
            volumeControl.setPosition(100)
        }
        vClick(view, R.id.btnDisable){
            server.setPWM(0)
            volumeControl.setPosition(0)
        }
        vClick(view, R.id.save){
            // Row 0 is skipped by the i>=1 test. For example, if rows 1 and 3 are checked, bits 0
            // and 2 are set, so group = 1 or 4 = 5.
            var group = 0
            for ( i in 0 until groups.size) {
                if (groups[i].isSelected && i>=1) {
                    group = group or (1 shl (i - 1))
                }
            }

            // The name is stored locally first, then the group mask is sent to the device, and the
            // popup closes.
            server.appSpace.editLampName(server.currentDevice!!.dbid, nameView?.text.toString())
            server.setDeviceGroup(server.currentDevice!!, group)
            hide()
        }

        vClick(view, R.id.removeFromAccount){
            // Deletes the lamp from the app's storage, resets the device to its default password,
            // and then closes the popup.
            server.appSpace.removeLamp(server.currentDevice!!.dbid)
            server.setDeviceDefaultPassword(server.currentDevice!!)
            hide()
        }

        val controlUpdateVolume = { volume: Int ->
            volumeText.text = "${volume}%"
        }

        val controlColorTemperature = { temperature: Int ->
            val t = 1000 + temperature * 90
            temperatureText.text = "${t}k"
            temperatureText.background?.let {
                (it as ColorDrawable).setColor(ColorTempControl.getRgb(temperature))
            }
        }


        // controlColorTemperature casts the background to ColorDrawable, so a ColorDrawable must
        // be in place before its first call below.
        temperatureText.background = ColorDrawable(Color.WHITE)
        // Set before the listeners below, since setPosition fires them.
        // Initial text and slider positions come from the current device, which must be non-null.
        controlUpdateVolume(server.currentDevice!!.pwm)
        volumeControl.setPosition(server.currentDevice!!.pwm)

        controlColorTemperature(server.currentDevice!!.pwm_ct)
        colorTempControl.setPosition(server.currentDevice!!.pwm_ct)

        // update volume bar
        volumeControl.events = object : LightControl.ILightControl {
            // Each slider movement updates the label and sends the PWM value at once. The
            // end-of-drag callback does nothing.
            override fun onProgressUpdate(progress: Int) {
                controlUpdateVolume(progress)
                server.setPWM(progress)
            }

            override fun onProgressUpdateEnd(progress: Int) {
            }

        }

        // update temperature bar
        colorTempControl.events = object : ColorTempControl.ILightControl {
            // Each movement updates the Kelvin label and sends the colour temperature at once,
            // with no extra step at the end of a drag.
            override fun onProgressUpdate(progress: Int) {
                controlColorTemperature(progress)
                server.setColorTemperature(progress)
            }

            override fun onProgressUpdateEnd(progress: Int) {
            }

        }
    }

    override fun onDismiss() {
    }

    fun initAddToGroupAdapter(view: View) {
        // gGroups must already hold a value, otherwise the !! below throws.
        val groupDB = server.appSpace.gGroups.value
        val groupNames = arrayListOf(context.getString(R.string.add_to_group))
        val tpl = context.getString(R.string.group_noname)
        for ( i in 0 until groupDB!!.size){
            // Each "#{NAME}" placeholder in a stored group name is replaced with the group_noname
            // string.
            groupNames.add(groupDB[i].name.replace("#{NAME}", tpl))
        }
        val spinner = view.findViewById<Spinner>(R.id.spinnerGroups)
        for ( i in 0 until groupNames.size){
            val s = StateVO()
            s.setTitle(groupNames[i])
            // Applies the same bit mapping as the save click in reverse. For example, a device
            // group of 5 checks rows 1 and 3.
            if (i-1 >=0 && ( server.currentDevice!!.group and  (1 shl (i-1))) != 0) {
                s.setSelected(true)
            }
            groups.add(s)
        }
        // The adapter gets the same groups list that the save click later reads isSelected from.
        val myAdapter = SpinnerCheckBoxAdapter(ctx, 0, groups)
        spinner.adapter = myAdapter
    }
}
