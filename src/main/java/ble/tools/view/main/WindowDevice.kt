/*
 * Shows a popup for one device in which the user edits its name, picks group membership with
 * sixteen checkboxes and starts password actions, passing the results to an IDevice listener. The
 * layout is inflated asynchronously at construction and handed over in onCreateView, so the window
 * must not be created before that inflation finishes. Callers set the device, the group names and
 * the listener first. onActivityCreated then binds the views and handlers, and onShowActivity
 * fills them from the device. vDeviceGroup is the shared bitmask: it is seeded from the device,
 * rebuilt on every checkbox change and sent on save.
 */
package ble.tools.view.main

import android.content.Context
import android.view.LayoutInflater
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
import ble.tools.view.base.PopupFragmentWindow
import ble.tools.view.base.control.CheckBoxText

class WindowDevice(ctx: Context, parent: ViewGroup) : PopupFragmentWindow(ctx, parent) {

    /**
     * When true, onShowActivity hides the group panel; when false, the panel is shown.
     */
    var isPasswordNotNull: Boolean = false
    lateinit var name: EditText
    lateinit var blockGroupPanel: FrameLayout
    lateinit var resetPassword: View
    lateinit var btnCancel: TextView
    lateinit var btnSave: TextView
    lateinit var setPasswordButton: FrameLayout
    lateinit var isPasswordSuccess: View
    lateinit var rgb: TextView
    lateinit var rssi: TextView
    lateinit var screen: FrameLayout
    lateinit var brightness: TextView
    lateinit var address: TextView
    lateinit var packCounter: TextView

    /**
     * Filled in layout order in onActivityCreated, so index i lines up with GroupNumbers.code[i]
     * and groupNames[i].
     */
    val mGroups = ArrayList<CheckBoxText>()

    var vColor: Int = 0
    var vBrightness: Int = 0
    var vTemperature: Int = 0
    lateinit var mDevice: Device
    var events: IDevice? = null

    /**
     * Group membership as an OR of GroupNumbers.code entries, one bit per checked box.
     */
    var vDeviceGroup: Int = 0
    /**
     * Stays null until the async inflation callback runs; onCreateView depends on it being set by
     * then.
     */
    var contentView: View? = null
    var groupNames = ArrayList<DGroup>()

