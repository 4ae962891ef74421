/*
 * Shows a popup that drives lamps through the server view model. It has a full-on button, an off
 * button, a brightness slider and a colour-temperature slider, and each one sends its value to the
 * server as it changes. With isAll set, the lamp options block is hidden and the title is
 * replaced. Otherwise the name field is filled from the group. Each slider callback updates its
 * on-screen label first and then sends the same progress value, so the label and the server stay
 * in step. Save writes the edited name for the group and closes the popup.
 */
package ble.tools.view.auxiliary

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import ble.tools.R
import ble.tools.data.redesign.Group
import ble.tools.data.widget.spiner.StateVO
import ble.tools.utils.vClick
import ble.tools.view.main.redesign.BasePopup
import ble.tools.view.main.redesign.widget.ColorTempControl
import ble.tools.view.main.redesign.widget.LightControl
import ble.tools.view.server.ServerViewModel

class PpGroupControl(
    val isAll: Boolean,
    val group: Group?,
    var server: ServerViewModel,
    val ctx: Context,
    val parent: ViewGroup
) : BasePopup(ctx, parent, "PpGroupControl") {
    val groups = ArrayList<StateVO>()
    /**
     * Keeps a reference to the name field so the save click reads whatever text is current when it
     * is pressed.
     */
    var nameView: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, view: View): View =
        inflater.inflate(R.layout.popup_group_control, null, false)

    override fun onInitView(view: View) {
        initControls(view)
    }

    override fun onDismiss() {}

    fun initControls(view: View) {
        val colorTempControl = view.findViewById<ColorTempControl>(R.id.colorTemperatureControl)
        val volumeControl = view.findViewById<LightControl>(R.id.volumeControl)
        val volumeText = view.findViewById<TextView>(R.id.volumeText)
        val temperatureText = view.findViewById<TextView>(R.id.temperatureText)
        val text = view.findViewById<EditText>(R.id.editTextName)
        nameView = text
        // In the all-lamps mode the name field is left unfilled and the options block is hidden,
        // so only the shared controls remain.
        if (isAll) {
            view.findViewById<View>(R.id.lampOptions).visibility = View.GONE
            view.findViewById<TextView>(R.id.title).text =
                context.getString(R.string.group_control)
        } else {
            // The stored name may contain the #{NAME} placeholder, which is shown as the localized
            // no-name string.
            text?.setText(
                group?.name?.replace("#{NAME}", context.getString(R.string.group_noname)),
                TextView.BufferType.EDITABLE
            )
        }
        // Both buttons send the PWM level to the server and move the slider to the same value, so
        // the slider shows what was sent: 100 for on, 0 for off.
        view.vClick(R.id.btnEnable) {
            server.setPWM(100)
            volumeControl.setPosition(100)
        }
        view.vClick(R.id.btnDisable) {
            server.setPWM(0)
            volumeControl.setPosition(0)
        }
        view.vClick(R.id.save) {
            // Stores the field's current text under the group's id, then closes the popup.
            server.appSpace.editGroupName(group?.id!!, nameView?.text.toString())
            hide()
        }
        val controlUpdateVolume: (Int) -> Unit = { progress ->
            volumeText.text = "$progress%"
        }
        // Turns the slider progress into kelvin and tints the label. For example, progress 50
        // gives 50*90+1000 = 5500k, and progress 0 gives 1000k.
        val controlColorTemperature: (Int) -> Unit = { progress ->
            // slider position mapped to a colour temperature in kelvin
            val kelvin = (progress * 90) + 1000
            temperatureText.text = "${kelvin}k"
            if (temperatureText.background != null) {
                (temperatureText.background as ColorDrawable).setColor(
                    ColorTempControl.getRgb(progress)
                )
            }
        }
        // The server gets a PWM update on every progress step, not only when the drag ends,
        // because the end callback is empty.
        volumeControl.events = object : LightControl.ILightControl {
            override fun onProgressUpdate(progress: Int) {
                controlUpdateVolume(progress)
                server.setPWM(progress)
            }

            override fun onProgressUpdateEnd(progress: Int) {

            }
        }
        // Runs before the colour listener is attached, so any colour callback finds a
        // ColorDrawable to cast and recolour.
        temperatureText.setBackground(ColorDrawable(Color.WHITE))
        colorTempControl.events = object : ColorTempControl.ILightControl {
            override fun onProgressUpdate(progress: Int) {
                controlColorTemperature(progress)
                server.setColorTemperature(progress)
            }

            override fun onProgressUpdateEnd(progress: Int) {

            }
        }
    }

}
