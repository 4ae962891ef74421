/*
 * Connects the lamp screens to a BLE lamp server. It keeps the current target (one device, a
 * group, or the broadcast "ALL" device), turns UI actions into BLEServer commands, and passes the
 * server's device-list callbacks to UI listeners through EventPool, naming each method as a
 * string. The init block subscribes to AppSpace and to the server's signed and unsigned device
 * providers. onCleared removes the provider listeners and shuts the server down. Lighting commands
 * read currentAddress, currentGroup, isGroupSelected and currentDevice's sign, so selectDevice or
 * setAllDeviceMode must run first or the !! on currentDevice throws.
 */
package ble.tools.view.server

import android.os.Handler
import android.os.Looper

import ble.tools.BLEApp
import ble.tools.data.DBTables
import ble.tools.data.enums.BluetoothError
import ble.tools.data.redesign.Lamp
import ble.tools.models.Device
import ble.tools.models.DeviceProvider
import ble.tools.server.BLEServer
import ble.tools.server.LC_DEVICE_ID
import ble.tools.server.single.SingleByCmd
import ble.tools.utils.EventPool
import ble.tools.utils.macStringToBytes
import ble.tools.view.base.BaseViewModel
import ble.tools.view.settings.Settings

class ServerViewModel (val settings: Settings, val server: BLEServer, val dbTables: DBTables) : BaseViewModel() {


    /**
     * Both managers start without a user; onAccountSpaceLoaded gives them the session user id
     * before any loading that depends on it.
     */
    val groupsManager = GroupsManager(dbTables.tGroup)
    val deviceManager = DeviceManager(dbTables.tLamp)

    var isPasswordValid = false

    /**
     * Holds the result of startScanDevices from the last real start; a call made while scanning is
     * already on leaves it unchanged.
     */
    var isLampServerStartup = false

    fun startApplication() {

    }

    /**
     * EventPool.call names these methods by string, so renaming a method here also means changing
     * every matching string literal in this class.
     */
    interface ILampListEvents {
        fun onCommandRND(rnd: Int)
        fun onLoadAllDevices(elements: java.util.ArrayList<Device>)
        fun onDeviceChange(index: Int)
        fun onUpdateRssiPackCounter(rssi: Int, packCounter: Int)
        fun onDeviceAdd(index: Int)
        fun onValidPasswordStateChange()
    }

    interface IError {
        fun onBluetoothError(code: BluetoothError)
    }

    interface IApplicationEvents {
        fun onLoadSuccess()
    }

    var mApplicationEvents: ServerViewModel.IApplicationEvents? = null
    fun events(ev: ServerViewModel.IApplicationEvents) {
        mApplicationEvents = ev
    }

    /**
     * The target state shared by all lighting commands: currentAddress starts as six zero bytes,
     * and currentGroup only counts while isGroupSelected is true.
     */
    var currentDevice: Device? = null
    var currentAddress: ByteArray = ByteArray(6)
    var currentGroup = 0
    var isGroupSelected = false

    fun setErrorEvents(event: BLEServer.IBLEServer) {
        server.setEvents(event)
    }

    /**
     * Points every later command at the broadcast device and clears group mode, so the six-byte
     * 0xFF address is sent as the target.
     */
    fun setAllDeviceMode() {
        isGroupSelected = false
        currentDevice = allDevice
        currentAddress = allDevice.address
    }

    /**
     * Gates setDevicePassword, setDeviceDefaultPassword and setDeviceGroup, which return without
     * sending anything while it is false; setDevicePower is not gated.
     */
    var isAccessGranted = false

    var events = EventPool<ServerViewModel.ILampListEvents>()

    /**
     * Reads the account password from AppSpace, pushes it to the server, then tells listeners that
     * the password state may have changed.
     */
    fun updatePassword() {
        val pass: String = (appSpace.getPasswordAccount())
        server.updatePassword(pass)
        events.call("onValidPasswordStateChange")
    }

    fun stopLampServer() {
        server.stopScanDevices()
        server.destroy()
    }

