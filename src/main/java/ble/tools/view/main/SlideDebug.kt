/*
 * Shows a device's debug values in a sliding window, using the same flow as the counters window.
 * Creating the window binds the text views, shows the loading panel and sends a debug request
 * through the server view model. The reply's fixed byte layout is decoded into six numbers.
 * updateFields writes them to the text views, with the two voltage parts joined into one field,
 * and then loading(false) swaps the loader for the content.
 */
package ble.tools.view.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.asynclayoutinflater.view.AsyncLayoutInflater

import ble.tools.R
import ble.tools.models.Device
import ble.tools.models.DeviceProvider
import ble.tools.utils.toInt16LE
import ble.tools.view.base.control.ICircleLoader
import ble.tools.view.server.ServerViewModel

import sylario.widget.window.SlideWindow

class SlideDebug(ctx: Context, val device: Device, val container: ViewGroup, val server: ServerViewModel) : SlideWindow(ctx, container, false) {

    var contentPanel: View? = null
    var loadPanel: ViewGroup? = null
    var area: TextView? = null
    var number: TextView? = null
    var pwm_coef: TextView? = null
    var pwm_min: TextView? = null
    var voltage: TextView? = null
    var voltagef: TextView? = null

    /**
     * Binding happens before the request, so that the callback has views to fill while the loader
     * shows.
     */
    override fun onWindowCreated(view: View) {
        area = view.findViewById(R.id.area)
        number = view.findViewById(R.id.number)
        pwm_coef = view.findViewById(R.id.pwm_coef)
        pwm_min = view.findViewById(R.id.pwm_min)
        voltage = view.findViewById(R.id.voltage)

        contentPanel = view.findViewById(R.id.contentPanel)
        loadPanel = view.findViewById(R.id.loadPanel)

        view.findViewById<View>(R.id.closeWindow).setOnClickListener { close() }

        loading(true)
        getDeviceInfo()
    }

    /**
     * Hides one panel and shows the other. The first child of loadPanel is cast to ICircleLoader
     * to start or stop its animation.
     */
    fun loading(loading: Boolean) {
        if (loading) {
            contentPanel?.visibility = View.GONE
            loadPanel?.visibility = View.VISIBLE
            (loadPanel?.getChildAt(0) as ICircleLoader).startAnimation()
        } else {
            contentPanel?.visibility = View.VISIBLE
            loadPanel?.visibility = View.GONE
            (loadPanel?.getChildAt(0) as ICircleLoader).stopAnimation()
        }
    }

    fun getDeviceInfo() {
        server.requestDeviceDebug(device, object: DeviceProvider.IResponsePacked {
            override fun timeout() {

            }

            // Two bytes are read at each of offsets 0 and 2, and one byte at each of offsets 4 to
            // 7, so at least eight bytes are needed. Masking with 0xff reads each byte as
            // unsigned: a byte 0x96 gives 150 rather than -106.
            override fun response(pack: ByteArray) {
                // Two little-endian 16-bit values followed by four unsigned bytes
                val area = toInt16LE(pack, 0)
                val number = toInt16LE(pack, 2)
                val pwm_coef = pack[4].toInt() and 0xff
                val pwm_min = pack[5].toInt() and 0xff
                val voltage = pack[6].toInt() and 0xff
                val voltagef = pack[7].toInt() and 0xff

                updateFields(area, number, pwm_coef, pwm_min, voltage, voltagef)
                loading(false)
            }
        })
    }

    override fun onCreateView(asyncInflater: AsyncLayoutInflater?, listener: AsyncLayoutInflater.OnInflateFinishedListener) {

    }

    override fun onPreloadCreated(view: View?) {

    }

    /**
     * Because attachToRoot is true, inflate adds the debug layout to parent and returns parent.
     */
    override fun onCreatePreloadView(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(R.layout.slide_device_debug, parent, true)
    }

    override fun onWindowShow() {

    }

    override fun onWindowHide() {

    }

    fun parseBool(b: Boolean) : String {
        return if (b) {
            "Enable"
        } else "Disable"
    }

    /**
     * Voltage is written as whole part, a comma, then the fraction part as a plain number. For
     * example, voltage 12 and voltagef 5 display as "12,5".
     */
    fun updateFields(w_area: Int, w_number: Int, w_pwm_coef: Int, w_pwm_min: Int, w_voltage: Int, w_voltagef: Int) {
        this.area?.text = w_area.toString()
        this.number?.text = w_number.toString()
        this.pwm_coef?.text = w_pwm_coef.toString()
        this.pwm_min?.text = w_pwm_min.toString()
        this.voltage?.text = w_voltage.toString() + "," + w_voltagef.toString()
    }
}
