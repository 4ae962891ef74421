/*
 * Runs a lamp-control protocol over BLE advertising, in both directions. Incoming scan results are
 * filtered by service data under UUID and passed to the app's INNET_ProcessRawData parser, which
 * calls back into the abstract response handlers. Outgoing commands go through one shared
 * CommandRef: each setter stores a method name and its arguments, then confirmSend builds the
 * advertise payload by reflection. sendCommand advertises that payload for afterStart ms, then
 * stops; if a newer command arrived meanwhile, only the latest one is sent after a further
 * nextStart ms. onInitSuccess registers the scanner-restart and offline-check tasks with runPool
 * once, and destroy unregisters them.
 */
package ble.tools.server

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import android.view.View
import android.widget.TextView

import ble.tools.BLEApp
import ble.tools.models.DeviceProvider
import ble.tools.models.MixedDeviceProvider
import ble.tools.system.runPool
import ble.tools.utils.getHEX
import ble.tools.utils.macStringToBytes

import dorreren.ble.protocol.BLEPackedResponse

import java.lang.reflect.Method

abstract class BLEBase(context: Context) : BluetoothLE(context) {

    /**
     * Clears every password held by the app and adds only this one, so pass becomes the single
     * active password; a local copy is kept in password.
     */
    fun updatePassword(pass: String) {
        (context as BLEApp).INNET_ClearPasswords()
        (context as BLEApp).INNET_AddPassword(pass)
        password = pass
    }

    interface ILog {
        fun onChange()
    }

    companion object {
        var TAG = "BLEBase"
            private set
        /**
         * Used as the key both for reading service data from scan results and for writing the
         * outgoing advertise payload.
         */
        val UUID : ParcelUuid = ParcelUuid.fromString("0000181C-0000-1000-8000-00805F9B34FB")
    }

    val signedDevices = DeviceProvider()
    val unsignedDevices = DeviceProvider()
    val mMixedDeviceProvider = MixedDeviceProvider(signedDevices, unsignedDevices)
    var password = ""

    /**
     * Main-thread handler; the delayed scan restart, the advertise stop and the offline checks all
     * run through it.
     */
    val handler = Handler(Looper.getMainLooper())

    var DEF_LAMP_GROUP = 0x8000
    lateinit var sendData: AdvertiseData

    private var lView: TextView? = null

    /**
     * Stays true from confirmSend until the stop callback in sendCommand; while it is true, new
     * commands only set runLastCommand.
     */
    var isAdvertiseRun = false

    var lastCommendRND = 0
    /**
     * Marks that mCommandReference changed during the current advertisement and must be sent once
     * it ends.
     */
    var runLastCommand = false
    var logEvents: ILog? = null

    private var isCheckerEnabled = false

    /**
     * Counted in ticks of scannerReconnectionTimer, not in seconds; the tick length depends on
     * runPool.
     */
    val reconnectTime = 30

    var startTime = 0

    // Restarts the scanner once every reconnectTime ticks
    val scannerReconnectionTimer = object : Runnable {
        override fun run() {
            // Example: on the 30th tick the counter resets to 0, scanning stops, and it restarts
            // 1000 ms later on the main thread.
            if (++startTime >= reconnectTime) {
                startTime = 0
                Log.d(TAG, "stopScanDevices")
                stopScanDevices()
                handler.postDelayed(
                    object : Runnable {
                        override fun run() {
                            Log.d(TAG, "startScanDevices")
                            startScanDevices()
                        }
                    },
                    1000
                )
            }
        }
    }

    /**
     * Re-posts to the main handler, so both providers are checked on the main thread whichever
     * thread runPool uses.
     */
    val checkOfflineDevices = object : Runnable {
        override fun run() {
            handler.post(object : Runnable {
                override fun run() {
                    signedDevices.checkOfflineDevices()
                    unsignedDevices.checkOfflineDevices()
                }
            })
        }
    }