    /**
     * Does nothing until the account is initialised. If scanning is already on, it only resends
     * the device list. Otherwise it sets the password, loads devices, checks, initialises and
     * starts scanning, in that order.
     */
    fun startLampServer() {
        if (!appSpace.isAccountInitComplete)
            return
        if (server.isScanServerEnabled)
            println("SERVER УЖЕ ЗАПУЩЕН")
        else {
            updatePassword()

            deviceManager.loading()

            // The Boolean from beforeStartCheck is ignored here; checkBeforeStart is the method
            // that exposes it.
            server.beforeStartCheck()
            server.StartInit()
            isLampServerStartup = server.startScanDevices()
            println("ЗАПУСК СЕРВЕРА")
        }
        // Runs in both branches, so calling this again while the server runs still refreshes the
        // UI list.
        events.call("onLoadAllDevices", server.mMixedDeviceProvider.getSignedList())
    }

    fun isScannerWorked(): Boolean { return server.isScanServerEnabled }

    fun stopScanner() {
        server.stopScanDevices()
    }

    fun checkBeforeStart(): Boolean {
        return server.beforeStartCheck()
    }

    fun serverInit() {
        server.StartInit()
    }

    fun getListReference() {
        events.call("onLoadAllDevices", server.mMixedDeviceProvider.getSignedList())
    }

    /**
     * Indexes the signed list directly; an index out of range throws instead of returning null.
     */
    fun getLampByIndex(index: Int): Device {
        return server.mMixedDeviceProvider.getSignedList()[index]
    }

    fun selectGroup(group: Int) {
        isGroupSelected = true
        currentGroup = group
    }

    fun selectDevice(index: Int) {
        isGroupSelected = false
        // Address and device both come from the same signed-list index, which keeps currentAddress
        // matched to currentDevice.
        currentAddress = server.mMixedDeviceProvider.getSignedList()[index].address
        currentDevice = server.mMixedDeviceProvider.getSignedList()[index]
    }

    /**
     * Sends three commands spaced 1000 ms apart on the main looper. The delayed lambdas read the
     * target fields only when they run, so changing the selection within two seconds redirects the
     * later commands.
     */
    fun callMultipleCommands(pwm: Int, ct: Int, rgb: Int) {
        server.setDevicePWM(pwm, currentAddress, currentGroup, isGroupSelected, currentDevice?.sign!!)
        Handler(Looper.getMainLooper()).postDelayed({
        server.setDeviceColorTemperature(ct, currentAddress, currentGroup, isGroupSelected, currentDevice?.sign!!)
        }, 1000)
        Handler(Looper.getMainLooper()).postDelayed({
        // Unpacks a 0xRRGGBB int; for example, 0x336699 gives r=51, g=102, b=153, and any bits
        // above 24 are dropped.
        var r: Int = (rgb shr 16) and 0xff
        var g: Int = (rgb shr 8) and 0xff
        var b: Int = (rgb) and 0xff
        server.setDeviceColorRGB(r,g,b, currentAddress, currentGroup, isGroupSelected, currentDevice?.sign!!)
        }, 2000)
    }

    fun setPWM(pwm: Int) {
        server.setDevicePWM(pwm, currentAddress, currentGroup, isGroupSelected, currentDevice?.sign!!)
    }

    fun setColorTemperature(ct: Int) {
        server.setDeviceColorTemperature(ct, currentAddress, currentGroup, isGroupSelected, currentDevice?.sign!!)
    }

    fun setRGB(r: Int, g: Int, b:Int) {
        server.setDeviceColorRGB(r,g,b, currentAddress, currentGroup, isGroupSelected, currentDevice?.sign!!)
    }

    //**** УСТАНОВКА УСТРОЙСТВА В НОВУЮ СЕТЬ ****
    fun setDevicePassword(device: Device) {
        if (!isAccessGranted) return
        server.setDevicePassword(server.password, device.address, device?.sign!!)
    }
    //**** УСТАНОВКА СТАНДАРТНОГО ПАРОЛЯ ****
    fun setDeviceDefaultPassword(device: Device) {
        if (!isAccessGranted) return
        server.setDeviceDefaultPassword(device.address, device?.sign!!)
    }

    fun setDeviceGroup(device: Device, group: Int) {
        if (!isAccessGranted) return
        server.setDeviceGroup(group, device.address, device?.sign!!)
    }

