/*
 * Shows four device counters in a sliding window. When the window is created it binds its text
 * views, shows the loading panel and asks the server view model for the device's counters. The
 * packed reply is decoded into four numbers and written to the text views, and only then does the
 * content panel replace the loader. The views stay null until onWindowCreated runs, so loading and
 * updateFields have nothing to change before it.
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

class SlideCountersDevice(ctx: Context, val device: Device, val container: ViewGroup, val server: ServerViewModel) : SlideWindow(ctx, container, false) {

    var contentPanel: View? = null
    var loadPanel: ViewGroup? = null
    var runh: TextView? = null
    var runonh: TextView? = null
    var pwr_cycles: TextView? = null
    var lon_cycles: TextView? = null

    /**
     * The views are bound before the request is sent so that the response callback finds them, and
     * loading(true) comes first so that the loader is visible while the device answers.
     */
    override fun onWindowCreated(view: View) {
        runh = view.findViewById(R.id.runh)
        runonh = view.findViewById(R.id.runonh)
        pwr_cycles = view.findViewById(R.id.pwr_cycles)
        lon_cycles = view.findViewById(R.id.lon_cycles)

        contentPanel = view.findViewById(R.id.contentPanel)
        loadPanel = view.findViewById(R.id.loadPanel)

        view.findViewById<View>(R.id.closeWindow).setOnClickListener { close() }

        loading(true)
        getDeviceInfo()
    }

    /**
     * Swaps which panel is visible and starts or stops the loader. The loader must be the first
     * child of loadPanel and must implement ICircleLoader.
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
        server.requestDeviceCounters(device, object: DeviceProvider.IResponsePacked {
            override fun timeout() {

            }

            // Reads two bytes at each of offsets 0, 2, 4 and 6, so the packet must hold at least
            // eight bytes. For example, bytes 0x2C 0x01 at offset 0 give runh 300. loading(false)
            // runs after updateFields, so the content panel appears already filled.
            override fun response(pack: ByteArray) {
                // Four little-endian 16-bit counters
                val runh = toInt16LE(pack, 0)
                val runonh = toInt16LE(pack, 2)
                val pwr_cycles = toInt16LE(pack, 4)
                val lon_cycles = toInt16LE(pack, 6)
                updateFields(runh, runonh, pwr_cycles, lon_cycles)
                loading(false)
            }
        })
    }

    override fun onCreateView(asyncInflater: AsyncLayoutInflater?, listener: AsyncLayoutInflater.OnInflateFinishedListener) {

    }

    override fun onPreloadCreated(view: View?) {

    }

    /**
     * With attachToRoot set to true, inflate adds the layout to parent and returns parent itself,
     * not the root of the layout.
     */
    override fun onCreatePreloadView(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(R.layout.slide_device_cunters, parent, true)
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
     * Each value is written as a plain decimal string.
     */
    fun updateFields(w_runh: Int, w_runonh: Int, w_pwr_cycles: Int, w_lon_cycles: Int) {
        this.runh?.text = w_runh.toString()
        this.runonh?.text = w_runonh.toString()
        this.pwr_cycles?.text = w_pwr_cycles.toString()
        this.lon_cycles?.text = w_lon_cycles.toString()
    }
}
