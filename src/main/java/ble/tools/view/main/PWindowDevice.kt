/*
 * Shows a popup editor for one device: its name, address, signal, color, brightness, password
 * state and sixteen group checkboxes. onCreateView inflates the layout asynchronously, and
 * onWindowCreated then binds the views, wires the listeners and sets isCreated. setDevice and
 * setGroups must run before the window is shown, because onWindowBeforeShow reads mDevice and
 * groupNames. Group membership is held as a bit mask in vDeviceGroup, which is rebuilt from the
 * checkboxes on every change and copied back into them on show. Save, password, reset and power
 * choices are passed to the events listener.
 */
package ble.tools.view.main

import android.content.Context
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import ble.tools.R
import ble.tools.data.groups.DGroup
import ble.tools.data.groups.GroupNumbers
import ble.tools.models.Device
import ble.tools.utils.getMacAddresString
import ble.tools.view.base.control.CheckBoxText
import sylario.widget.window.OptionWindow
import sylario.widget.window.OptionWindowItem
import sylario.widget.window.PopupWindow

class PWindowDevice(ctx: Context, container: ViewGroup) : PopupWindow(ctx, container) {

    private lateinit var timer: CountDownTimer
    val mGroups: ArrayList<CheckBoxText> = ArrayList()
    lateinit var isPasswordSuccess: View
    var showNewDevice = false
    lateinit var mDevice: Device
    var events: WindowDevice.IDevice? = null
    var isPasswordNotNull = false
    lateinit var name: EditText
    lateinit var address: TextView
    lateinit var rssi: TextView
    lateinit var rgb: TextView
    lateinit var brightness: TextView
    lateinit var setPasswordButton: FrameLayout
    /**
     * Set in onWindowBeforeShow; updateDeviceInfo does nothing until it is true, so live updates
     * cannot touch views that have not been filled yet.
     */
    var isShowWindow = false
    /**
     * Becomes true only at the end of onWindowCreated, after every lateinit view has been bound.
     */
    var isCreated = false
    var vColor: Int = 0
    var vBrightness: Int = 0
    var vTemperature: Int = 0
    /**
     * Bit mask of group membership, made by OR-ing GroupNumbers.code entries. setDevice seeds it,
     * the checkbox callbacks rebuild it, and Save sends it.
     */
    var vDeviceGroup: Int = 0
    lateinit var rf_power: TextView
    lateinit var blockGroupPanel: FrameLayout
    /**
     * Secondary list for choosing the power level; it is initialised together with the main layout
     * in onCreateView.
     */
    var optionWindow: OptionWindow = OptionWindow(ctx,container)
    lateinit var packCounter: TextView
    lateinit var btnSave: TextView
    var groupNames = ArrayList<DGroup>()
    lateinit var btnCancel: TextView
    lateinit var screen: FrameLayout
    lateinit var resetPassword: View
    /**
     * Changes visibility only when it is out of step with mDevice.sign. A signed device hides the
     * set-password button and shows the success mark, and an unsigned device does the reverse. If
     * the button is in any state other than VISIBLE or GONE, neither branch applies.
     */
    fun checkLampPasswordSet() {
        if (mDevice.sign) {
            if (setPasswordButton.visibility == View.VISIBLE) {
                setPasswordButton.visibility = View.GONE
                isPasswordSuccess.visibility = View.VISIBLE
            }
        } else {
            if (setPasswordButton.visibility == View.GONE) {
                setPasswordButton.visibility = View.VISIBLE
                isPasswordSuccess.visibility = View.GONE
            }
        }
    }

    fun setGroups(groups: ArrayList<DGroup>) {
        groupNames = groups
    }

    /**
     * Copies the group mask, color, brightness and temperature into local fields, so checkbox
     * edits change vDeviceGroup and not device.group.
     */
    fun setDevice(device: Device, isPassword: Boolean) {
        this.isPasswordNotNull = isPassword
        this.mDevice = device
        vDeviceGroup = device.group
        vColor = mDevice.getColorRGBInt()
        vBrightness = mDevice.pwm
        vTemperature = mDevice.pwm_ct
    }

    fun setEvent(mEvents: WindowDevice.IDevice) {
        this.events = mEvents
    }

    override fun onWindowBeforeShow() {
        // The view may still be inflating asynchronously, so filling it now would touch unbound
        // lateinit fields.
        if (!isCreated)
            return

        isShowWindow = true
        name.setText(mDevice.name, TextView.BufferType.EDITABLE)
        address.text = getMacAddresString(mDevice.address)
        // Readings below -150 show as a dash. For example, rssi -160 gives "-", while rssi -70
        // with packCounter 12 gives "-70dBm/12".
        if (mDevice.rssi < -150) {
            rssi.text = "-"
        } else {
            rssi.text = "${mDevice.rssi}dBm" + "/" + "${mDevice.packCounter}"
        }
        updateGroupChecker()
        // The panel is shown when setDevice was called with isPassword false and is hidden
        // otherwise.
        if (!isPasswordNotNull) {
            this.blockGroupPanel.visibility = View.VISIBLE
        } else {
            this.blockGroupPanel.visibility = View.GONE
        }
        rgb.text = mDevice.getColorHexString()
        brightness.text = "${mDevice.pwm}%/${mDevice.pwm_ct}%"
        checkLampPasswordSet()
    }

    override fun onWindowHide() {
    }