    fun setDevicePower(device: Device, power: Int) {
        server.setDevicePower(power, device.address, device?.sign!!)
    }

    /**
     * Registers a one-shot SingleByCmd keyed by address and response type before sending the
     * request, so a fast reply still finds its listener.
     */
    fun requestDeviceRFInfo(device: Device, event: DeviceProvider.IResponsePacked) {
        server.singleCallbackManager.insertSingle(
            SingleByCmd(
                device.address,
                BLEApp.RESPONSE_TYPE_RF_INFO,
                event,
                6000,
                1
            )
        )
        server.getDeviceRFInfo(device.address, device?.sign!!)
    }

    fun requestDeviceCounters(device: Device, event: DeviceProvider.IResponsePacked) {
        server.singleCallbackManager.insertSingle(
            SingleByCmd(
                device.address,
                BLEApp.RESPONSE_TYPE_COUNTERS,
                event,
                6000,
                1
            )
        )
        server.getDeviceCounters(device.address, device?.sign!!)
    }

    fun requestDeviceDebug(device: Device, event: DeviceProvider.IResponsePacked) {
        server.singleCallbackManager.insertSingle(
            SingleByCmd(
                device.address,
                BLEApp.RESPONSE_TYPE_DEBUG,
                event,
                6000,
                1
            )
        )
        server.getDeviceDebug(device.address, device?.sign!!)
    }

    /**
     * The response type is RF info, not a power-specific type, so the callback fires on the
     * device's RF info reply; the two retranslation requests below wait for the same type.
     */
    fun requestSetDeviceRFPower(device: Device, power: Int, event: DeviceProvider.IResponsePacked) {
        server.singleCallbackManager.insertSingle(
            SingleByCmd(
                device.address,
                BLEApp.RESPONSE_TYPE_RF_INFO,
                event,
                6000,
                1
            )
        )
        server.setDevicePower(power, device.address, device?.sign!!)
    }

    fun requestSetDeviceRetranslationTime(device: Device, time: Int, event: DeviceProvider.IResponsePacked) {
        server.singleCallbackManager.insertSingle(
            SingleByCmd(
                device.address,
                BLEApp.RESPONSE_TYPE_RF_INFO,
                event,
                6000,
                1
            )
        )
        server.setDeviceReTranslationTime(time, device.address, device?.sign!!)
    }

    fun requestSetDeviceRetranslationEnableDisable(device: Device, enable: Int, event: DeviceProvider.IResponsePacked) {
        server.singleCallbackManager.insertSingle(
            SingleByCmd(
                device.address,
                BLEApp.RESPONSE_TYPE_RF_INFO,
                event,
                6000,
                1
            )
        )
        server.setDeviceReTranslation(enable, device.address, device?.sign!!)
    }

    /**
     * Removes this model's listeners from the providers before the server is torn down, so no
     * callbacks reach a cleared model.
     */
    override fun onCleared() {
        super.onCleared()
        server.mMixedDeviceProvider.eventsSigned.remove(signedEvents)
        server.mMixedDeviceProvider.eventsUnsigned.remove(unsignedEvents)
        server.destroy()
        server.stopScanDevices()
    }


    var passwordString: String = ""

    val appSpace = AppSpace(dbTables)

    val appSpaceEvents= object : AppSpace.IAppSpace {
        // startLampServer sets the password again in its start branch; stopping first ensures that
        // branch runs, not the "already running" one.
        override fun emitRestartServiceBLE() {
            updatePassword()
            stopLampServer()
            startLampServer()
        }

        override fun onAccountSpaceLoaded() {
            // Empties the signed devices before the new user's data loads; mUser must be set here
            // or the !! throws.
            server.signedDevices.devices.clear()
            deviceManager.setUserId(appSpace.session.mUser!!.id)
            groupsManager.setUserId(appSpace.session.mUser!!.id)
            groupsManager.loading()


        }

        override fun onModifyLampItem() {

            // Re-registers every stored lamp with the signed devices by MAC bytes; a null lamp
            // list registers nothing.
            for (l in appSpace.gLamps.value ?: emptyList()) {
                val adr = l.mac.macStringToBytes()

                server.signedDevices.putFromDb(adr,l.name, l.id)
            }
        }

    }


