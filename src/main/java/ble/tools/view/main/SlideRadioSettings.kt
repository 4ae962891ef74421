/*
 * Shows a sliding panel with a device's radio settings (transmit power, whether retransmission is
 * on, and the retransmission interval) and lets the user change each one. When the window is
 * created it wires the buttons, shows the loader and asks the server for the current values. Every
 * reply, to that query or to a change, carries the same three bytes; it goes through updateFields
 * and then hides the loader. The three change methods share one OptionWindow, and each replaces
 * its items and click handler before showing it, so only the most recently opened list's handler
 * is active.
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
import ble.tools.view.base.control.ICircleLoader
import ble.tools.view.server.ServerViewModel

import sylario.widget.window.OptionWindow
import sylario.widget.window.OptionWindowItem
import sylario.widget.window.SlideWindow

class SlideRadioSettings(
    ctx: Context,
    val device: Device,
    val container: ViewGroup,
    val server: ServerViewModel,
) : SlideWindow(ctx, container, false) {

    /**
     * These views are looked up in onWindowCreated and stay null until then, so the ?. writes in
     * updateFields and loading do nothing before that.
     */
    var rfPower: TextView? = null
    var retrans: TextView? = null
    var interval: TextView? = null
    var contentPanel:View? = null
    var loadPanel:ViewGroup? = null

    /**
     * A single option list is reused by all three change dialogs, and each dialog overwrites its
     * items and events.
     */
    var optionWindow:OptionWindow

    /**
     * Binds the views, attaches the four button handlers, then starts the first fetch with the
     * loader visible.
     */
    override fun onWindowCreated(view: View) {
        optionWindow.asyncInit()
        rfPower = view.findViewById(R.id.rfPower)
        retrans = view.findViewById(R.id.retrans)
        interval = view.findViewById(R.id.interval)
        contentPanel = view.findViewById(R.id.contentPanel)
        loadPanel = view.findViewById(R.id.loadPanel)

        view.findViewById<View>(R.id.changeRFPower).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                changeDBM()
            }
        })
        view.findViewById<View>(R.id.changeRetrans).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                changeRetransEnabled()
            }
        })
        view.findViewById<View>(R.id.changeInterval).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                changeRetransTime()
            }
        })
        view.findViewById<View>(R.id.closeWindow).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                close()
            }
        })

        // Content stays hidden until the first response arrives or the request times out.
        loading(true)
        getDeviceInfo()
    }

    /**
     * Switches between the loader and the content. The first child of loadPanel is cast to
     * ICircleLoader without a check, so the layout must put the loader there.
     */
    fun loading(l:Boolean){
        if(l){
            contentPanel?.visibility = View.GONE
            loadPanel?.visibility = View.VISIBLE
            (loadPanel?.getChildAt(0) as ICircleLoader).startAnimation()
        }
        else{
            contentPanel?.visibility = View.VISIBLE
            loadPanel?.visibility = View.GONE
            (loadPanel?.getChildAt(0) as ICircleLoader).stopAnimation()
        }
    }

    fun getDeviceInfo(){
        server.requestDeviceRFInfo(device, object: DeviceProvider.IResponsePacked {
            // Response bytes: power code, retransmission-disabled flag, interval in 100 ms units
            override fun response(res: ByteArray) {
                val pwr = res[0].toInt()
                // A flag byte of 1 means retransmission is off, so en is true for any other value;
                // for example, 0 shows "Enable".
                val en = !(res[1].toInt() == 1)
                // An interval byte of 30 becomes 3000 ms.
                val resptime = res[2].toInt() * 100
                updateFields(pwr,en,resptime)
                loading(false)
            }
            override fun timeout() {
                loading(false)
            }
        })
    }

    /**
     * Maps power codes 0x07..0x0C onto 0..5; for example, 0x0A gives "3dbm". Any other code leaves
     * parse at 0 and also shows "0dbm".
     */
    fun parseRFPower(f:Int):String{
        var parse = 0
        when(f){
            0x07->parse = 0
            0x08->parse = 1
            0x09->parse = 2
            0x0A->parse = 3
            0x0B->parse = 4
            0x0C->parse = 5
        }
        return "${parse}dbm"
    }

    fun parseBool(f:Boolean):String{
        return if(f) "Enable" else "Disable"
    }

    fun updateFields(power:Int, retr:Boolean,time:Int){
        rfPower?.text = parseRFPower(power)
        retrans?.text = parseBool(retr)
        interval?.text = ("$time" + "ms")
    }

    fun changeDBM(){
        val listLocal = arrayListOf<OptionWindowItem>()
        val arrayLocalItems = arrayListOf<String>("dBm 0","dBm 1","dBm 2","dBm 3","dBm 4","dBm 5")
        arrayLocalItems.forEach{ listLocal.add(OptionWindowItem(it)) }

        // Items and events must both be set before show, because both still hold whatever the
        // previous change dialog left.
        optionWindow.setupItems(listLocal)
        optionWindow.events = object: OptionWindow.IOptionWindowClick {
            override fun onWindowClose() {}
            // index is the list position. Picking "dBm 2" gives 2, which is sent as 0x09, and
            // parseRFPower turns that back into "2dbm".
            override fun onItemSelect(index: Int) {
                loading(true)

                // Power codes start at 0x07 for 0 dBm
                server.requestSetDeviceRFPower(
                    device,index + 0x07, object : DeviceProvider.IResponsePacked{
                        override fun response(res: ByteArray) {
                            // Set replies use the same three-byte layout as the initial query, so
                            // all three fields refresh, not just power.
                            val pwr = res[0].toInt()
                            val en = !(res[1].toInt() == 1)
                            val resptime = res[2].toInt() * 100
                            updateFields(pwr,en,resptime)
                            loading(false)
                        }
                        // On timeout the old values show again, and the change can be retried.
                        override fun timeout() {
                            loading(false)
                        }
                    })
            }
        }
        optionWindow.show()
    }

    fun changeRetransTime(){
        val listLocal = arrayListOf<OptionWindowItem>()
        val arrayLocalItems = arrayListOf<String>("500ms","1000ms","2000ms","3000ms","4000ms","5000ms")
        arrayLocalItems.forEach{ listLocal.add(OptionWindowItem(it)) }

        optionWindow.setupItems(listLocal)
        optionWindow.events = object: OptionWindow.IOptionWindowClick {
            override fun onWindowClose() {}
            override fun onItemSelect(index: Int) {
                loading(true)

                // Interval is sent in 100 ms units
                val interval = if(index != 0) (index * 10) else 5

                // Position 0 ("500ms") sends 5, and the others send index*10. For example,
                // "3000ms" at position 3 sends 30, which the reply decodes back to 3000 ms.
                server.requestSetDeviceRetranslationTime(
                    device,interval, object : DeviceProvider.IResponsePacked{
                        override fun response(res: ByteArray) {
                            val pwr = res[0].toInt()
                            val en = !(res[1].toInt() == 1)
                            val resptime = res[2].toInt() * 100
                            updateFields(pwr,en,resptime)
                            loading(false)
                        }
                        override fun timeout() {
                            loading(false)
                        }
                    })
            }
        }
        optionWindow.show()
    }

    fun changeRetransEnabled(){
        val listLocal = arrayListOf<OptionWindowItem>()
        val arrayLocalItems = arrayListOf<String>("Enable","Disable")
        arrayLocalItems.forEach{ listLocal.add(OptionWindowItem(it)) }

        optionWindow.setupItems(listLocal)
        optionWindow.events = object: OptionWindow.IOptionWindowClick {
            override fun onWindowClose() {}
            override fun onItemSelect(index: Int) {
                loading(true)

                // Position 0 is "Enable" and 1 is "Disable", and the index is sent unchanged. This
                // matches the reply flag, where 1 means disabled.
                server.requestSetDeviceRetranslationEnableDisable(
                    device,index, object : DeviceProvider.IResponsePacked{
                    override fun response(res: ByteArray) {
                        val pwr = res[0].toInt()
                        val en = !(res[1].toInt() == 1)
                        val resptime = res[2].toInt() * 100
                        updateFields(pwr,en,resptime)
                        loading(false)
                    }
                    override fun timeout() {
                        loading(false)
                    }
                })
            }
        }
        optionWindow.show()
    }

    /**
     * These SlideWindow hooks need no work here.
     */
    override fun onPreloadCreated(view: View?) {}
    override fun onWindowShow() {}
    override fun onWindowHide() {}

    /**
     * optionWindow has no initializer, so it is assigned here during construction. onWindowCreated
     * calls asyncInit on it.
     */
    init{
        optionWindow = OptionWindow(ctx,container)
    }

    /**
     * No work here; the layout is inflated by onCreatePreloadView.
     */
    override fun onCreateView(inflater: AsyncLayoutInflater?,listener: AsyncLayoutInflater.OnInflateFinishedListener) {}
    /**
     * With attachToRoot true, inflate adds the layout to parent and returns parent itself, not the
     * layout's own root.
     */
    override fun onCreatePreloadView(inflater: LayoutInflater, parent: ViewGroup): View
        = inflater.inflate(R.layout.slide_radio_settings,parent,true)
}
