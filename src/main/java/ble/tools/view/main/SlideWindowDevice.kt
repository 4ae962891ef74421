/*
 * A slide-out window that shows one device's details and lets the user rename it, pick a transmit
 * power and open sub-windows for radio settings, counters, debug, groups and password. setDevice
 * must run before the window is created, because onWindowCreated reads the lateinit mDevice to
 * fill the name, address and group preview. updateDeviceInfo then refreshes the labels from that
 * same Device object and forwards the refresh to an open password window. Power and name changes
 * go out through the callbacks given to setEvent; the only device field written here is the name.
 */
package ble.tools.view.main

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.asynclayoutinflater.view.AsyncLayoutInflater

import ble.tools.R
import ble.tools.data.groups.DGroup
import ble.tools.data.groups.GroupNumbers
import ble.tools.models.Device
import ble.tools.view.base.control.CheckBoxText
import ble.tools.view.base.control.GroupPreview
import ble.tools.view.server.ServerViewModel

import sylario.widget.window.OptionWindow
import sylario.widget.window.OptionWindowItem
import sylario.widget.window.SlideWindow

class SlideWindowDevice(ctx: Context, val container: ViewGroup, val server: ServerViewModel) : SlideWindow(ctx, container, false) {
    lateinit var address: TextView
    var isPasswordNotNull = false
    lateinit var mDevice: Device
    lateinit var passInfo: TextView
    lateinit var passIcon: ImageView
    var passwordSlide: SlidePassword? = null
    /**
     * Group bitmask copied in setDevice; updateGroupChecker tests it bit by bit, and
     * updateDeviceInfo does not refresh it.
     */
    var vDeviceGroup = 0
    lateinit var name: EditText
    lateinit var rgb: TextView
    lateinit var brightness: TextView
    lateinit var btnCancel: View
    var vColor = 0
    var vBrightness = 0
    var vTemperature = 0
    var events: WindowDevice.IDevice? = null
    lateinit var rssi: TextView
    var isCreated = false
    var optionWindow: OptionWindow = OptionWindow(ctx, container)
    /**
     * updateGroupChecker reads groupNames at the same index as each entry here, so groupNames must
     * hold at least as many items as this list.
     */
    val mGroups = ArrayList<CheckBoxText>()
    fun setEvent(mEvents: WindowDevice.IDevice) {
        this.events = mEvents
    }
    var groupNames: ArrayList<DGroup> = ArrayList()
    lateinit var groupPreview: GroupPreview
    fun setGroups(groups: ArrayList<DGroup>) {
        this.groupNames = groups
    }
    /**
     * Until this runs, mDevice is uninitialized and onWindowCreated or updateDeviceInfo would
     * throw UninitializedPropertyAccessException.
     */
    fun setDevice(device: Device, isPassword: Boolean) {
        this.isPasswordNotNull = isPassword
        this.mDevice = device
        this.vDeviceGroup = this.mDevice.group
        this.vColor = this.mDevice.getColorRGBInt()
        this.vBrightness = this.mDevice.pwm
        this.vTemperature = this.mDevice.pwm_ct
    }

    override fun onCreateView(inflater: AsyncLayoutInflater?, listener: AsyncLayoutInflater.OnInflateFinishedListener) {

    }

    override fun onPreloadCreated(view: View?) {

    }