    /**
     * Same direct indexing as getLampByIndex, but on the unsigned list.
     */
    fun getUnsignedDeviceByIndex(index: Int): Device {
        return server.mMixedDeviceProvider.getUnsignedList()[index]
    }

    /**
     * A separate listener pool for unscanned or unsigned devices, fed only by unsignedEvents.
     */
    var eventsUnsigned = EventPool<ServerViewModel.ILampListEvents>()

    /**
     * Every converted device gets the fixed type DM_NODE_2PWM and 300; dbid keeps the database row
     * id for later lookups.
     */
    fun convertLampsToDevices(lamps: ArrayList<Lamp>): List<Device> // Конвертация ламп базы данных в лампы сервера
    {
        val devs = ArrayList<Device>()

        for (l in lamps) { // Для всех ламп из базы данных
            val d = Device(l.mac.macStringToBytes(),l.name,  true, 0, 0,0,0,0,0,0, LC_DEVICE_ID.DM_NODE_2PWM,300)
            d.dbid = l.id
            devs.add(d)
        }
        return devs
    }



    // Broadcast address that targets every device
    val ff: Byte = Integer.parseInt("11111111", 2).toByte()
    /**
     * Integer.parseInt of "11111111" in base 2 gives 255, and toByte turns it into -1 (0xFF); six
     * such bytes form the broadcast address.
     */
    val allDevice = Device(byteArrayOf(ff,ff,ff,ff,ff,ff),"ALL",true, 0, 0,0,0,0,0,0, LC_DEVICE_ID.DM_NODE_RGBWCT, 0)

    // Listeners of the server's device lists, kept so that onCleared can take them off the
    // server, which outlives this view model.
    private val signedEvents = object : DeviceProvider.IDevicesList {
        override fun onDeviceChange(index: Int) {
            events.call("onDeviceChange", index)
        }

        override fun onUpdateRssiPackCounter(rssi: Int, packCounter: Int) {
            events.call("onUpdateRssiPackCounter", rssi, packCounter)
        }

        override fun onDeviceAdd(index: Int) {
            events.call("onDeviceAdd", index)

            // Index refers to the signed provider's list. A lamp is stored only if no
            // session lamp has the same MAC string, so re-adding a known device does not
            // duplicate it; it takes its stored name instead.
            val target = server.mMixedDeviceProvider.signed.devices[index]
            // Set when a session lamp matches the device's MAC string.
            var fond = false;
            for(l in appSpace.session.mLamps) {
                if(l.mac == target.macAddressString) {
                    fond = true
                    server.signedDevices.putFromDb(target.address, l.name, l.id)
                    break
                }
            }
            if(!fond)
                // A new lamp gets id 0 and a placeholder name built from the list index; for
                // example, index 3 gives "No name 3".
                appSpace.pushLamp(Lamp(0,"No name $index",0,target.macAddressString))
        }

    }

    /**
     * Only forwards events; unlike signedEvents, it never stores anything in AppSpace.
     */
    private val unsignedEvents = object : DeviceProvider.IDevicesList {
        override fun onDeviceChange(index: Int) {
            eventsUnsigned.call("onDeviceChange", index)
        }

        override fun onUpdateRssiPackCounter(rssi: Int, packCounter: Int) {
            eventsUnsigned.call("onUpdateRssiPackCounter", rssi, packCounter)
        }

        override fun onDeviceAdd(index: Int) {
            eventsUnsigned.call("onDeviceAdd", index)
        }

    }

    /**
     * Must stay below the property declarations, since Kotlin runs initialisers in text order and
     * the listener objects would still be null if this block came earlier.
     */
    init {
        appSpace.events.pushEvent(appSpaceEvents)
        server.mMixedDeviceProvider.subscribeSigned(signedEvents)
        server.mMixedDeviceProvider.subscribeUnsigned(unsignedEvents)
        // Installs a handler that does nothing when lamp loading completes.
        deviceManager.events = object : DeviceManager.ILampManager {
            override fun onLampLoadCompleate() {

            }
        }

    }


}
