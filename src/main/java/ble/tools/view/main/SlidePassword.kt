/*
 * Slide-in window for a device's password. It shows either a set-password or a remove-password
 * area depending on device.sign and forwards button taps to the events listener, which does the
 * actual password work. onWindowCreated looks up the area, content and loading views before
 * calling updateEvent, because the visibility switch works through those nullable references. It
 * also holds a loading overlay, a show/hide flag and a device debug request whose eight-byte
 * response is decoded into six numbers.
 */
package ble.tools.view.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.asynclayoutinflater.view.AsyncLayoutInflater

import ble.tools.R
import ble.tools.models.Device
import ble.tools.models.DeviceProvider
import ble.tools.utils.toInt16LE
import ble.tools.view.base.control.ICircleLoader
import ble.tools.view.server.ServerViewModel

import sylario.widget.window.SlideWindow

class SlidePassword(ctx: Context, val device: Device,
    val container: ViewGroup,
    val server: ServerViewModel,
    val events: WindowDevice.IDevice) : SlideWindow(ctx, container, false) {

    var showing = false

    override fun onWindowCreated(view: View) {
		// These lookups must come before updateEvent, whose safe calls skip any view that is still
		// null.
		setPasswordArea = view.findViewById(R.id.setPasswordArea)
        removePasswordArea = view.findViewById(R.id.removePasswordArea)
        contentPanel = view.findViewById(R.id.contentPanel)
        loadPanel = view.findViewById(R.id.loadPanel)
        view.findViewById<View>(R.id.closeWindow).setOnClickListener {
            close()
        }

        view.findViewById<View>(R.id.setPassword).setOnClickListener {
            // Only reports the tap; neither button closes the window.
            events.onDevicePassword(device)
        }
        view.findViewById<View>(R.id.removePassword).setOnClickListener {
            events.onResetPassword(device)
        }

        updateEvent()
    }
	
	var setPasswordArea: View? = null
    var removePasswordArea: View? = null
    var contentPanel: View? = null
    var loadPanel: ViewGroup? = null

    fun updateEvent() {
        // Signed devices show the remove option and unsigned ones show the set option, so exactly
        // one of the two areas is visible.
        if (device.sign) {
            setPasswordArea?.visibility = View.GONE
            removePasswordArea?.visibility = View.VISIBLE
        } else {
            setPasswordArea?.visibility = View.VISIBLE
            removePasswordArea?.visibility = View.GONE
        }
    }
	
    fun loading(loading: Boolean) {
        // The first child of loadPanel must be an ICircleLoader; the spinner animates only while
        // the content panel is hidden.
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
        server.requestDeviceDebug(device,
            object : DeviceProvider.IResponsePacked {
                override fun response(pack: ByteArray) {
                    // Offsets 0 and 2 are read through toInt16LE, and bytes 4 to 7 are masked with
                    // 0xFF to give 0..255 (byte -1 becomes 255). The response must hold at least
                    // eight bytes, and the overlay is cleared afterwards.
                    updateFields(toInt16LE(pack, 0),
                        toInt16LE(pack, 2),
                        pack[4].toInt() and 0xFF,
                        pack[5].toInt() and 0xFF,
                        pack[6].toInt() and 0xFF,
                        pack[7].toInt() and 0xFF)
                    loading(false)
                }

                override fun timeout() {

                }
            })
    }

    fun parseBool(v: Boolean) = if (v) "Enable" else "Disable"

    fun updateFields(w_area: Int, w_number: Int, w_pwm_coef: Int, w_pwm_min: Int, w_voltage: Int, w_voltagef: Int) {

    }

    override fun onWindowShow() {
        // The showing flag is set here and cleared in onWindowHide, and isShow reports it.
        showing = true
    }

    override fun onWindowHide() {
        showing = false
    }

    fun isShow(): Boolean {
        return showing
    }

    override fun onCreateView(inflater: AsyncLayoutInflater?, callback: AsyncLayoutInflater.OnInflateFinishedListener) {
    }

    override fun onCreatePreloadView(inflater: LayoutInflater, parent: ViewGroup): View {
        // Inflating with attachToRoot set to true adds the layout to parent and returns parent,
        // not the layout's root.
        return inflater.inflate(R.layout.slide_change_password, parent, true)
    }

    override fun onPreloadCreated(view: View?) {

    }

}