    override fun onCreateView(inflater: AsyncLayoutInflater, listener: AsyncLayoutInflater.OnInflateFinishedListener) {
        inflater.inflate(R.layout.window_device_x, null, listener)
        optionWindow.asyncInit()
    }

    override fun onWindowCreated(view: View) {
        // The six labels map to list positions 0 to 5, and the item text is not used beyond
        // display.
        var powers = arrayListOf("dBm 0", "dBm 1", "dBm 2", "dBm 3", "dBm 4", "dBm 5").mapIndexed { index: Int, s: String ->
            OptionWindowItem(s)
        }
        optionWindow.setupItems(ArrayList(powers))
        optionWindow.events = object:OptionWindow.IOptionWindowClick{
            override fun onItemSelect(value: Int) {
                // The selected position is offset by 7 before it is sent, so picking "dBm 2"
                // (position 2) reports 9.
                events?.onChangeDevicePower(mDevice, value+7)
            }

            override fun onWindowClose() {

            }

        }
        name = view.findViewById(R.id.name)
        blockGroupPanel = view.findViewById(R.id.blockGroupPanel)
        btnCancel = view.findViewById(R.id.cancel)
        btnSave = view.findViewById(R.id.save)
        rgb = view.findViewById(R.id.rgb)
        rssi = view.findViewById(R.id.rssi)
        brightness = view.findViewById(R.id.brightness)
        rf_power = view.findViewById(R.id.rf_power)
        address = view.findViewById(R.id.address)
        setPasswordButton = view.findViewById(R.id.setPasswordButton)
        isPasswordSuccess = view.findViewById(R.id.isPasswordSuccess)
        resetPassword = view.findViewById(R.id.resetPassword)
        btnCancel.setOnClickListener {
            hide()
        }
        setPasswordButton.setOnClickListener {
            if (events != null)
                events?.onDevicePassword(mDevice)
        }

        btnSave.setOnClickListener {
            if (events != null) {
                // The name is written into the local Device first and then passed along with the
                // current group mask. With no listener set, Save neither writes anything nor
                // closes the window.
                mDevice.name = name.text.toString()
                events?.onDeviceUpdateGroupName(mDevice, name.text.toString(), vDeviceGroup)
                hide()
            }
        }
        view.findViewById<View>(R.id.changePower).setOnClickListener{
            optionWindow.show()
        }
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr1))
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr2))
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr3))
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr4))
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr5))
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr6))
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr7))
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr8))
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr9))
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr10))
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr11))
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr12))
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr13))
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr14))
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr15))
        mGroups.add(view.findViewById<CheckBoxText>(R.id.gr16))

        // Each checkbox's tag holds its index, and its label starts as "Группа N" until
        // updateGroupChecker replaces it with the name from groupNames.
        for (i in mGroups.indices) {
            mGroups[i].tag = i
            mGroups[i].setOnChangeCallback(object : CheckBoxText.Callbacks {
                override fun onChange(checked: Boolean) {
                    // The mask is rebuilt from every box rather than by toggling one bit, so it
                    // always matches the full checked state. With boxes 1 and 3 checked, it equals
                    // code[0] or code[2].
                    vDeviceGroup = 0
                    for (i in mGroups.indices) {
                        if (mGroups[i].isChecked) {
                            vDeviceGroup = vDeviceGroup or GroupNumbers.code[i]
                        }
                    }
                }

            })
            mGroups[i].textSwitch = "Группа ${i + 1}"
        }
        resetPassword.setOnClickListener {
            if (events != null) {
                events?.onResetPassword(mDevice)
            }
        }
        isCreated = true
    }

    /**
     * Refreshes only the readings that can change while the window is open. Unlike
     * onWindowBeforeShow, it also fills rf_power and leaves the name and groups untouched.
     */
    fun updateDeviceInfo() {
        if (!isShowWindow)
            return

        if (mDevice.rssi < -150) {
            rssi.text = "-"
        } else {
            rssi.text = "${mDevice.rssi}dBm" + "/" + "${mDevice.packCounter}"
        }

        checkLampPasswordSet()
        rf_power.text = mDevice.rfPower
        rgb.text = mDevice.getColorHexString()
        brightness.text = "${mDevice.pwm}%/${mDevice.pwm_ct}%"
    }

    override fun onWindowShow() {
        showNewDevice = true
    }

    /**
     * Expects groupNames and GroupNumbers.code to have at least as many entries as mGroups
     * (sixteen after creation); a shorter list throws on indexing. A box is invalidated only when
     * its label or checked state actually changed.
     */
    fun updateGroupChecker() {
        for (i in mGroups.indices) {
            var redraw = false
            if (mGroups[i].textSwitch != (groupNames[i].name)) {
                mGroups[i].textSwitch = groupNames[i].name
                redraw = true
            }
            if (vDeviceGroup and GroupNumbers.code[i] != 0) {
                if (!mGroups[i].isChecked) {
                    mGroups[i].isChecked = true
                    redraw = true
                }
            } else {
                if (mGroups[i].isChecked) {
                    mGroups[i].isChecked = false
                    redraw = true
                }
            }
            if (redraw)
                mGroups[i].invalidate()
        }
    }

    /**
     * Declared in this class, while the events field is typed as WindowDevice.IDevice, so this
     * interface is not the one the listener calls here use.
     */
    interface IDevice {
        fun onDevicePassword(device: Device)
        fun onDeviceUpdateGroupName(device: Device, name: String, group: Int)
        fun onResetPassword(device: Device)
    }
}