    override fun onCreatePreloadView(inflater: LayoutInflater, parent: ViewGroup): View {
        // Because attachToRoot is true, inflate returns parent rather than the root of the
        // inflated layout.
        return inflater.inflate(R.layout.slide_window_device, parent, true)
    }
    override fun onWindowCreated(view: View) {
        val listDBM = arrayListOf("dBm 0", "dBm 1", "dBm 2", "dBm 3", "dBm 4", "dBm 5")
        val list = ArrayList<OptionWindowItem>()
        // Six items, labelled from "dBm 0" to "dBm 5", so the selected index runs from 0 to 5.
        for (i in 0..5)
            list.add(OptionWindowItem(listDBM[i]))
        optionWindow.setupItems(list)
        optionWindow.events = object : OptionWindow.IOptionWindowClick {
            override fun onItemSelect(value: Int) {
                // The index is shifted by 7 before it is sent, so picking "dBm 2" (index 2)
                // reports 9.
                events?.onChangeDevicePower(mDevice, value + 7)
            }
            override fun onWindowClose() {
            }
        }
        groupPreview = view.findViewById(R.id.groupPreview)
        view.findViewById<View>(R.id.radioSetting).setOnClickListener { openRadioSettings() }
        view.findViewById<View>(R.id.counters).setOnClickListener { openCounters() }
        view.findViewById<View>(R.id.debug).setOnClickListener { openDebug() }
        view.findViewById<View>(R.id.changeGroup).setOnClickListener { openGroups() }
        view.findViewById<View>(R.id.changePassword).setOnClickListener { openPasswordSettings() }
        name = view.findViewById(R.id.name)
        btnCancel = view.findViewById(R.id.closeWindow)
        rgb = view.findViewById(R.id.rgb)
        rssi = view.findViewById(R.id.rssi)
        brightness = view.findViewById(R.id.brightness)
        address = view.findViewById(R.id.address)
        btnCancel.setOnClickListener { close() }
        groupPreview.updateGroup(mDevice.group)
        passInfo = view.findViewById(R.id.passInfo)
        passIcon = view.findViewById(R.id.passIcon)
        name.setText(mDevice.name)
        address.text = mDevice.macAddressString
        // The listener is attached after setText, so filling in the stored name does not send an
        // update.
        name.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Runs on every keystroke, writing the partial text into the device and reporting it
            // with the device's current group.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                mDevice.name = name.text.toString()
                events?.onDeviceUpdateName(mDevice, name.text.toString(), mDevice.group)
            }
        })
        updateUIPassword()
        isCreated = true
    }

    /**
     * Chooses the label text, shield icon and green or red tint from the device's sign flag.
     */
    fun updateUIPassword() {
        if (mDevice.sign) {
            passInfo.text = "Установлен"
            passIcon.setImageResource(R.drawable.ic_shield)
            passIcon.setColorFilter(Color.parseColor("#6FC649"))
        } else {
            passInfo.text = "Не установлен"
            passIcon.setImageResource(R.drawable.ic_shield_no)
            passIcon.setColorFilter(Color.parseColor("#DA5E5E"))
        }
    }

    override fun onWindowHide() {

    }

    override fun onWindowShow() {

    }

    fun openRadioSettings() {
        val slideRadioSettings = SlideRadioSettings(ctx, mDevice, container, server)
        slideRadioSettings.show()
    }
    fun openPasswordSettings() {
        // The window is kept in passwordSlide so that updateDeviceInfo can push refreshes to it;
        // events!! throws if setEvent was never called.
        passwordSlide = SlidePassword(ctx, mDevice, container, server, events!!)
        passwordSlide?.show()
    }
    fun openCounters() {
        val counterSlide = SlideCountersDevice(ctx, mDevice, container, server)
        counterSlide.show()
    }
    fun openDebug()
    {
        val slideDebug = SlideDebug(ctx, mDevice, container, server)
        slideDebug.show()
    }
    fun openGroups() {
        // Like the password window, this throws a NullPointerException if no events listener has
        // been set.
        val deviceGroup = SlideDeviceGroup(ctx, mDevice, container, server, events!!)
        deviceGroup.show()
    }

    fun updateDeviceInfo() {
        // An RSSI below -150 counts as no reading; otherwise, for example, rssi -60 and
        // packCounter 12 show as "-60dBm/12".
        if (mDevice.rssi < -150)
            rssi.text = "-"
        else
            rssi.text = mDevice.rssi.toString() + "dBm/" + mDevice.packCounter.toString()
        updateUIPassword()
        groupPreview.updateGroup(mDevice.group)
        passwordSlide?.let {
            if (it.isShow())
                it.updateEvent()
        }
        rgb.text = mDevice.getColorHexString()
        // For example, pwm 80 and pwm_ct 30 show as "80%/30%".
        brightness.text = mDevice.pwm.toString() + "%/" + mDevice.pwm_ct.toString() + "%"
    }
    /**
     * Brings each group checkbox's label and checked state into line with groupNames and
     * vDeviceGroup.
     */
    fun updateGroupChecker() {
        var isInvalidate: Boolean
        val count = mGroups.size
        for (i in 0 until count) {
            isInvalidate = false
            if (mGroups[i].textSwitch != groupNames[i].name) {
                mGroups[i].textSwitch = groupNames[i].name
                isInvalidate = true
            }
            // Infix and binds tighter than !=, so the box is checked when the bitmask shares any
            // bit with GroupNumbers.code[i].
            if (vDeviceGroup and GroupNumbers.code[i] != 0) {
                if (!mGroups[i].isChecked) {
                    mGroups[i].isChecked = true
                    isInvalidate = true
                }
            } else {
                if (mGroups[i].isChecked) {
                    mGroups[i].isChecked = false
                    isInvalidate = true
                }
            }
            // Only boxes whose text or state actually changed are redrawn.
            if (isInvalidate)
                mGroups[i].invalidate()
        }
    }
}
