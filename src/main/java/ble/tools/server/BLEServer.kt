/*
 * Runs a single shared server on top of BLEBase that matches incoming command responses to pending
 * callbacks and records lamp status packets as devices. At construction it registers two checkers
 * with runPool: one expires timed-out callbacks in singleCallbackManager, the other takes that
 * manager's repeat list and calls next on each entry on the main thread. Init errors go to the
 * listener set through setEvents. Valid lamp responses are decoded and stored in either the signed
 * or the unsigned device provider.
 */
package ble.tools.server

import android.content.Context
import android.os.Handler
import android.os.Looper
import ble.tools.data.enums.BluetoothError
import ble.tools.models.DeviceProvider
import ble.tools.server.single.SingleCallbackManager
import ble.tools.system.runPool
import ble.tools.utils.toInt16LE

class BLEServer(context: Context) : BLEBase(context) {
    interface IBLEServer {
        fun onBLEInitSuccess()
        fun onInitError(code: BluetoothError)
    }

var mEvents:IBLEServer? = null
    val singleCallbackManager = SingleCallbackManager()

        fun setEvents(events: IBLEServer) {
            mEvents = events
        }

        companion object {

        private var instance: BLEServer? = null
        /**
         * The first call builds the server from the application context; later calls return that
         * same object and ignore the context they are given.
         */
        fun getInstance(context: Context): BLEServer {
            return instance ?: synchronized(BLEServer::class) {
                instance ?: BLEServer(context.applicationContext).also { instance = it }
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////
    /// HANDLERS
    val ui = Handler(Looper.getMainLooper())
    /**
     * Lets singleCallbackManager drop callbacks whose time has run out.
     */
    private val singleCallbackManagerTimer  = Runnable {
        singleCallbackManager.checkTimeouts()
    }

    // Repeats are collected on the pool thread and resent on the main thread
    private val singleCallbackManagerRepeats  = Runnable {
        val repeatCommandList = singleCallbackManager.getRepeats();
        ui.post{
            for (sc in repeatCommandList) {
                println("SEND_REPEAT_COMMAND_CALLBACK")
                sc.next()
            }
        }
    }
    ///////////////////////////////// CONSTRUCTOR  ///////////////////////////////////////
    init {
        // Both checkers are registered as soon as the object is built, so the shared instance is
        // checked from its first getInstance call.
        runPool.pushChecker(singleCallbackManagerTimer)
        runPool.pushChecker(singleCallbackManagerRepeats)
    }

    ///////////////////////////////// OVERRIDES  ///////////////////////////////////////
    override fun onInitError(code: BluetoothError) {
        mEvents?.onInitError(code)
    }

    override fun onCommandResponse(
        targetAddress: ByteArray?,
        signed: Boolean,
        raw: ByteArray?,
        length: Int,
        type: Int,
        isRetranslation: Boolean,
        rssi: Int,
        originalAddress: ByteArray
    ) {
        // Responses are keyed by originalAddress and only the raw bytes and type are passed on; a
        // null raw throws here.
        singleCallbackManager.inputNewPacked(originalAddress,raw!!,type)
    }
    override fun onValidLampResponse(tAddress: ByteArray, signed: Boolean, raw: ByteArray, deviceId: Int, isRetrans: Boolean, rssi: Int, oAddress: ByteArray) {
        var mAddress:ByteArray =  tAddress
        // For a packet that was not retranslated the device is recorded under oAddress; for a
        // retranslated one, under tAddress.
        if (!isRetrans){
            mAddress = oAddress
        }
        var manager: DeviceProvider = unsignedDevices
        if(signed){
            manager = signedDevices
        }
        // raw needs at least eight bytes. Bytes 0 to 5 are masked to 0..255, so a stored -1
        // becomes 255. Offset 6 goes to toInt16LE. An unrecognised deviceId maps to
        // ID_UNKNOWN_CONTROL.
        manager.putDevice(
            mAddress,
            "-",
            signed,
            raw[0].toInt() and 0xFF,
            raw[1].toInt() and 0xFF,
            raw[2].toInt() and 0xFF,
            raw[3].toInt() and 0xFF,
            raw[4].toInt() and 0xFF,
            raw[5].toInt() and 0xFF,
            toInt16LE(raw, 6),
            LC_DEVICE_ID.fromInt(deviceId),
            rssi,
            "-",
            isRetrans,
            oAddress
        )
    }

}
