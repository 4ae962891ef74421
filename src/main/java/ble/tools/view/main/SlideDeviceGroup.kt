/*
 * Slide-in window where the user picks which of sixteen groups a device belongs to, stored as a
 * bitmask with one bit per group. When the window is created, sixteen CheckBoxText controls are
 * collected in a fixed order, labelled from the server's group list and set from device.group.
 * Each toggle rebuilds the working mask mGroup from all boxes. The save button hands the device's
 * name and mGroup to the events listener and closes the window. The class also holds password-area
 * switching, a loading overlay and a device debug request whose response is decoded into six
 * numbers.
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
import ble.tools.view.base.control.CheckBoxText
import ble.tools.view.base.control.ICircleLoader
import ble.tools.view.server.ServerViewModel

import sylario.widget.window.SlideWindow

class SlideDeviceGroup(ctx: Context,
                       val device: Device,
                       val container: ViewGroup,
                       val server: ServerViewModel,
                       val events: WindowDevice.IDevice) : SlideWindow(ctx, container, false) {
    var showing = false
    var setPasswordArea: View? = null
    var removePasswordArea: View? = null
    var contentPanel: View? = null
    var loadPanel: ViewGroup? = null
    /**
     * Working group bitmask edited by the checkboxes, where bit n set means list entry n is
     * checked. It is seeded from device.group when the window is created and only leaves this
     * class when save is pressed.
     */
    var mGroup = 0

    override fun onWindowCreated(view: View) {
        mGroup = device.group
        view.findViewById<View>(R.id.closeWindow).setOnClickListener {
            close()
        }
        view.findViewById<View>(R.id.saveGroupButton).setOnClickListener {
            // The name is passed through unchanged, so only the group mask differs; for example,
            // with gr1 and gr3 checked, mGroup is 5.
            events.onDeviceUpdateGroupName(device, device.name, mGroup)
            close()
        }
        // The order of adding fixes the bit each box controls: list index n maps to bit n, so gr1
        // is bit 0 and gr16 is bit 15.
        mGroups.add(view.findViewById(R.id.gr1))
        mGroups.add(view.findViewById(R.id.gr2))
        mGroups.add(view.findViewById(R.id.gr3))
        mGroups.add(view.findViewById(R.id.gr4))
        mGroups.add(view.findViewById(R.id.gr5))
        mGroups.add(view.findViewById(R.id.gr6))
        mGroups.add(view.findViewById(R.id.gr7))
        mGroups.add(view.findViewById(R.id.gr8))

        mGroups.add(view.findViewById(R.id.gr9))
        mGroups.add(view.findViewById(R.id.gr10))
        mGroups.add(view.findViewById(R.id.gr11))
        mGroups.add(view.findViewById(R.id.gr12))
        mGroups.add(view.findViewById(R.id.gr13))
        mGroups.add(view.findViewById(R.id.gr14))
        mGroups.add(view.findViewById(R.id.gr15))
        mGroups.add(view.findViewById(R.id.gr16))

        updateEvent()
        for ((i, m) in mGroups.withIndex()) {
            m.tag = i
            mGroups[i].setOnChangeCallback(object : CheckBoxText.Callbacks {
                override fun onChange(checked: Boolean) {
                    // Rebuild the group bitmask from all checked boxes
                    mGroup = 0
                    // The mask is recomputed from every box rather than flipping one bit, so
                    // mGroup always matches the boxes; for example, boxes 0 and 3 checked give 1
                    // or 8 = 9.
                    for (n in mGroups.indices) {
                        if (mGroups[n].isChecked) {
                            mGroup = mGroup or (1 shl n)
                        }
                    }
                }
            })
            // Index i reads the server's group list, so that list needs at least sixteen entries;
            // the #{NAME} placeholder is replaced with the localized no-name text.
            mGroups[i].textSwitch = server.groupsManager.groups[i].name.replace("#{NAME}", ctx.getString(R.string.group_noname))
        }
        updateContent()
    }

    private val mGroups = ArrayList<CheckBoxText>()

    fun updateContent() {

        for (i in mGroups.indices) {
            // Tests bit i of the device's stored mask, not mGroup; for example, group 6 (binary
            // 110) checks boxes 1 and 2 and clears the rest. A box is only changed and invalidated
            // when its state differs.
            if (device.group and (1 shl i) != 0) {
                if (!mGroups[i].isChecked) {
                    mGroups[i].isChecked = true
                    mGroups[i].invalidate()
                }
            } else {
                if (mGroups[i].isChecked) {
                    mGroups[i].isChecked = false
                    mGroups[i].invalidate()
                }
            }
        }

    }

    fun updateEvent() {
        // device.sign picks which password area is shown: a signed device offers removal, while an
        // unsigned one offers setting a password.
        if (device.sign) {
            setPasswordArea?.visibility = View.GONE
            removePasswordArea?.visibility = View.VISIBLE
        } else {
            setPasswordArea?.visibility = View.VISIBLE
            removePasswordArea?.visibility = View.GONE
        }
    }

    fun loading(loading: Boolean) {
        // The first child of loadPanel must be an ICircleLoader, and its animation runs only while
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
                        // Offsets 0 and 2 go through toInt16LE, while bytes 4 to 7 are masked with
                        // 0xFF so they read as 0..255 instead of signed (byte -1 becomes 255). The
                        // packet must be at least eight bytes long.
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

    /**
     * Maps a flag to the display text "Enable" or "Disable".
     */
    fun parseBool(v: Boolean) = if (v) "Enable" else "Disable"

    fun updateFields(w_area: Int, w_number: Int, w_pwm_coef: Int, w_pwm_min: Int, w_voltage: Int, w_voltagef: Int) {

    }

    override fun onWindowHide() {
        // showing follows these two lifecycle callbacks and is the value isShow returns.
        showing = false
    }

    override fun onWindowShow() {
        showing = true
    }

    fun isShow(): Boolean {
        return showing
    }

    override fun onCreateView(inflater: AsyncLayoutInflater?, callback: AsyncLayoutInflater.OnInflateFinishedListener) {
    }

    override fun onCreatePreloadView(inflater: LayoutInflater, parent: ViewGroup): View {
        // With attachToRoot set to true, the layout is added to parent and inflate returns parent
        // itself, not the layout's own root view.
        return inflater.inflate(R.layout.slide_device_group, parent, true)
    }

    override fun onPreloadCreated(view: View?) {

    }
}