    init {
        // Inflated without a parent; the view is attached later through onCreateView.
        AsyncLayoutInflater(context).inflate(
            R.layout.window_device,
            null,
            object : AsyncLayoutInflater.OnInflateFinishedListener {
                override fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
                    contentView = view
                }
            })
    }

    /**
     * Must run before the window is shown, because onShowActivity and every click handler read the
     * lateinit mDevice.
     */
    fun setDevice(device: Device, isPassword: Boolean) {
        this.isPasswordNotNull = isPassword
        this.mDevice = device
        vDeviceGroup = device.group

        vColor = mDevice.getColorRGBInt()
        vBrightness = mDevice.pwm
        vTemperature = mDevice.pwm_ct
    }

    /**
     * Keeps the caller's list itself rather than a copy. updateGroupChecker reads one entry per
     * checkbox from it, so it needs at least sixteen entries.
     */
    fun setGroups(groups: ArrayList<DGroup>) {
        groupNames = groups
    }

    fun setEvent(mEvents: IDevice) {
        events = mEvents
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // The !! throws if the window is created before onInflateFinished has stored the view.
        return contentView!!
    }

    override fun onActivityCreated(view: View) {
        name = view.findViewById(R.id.name)
        blockGroupPanel = view.findViewById(R.id.blockGroupPanel)
        btnCancel = view.findViewById(R.id.cancel)
        btnSave = view.findViewById(R.id.save)
        rgb = view.findViewById(R.id.rgb)
        rssi = view.findViewById(R.id.rssi)
        screen = view.findViewById(R.id.screen)
        brightness = view.findViewById(R.id.brightness)
        address = view.findViewById(R.id.address)
        setPasswordButton = view.findViewById(R.id.setPasswordButton)
        isPasswordSuccess = view.findViewById(R.id.isPasswordSuccess)
        resetPassword = view.findViewById(R.id.resetPassword)

        btnCancel.setOnClickListener{
            hide()
        }

        setPasswordButton.setOnClickListener{
            if (events != null) {
                events?.onDevicePassword(mDevice)
            }
        }

        // Renames the device in place and sends the current bitmask. With no listener set, nothing
        // happens and the popup stays open.
        btnSave.setOnClickListener {
            if (events != null) {
                mDevice.name = name.text.toString()
                events?.onDeviceUpdateGroupName(mDevice, name.text.toString(), vDeviceGroup)
                hide()
            }
        }

        // Tapping the screen view closes the popup, the same as Cancel.
        screen.setOnClickListener {
            hide()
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

        val size = mGroups.size
        // Gives each checkbox its index as tag, a callback that recomputes the whole mask, and a
        // numbered default label.
        for (i in 0 until size) {
            mGroups[i].tag = i
            mGroups[i].setOnChangeCallback(object : CheckBoxText.Callbacks {
                override fun onChange(on: Boolean) {
                    // Rebuild the group bitmask from all checked boxes
                    vDeviceGroup = 0
                    // Recomputed from scratch instead of toggling one bit, so the mask always
                    // matches the boxes. For example, with boxes 0 and 2 checked it becomes
                    // code[0] or code[2].
                    for (i in 0 until mGroups.size) {
                        if (mGroups[i].isChecked) {
                            vDeviceGroup = vDeviceGroup or GroupNumbers.code[i]
                        }
                    }
                }
            })
            // This numbered label is a placeholder; updateGroupChecker replaces it with the name
            // from groupNames on each show.
            mGroups[i].textSwitch = "Группа ${1 + i}"
        }

        resetPassword.setOnClickListener {
            if (events != null) {
                events?.onResetPassword(mDevice)
            }
        }
    }

    override fun onHideActivity() {
    }

    override fun onShowActivity() {
        name.setText(mDevice.name, TextView.BufferType.EDITABLE)
        address.text = getMacAddresString(mDevice.address)
        // Readings below -150 are shown as a dash. Otherwise rssi -70 with packCounter 12 is shown
        // as "-70dBm/12".
        if (mDevice.rssi < -150) {
            rssi.text = "-"
        } else {
            rssi.text = "${mDevice.rssi}dBm/${mDevice.packCounter}"
        }

        updateGroupChecker()

        if (!isPasswordNotNull) {
            blockGroupPanel.visibility = View.VISIBLE
        } else {
            blockGroupPanel.visibility = View.GONE
        }

        this.rgb.text = mDevice.getColorHexString()
        // Shows both levels as percentages, for example pwm 80 and pwm_ct 40 give "80%/40%".
        this.brightness.text = "${mDevice.pwm}%/${mDevice.pwm_ct}%"

        checkLampPasswordSet()
    }

    /**
     * Swaps the two views only when they are out of step with mDevice.sign, so repeat calls do
     * nothing. A button that is INVISIBLE is left alone by both branches.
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

    /**
     * Refreshes only the live readings and the password state. It leaves the name, groups and
     * panel unchanged so the user's edits survive.
     */
    fun updateDeviceInfo() {
        if (mDevice.rssi < -150) {
            rssi.text = "-"
        } else {
            rssi.text = "${mDevice.rssi}dBm/${mDevice.packCounter}"
        }

        checkLampPasswordSet()

        this.rgb.text = mDevice.getColorHexString()
        this.brightness.text = "${mDevice.pwm}%/${mDevice.pwm_ct}%"
    }

    /**
     * Syncs each checkbox label with groupNames and its checked state with its bit in
     * vDeviceGroup. Only boxes that actually changed are invalidated.
     */
    fun updateGroupChecker() {
        val size = mGroups.size
        for (i in 0 until size) {
            var needInvalidate = false
            if (mGroups[i].textSwitch != groupNames[i].name) {
                mGroups[i].textSwitch = groupNames[i].name
                needInvalidate = true
            }
            if((vDeviceGroup and GroupNumbers.code[i]) != 0){
                if (!mGroups[i].isChecked) {
                    mGroups[i].isChecked = true
                    needInvalidate = true
                }
            }else{
                if (mGroups[i].isChecked) {
                    mGroups[i].isChecked = false
                    needInvalidate = true
                }
            }

            if (needInvalidate) {
                mGroups[i].invalidate()
            }
        }
    }

    /**
     * Receives the user's actions. In this window, Save calls onDeviceUpdateGroupName, the
     * set-password button calls onDevicePassword, and the reset view calls onResetPassword.
     */
    interface IDevice {
        fun onDeviceUpdateName(device: Device, name: String, group: Int)
        fun onDeviceUpdateGroupName(device: Device, name: String, group: Int)
        fun onChangeDevicePower(device: Device, power: Int)
        fun onDevicePassword(device: Device)
        fun onResetPassword(device: Device)
    }
}