    /**
     * The first call registers both checkers; later calls only advance the restart counter by one
     * tick rather than forcing a restart.
     */
    override fun onInitSuccess() {
        if (!isCheckerEnabled) {
            isCheckerEnabled = true
            runPool.pushChecker(scannerReconnectionTimer)
            runPool.pushChecker(checkOfflineDevices)
        } else
            scannerReconnectionTimer.run()
    }

    var mAdvertiseCallback: AdvertiseCallback =
        SampleAdvertiseCallback()
    /**
     * The same instance must be passed to startScan and stopScan, so a subclass that replaces it
     * should do so before scanning starts.
     */
    open var mScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            isScanServerEnabled = true

            val res = result.scanRecord?.serviceData?.get(BLEBase.UUID)
            // Only payloads of at least 14 bytes under UUID reach the parser; results that are
            // shorter, or that have no such service data, are ignored.
            if (res != null && res.size >= 14) {

                (context as BLEApp).INNET_ProcessRawData(res, object : BLEPackedResponse {
                    override fun onValidLampResponse(
                        targetAddress: ByteArray,
                        signed: Boolean,
                        raw: ByteArray,
                        length: Int,
                        deviceId: Int,
                        isRetranslation: Boolean
                    ) {
                        // Adds the signal strength and the sender's MAC as bytes, so a handler can
                        // tell the physical sender apart from the targetAddress reported inside
                        // the packet.
                        onValidLampResponse(targetAddress, signed, raw, deviceId, isRetranslation,
                            result.rssi, macStringToBytes(result.device.address))
                    }

                    override fun onCommandResponse(
                        targetAddress: ByteArray?,
                        signed: Boolean,
                        raw: ByteArray?,
                        length: Int,
                        type: Int,
                        isRetranslation: Boolean
                    ) {
                        onCommandResponse(targetAddress, signed, raw, length, type, isRetranslation,
                            result.rssi, macStringToBytes(result.device.address))
                    }
                })
            }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
            Log.e("BLE", "Discovery onBatchScanResults: ")
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e("BLE", "Discovery onScanFailed: $errorCode")
            // Scanning stays marked as off until a later result arrives or the restart timer calls
            // startScanDevices again.
            isScanServerEnabled = false
            super.onScanFailed(errorCode)
        }
    }

    abstract fun onCommandResponse(
        targetAddress: ByteArray?,
        signed: Boolean,
        raw: ByteArray?,
        length: Int,
        type: Int,
        isRetranslation: Boolean,
        rssi: Int,
        originalAddress: ByteArray
    )

    abstract fun onValidLampResponse(targetAddress: ByteArray, signed: Boolean, raw: ByteArray, deviceId: Int, isRetranslation: Boolean, rssi: Int, originalAddress: ByteArray)

    /**
     * Runs once, when settings is initialised; afterStart is declared earlier, so the pre-Lollipop
     * timeout uses 1010 ms, and later changes to afterStart do not affect it. On Lollipop and
     * newer there is no timeout, because sendCommand stops advertising itself.
     */
    private fun buildAdvertiseSettings(): AdvertiseSettings {
        val settingsBuilder = AdvertiseSettings.Builder()
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settingsBuilder.setConnectable(false)
            settingsBuilder.setTimeout(0)
        } else {
            settingsBuilder.setTimeout(afterStart.toInt())
        }
        return settingsBuilder.build()
    }

    /**
     * Resolves methodName by a linear search over root's public methods and takes the first match
     * by name only, so overloads are not told apart. Each lookup, including a miss stored as null,
     * is cached in mMethods.
     */
    class CommandRef(var methodName: String, val root: BLEApp, vararg args: Any?) {
        var mMethods: HashMap<String, Method?> = HashMap()

        var mArguments = args

        /**
         * Overwrites the previous name and arguments; only the most recent command is ever kept.
         */
        fun upd(mName: String, vararg arguments: Any) {
            methodName = mName
            mArguments = arguments
        }

        // Calls the named BLEApp method and wraps its payload as service data
        fun exec(): AdvertiseData
        {
            var payload: ByteArray?
            val method = if (!mMethods.containsKey(methodName)) {
                var found: Method? = null
                for (v in root.javaClass.methods) {
                    if (v.name == methodName) {
                        found = v
                        break
                    }
                }
                mMethods[methodName] = found
                found
            }
            else {
                mMethods[methodName]
            }
            val dataBuilder = AdvertiseData.Builder()
            // The arguments are spread in the order the setter passed them and must match the
            // resolved method's parameters; the result is cast to ByteArray.
            payload = method?.invoke(root, *mArguments) as ByteArray?
            dataBuilder.addServiceData(UUID, payload)
            dataBuilder.setIncludeDeviceName(false)
            dataBuilder.setIncludeTxPowerLevel(false)
            return dataBuilder.build()
        }
    }

    /**
     * Placeholder until a setter calls upd; "-" names no method.
     */
    var mCommandReference: CommandRef = CommandRef("-", context as BLEApp, 0)

    var startTimeSend = 0L

    /**
     * If nothing is advertising, it builds and sends right away. Otherwise it only sets the flag,
     * and the stop callback later builds the payload from whatever mCommandReference holds at that
     * moment.
     */
    fun confirmSend() {
        if (!isAdvertiseRun) {
            isAdvertiseRun = true
            this.sendData = mCommandReference.exec()
            sendCommand()
        } else runLastCommand = true
    }

    /**
     * Like every setter below, this replaces the shared command and then calls confirmSend.
     */
    fun setDevicePWM(pwm: Int, address: ByteArray, group: Int, byGroup: Boolean, isSign: Boolean) {
        mCommandReference.upd("INNET_CreateAdvPWM", pwm, address, group, byGroup, isSign)
        confirmSend()
    }

    fun setDeviceColorTemperature(colorTemperature : Int, address : ByteArray, group : Int, byGroup : Boolean, isSign : Boolean) {
        mCommandReference.upd("INNET_CreateAdvPWM_CT", colorTemperature, address, group, byGroup, isSign)
        confirmSend()
    }

    fun setDeviceColorRGB(r: Int, g: Int, b: Int, address: ByteArray, group: Int, byGroup: Boolean, isSign: Boolean) {
        mCommandReference.upd("INNET_CreateAdvRGB", r, g, b, address, group, byGroup, isSign)
        confirmSend()
    }

    fun setDevicePassword(password: String, address: ByteArray, isSign: Boolean) {
        mCommandReference.upd("INNET_CreateAdvSetPassword", password, address, isSign)
        confirmSend()
    }

    fun setDeviceDefaultPassword(address: ByteArray, isSign: Boolean) {
        mCommandReference.upd("INNET_CreateAdvResetPassword", address, isSign)
        confirmSend()
    }

    fun setDeviceGroup(group: Int, address: ByteArray, isSign: Boolean) {
        mCommandReference.upd("INNET_CreateAdvSetGroup", group, address, isSign)
        confirmSend()
    }

    fun setDevicePower(power: Int, address: ByteArray, isSign: Boolean) {
        mCommandReference.upd("INNET_CreateAdvSetRFPower", power, address, isSign)
        confirmSend()
    }

    fun setDeviceReTranslationTime(time: Int, address: ByteArray, isSign: Boolean) {
        mCommandReference.upd("INNET_CreateAdvSetRetranslationTime", time, address, isSign)
        confirmSend()
    }

    fun setDeviceReTranslation(enable: Int, address: ByteArray, isSign: Boolean) {
        mCommandReference.upd("INNET_CreateAdvSetRetranslation", enable, address, isSign)
        confirmSend()
    }

    fun getDeviceRFInfo(address: ByteArray, isSign: Boolean) {
        mCommandReference.upd("INNET_CreateAdvGetRFInfo", address, isSign)
        confirmSend()
    }

    fun getDeviceCounters(address: ByteArray, isSign: Boolean) {
        mCommandReference.upd("INNET_CreateAdvGetCounters", address, isSign)
        confirmSend()
    }

    fun getDeviceDebug(address: ByteArray, isSign: Boolean) {
        mCommandReference.upd("INNET_CreateAdvGetDebug", address, isSign)
        confirmSend()
    }

    /**
     * afterStart is how long each advertisement runs, and nextStart is the pause before a queued
     * command goes out, both in milliseconds.
     */
    var afterStart = 1010.toLong()
    var nextStart = 250.toLong()
    var ta = System.currentTimeMillis()
    fun sendCommand() {
        println("HEX_OUT:" +
                getHEX(sendData.serviceData[UUID]!!)
        )
        mBluetoothLeAdvertiser.startAdvertising(settings, sendData, mAdvertiseCallback)
        println("commandExecutor:START")
        handler.postDelayed({
            println("commandExecutor:sendStopAdvertise")
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback)
            isAdvertiseRun = false
            // Example: A is sent at t=0, B arrives at 300 and C at 600, each overwriting the
            // reference. At 1010 advertising stops, C is built and is sent at 1260; B is never
            // sent. isAdvertiseRun is set back to true, so commands arriving during the gap are
            // also queued.
            if (runLastCommand) {
                this.sendData = mCommandReference.exec()
                handler.postDelayed({ sendCommand() }, nextStart)
                runLastCommand = false
                isAdvertiseRun = true
            }
            println("commandExecutor:END")
        }, afterStart)
    }

    private inner class SampleAdvertiseCallback : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            super.onStartFailure(errorCode)
            Log.d(TAG, "Advertising failed $errorCode")
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            super.onStartSuccess(settingsInEffect)
            Log.d(TAG, "Advertising successfully started")
        }
    }

    /**
     * Shared by every startAdvertising call in sendCommand.
     */
    var settings : AdvertiseSettings = buildAdvertiseSettings()

    fun startScanDevices(): Boolean {
        val filters = ArrayList<ScanFilter>()
        val scanFilter = ScanFilter.Builder().build()
        val builder = ScanSettings.Builder()
        val scanSettings = builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // successCheck and successInit come from BluetoothLE. The filter list stays empty, so
        // every advertisement is delivered and filtering is done in onScanResult.
        return if (successCheck && successInit) {
            isScanServerEnabled = true
            mBluetoothLeScanner?.startScan(filters, scanSettings, mScanCallback)
            true
        } else {
            isScanServerEnabled = false
            false
        }
    }

    fun stopScanDevices() {
        isScanServerEnabled = false
            // Exceptions from stopScan are swallowed, so the restart in scannerReconnectionTimer
            // still gets scheduled.
            try {
                mBluetoothLeScanner?.stopScan(mScanCallback)
            } catch (e : Exception) {}
    }

    /**
     * Unlike stopScanDevices, this leaves isScanServerEnabled unchanged. Resetting
     * isCheckerEnabled lets a later onInitSuccess register the checkers again.
     */
    fun destroy() {
        mBluetoothLeScanner?.stopScan(mScanCallback)
        isCheckerEnabled = false
        runPool.closeChecker(scannerReconnectionTimer)
        runPool.closeChecker(checkOfflineDevices)
    }

    /**
     * Each byte is masked to 0..255 and written as two hex digits plus a space; for example, bytes
     * 0x0A and 0xFF give "0a ff " with a trailing space, and an empty array gives "".
     */
    fun byteArrayToHexString(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            sb.append(String.format("%02x ", b.toInt() and 0xff))
        }
        return sb.toString()
    }

    fun setLog(log: View) {
        // The unchecked cast throws ClassCastException if the view is not a TextView.
        lView = log as TextView
    }
}
