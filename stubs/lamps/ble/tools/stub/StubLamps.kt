package ble.tools.stub

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import ble.tools.BLEApp
import ble.tools.server.BLEBase
import ble.tools.server.LC_DEVICE_ID
import ble.tools.utils.macStringToBytes
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the lamps (the devices) on Robolectric's Bluetooth LE shadows. Every 100 ms of the
 * main looper they read the command the app advertises last; about once a second, and right after
 * a command, each lamp in range advertises its status to the app's scan callbacks.
 * Packets are built and checked by the native stand-in (stubs/native/IncoBLE.c) through LampCodec.
 */
class StubLamps private constructor(private val adapter: BluetoothAdapter) {

    class Lamp(val mac: String, val type: LC_DEVICE_ID) {
        val address = macStringToBytes(mac)
        var level = 100
        var colorTemperature = 50
        var r = 255
        var g = 255
        var b = 255
        var cpuTemperature = 35
        var group = 0
        /** null is the factory state */
        var password: String? = null
        var rfPower = 0x0C
        var relay = false
        /** in 100 ms */
        var relayInterval = 10
        /** run hours, hours on, power cycles, light-on cycles */
        var counters = intArrayOf(1200, 800, 35, 420)
        /** area, number, pwm coefficient, pwm minimum, voltage, voltage fraction */
        var debug = intArrayOf(1, 7, 100, 5, 12, 3)
        var rssi = -55
        var inRange = true

        fun status() = LampCodec.status(address, password, type.value,
            bytes(level, colorTemperature, r, g, b, cpuTemperature, group, group shr 8))

        /** Acts on a command for this lamp signed with its password; returns its reply, if any. */
        fun receive(packet: ByteArray): ByteArray? {
            val c = LampCodec.command(packet, address, group, password) ?: return null
            fun arg(i: Int) = c[i].toInt() and 0xFF
            when (c[0].toInt()) {
                1 -> level = arg(1)
                2 -> colorTemperature = arg(1)
                3 -> { r = arg(1); g = arg(2); b = arg(3) }
                4 -> group = arg(1) or (arg(2) shl 8)
                5 -> password = String(c, 1, c.size - 1)
                6 -> password = null
                7 -> rfPower = arg(1)
                8 -> relay = arg(1) == 0 // the app sends 0 for on, 1 for off
                9 -> relayInterval = arg(1)
            }
            return when (c[0].toInt()) {
                in 7..10 -> LampCodec.reply(address, password, BLEApp.RESPONSE_TYPE_RF_INFO,
                    bytes(rfPower, if (relay) 0 else 1, relayInterval))
                11 -> LampCodec.reply(address, password, BLEApp.RESPONSE_TYPE_COUNTERS,
                    ByteArray(8) { (counters[it / 2] shr it % 2 * 8).toByte() })
                12 -> LampCodec.reply(address, password, BLEApp.RESPONSE_TYPE_DEBUG,
                    bytes(debug[0], debug[0] shr 8, debug[1], debug[1] shr 8, debug[2], debug[3], debug[4], debug[5]))
                else -> null
            }
        }
    }

    val lamps = ArrayList<Lamp>()
    private val handler = Handler(Looper.getMainLooper())
    private var lastCommand: AdvertiseData? = null
    private var tick = 0

    private val loop = object : Runnable {
        override fun run() {
            readCommand()
            if (tick++ % 10 == 0)
                for (l in lamps.filter { it.inRange }) advertise(l, l.status())
            handler.postDelayed(this, 100)
        }
    }

    fun add(mac: String, type: LC_DEVICE_ID = LC_DEVICE_ID.DM_NODE_RGBWCT) = Lamp(mac, type).also { lamps.add(it) }

    fun stop() = handler.removeCallbacks(loop)

    /** Each advertisement the app starts is a new AdvertiseData, so each is handled once. */
    private fun readCommand() {
        val data = adapter.bluetoothLeAdvertiser?.let { shadowOf(it).lastAdvertisingData }
        if (data == null || data === lastCommand) return
        lastCommand = data
        val packet = data.serviceData[BLEBase.UUID] ?: return
        for (l in lamps.filter { it.inRange }) l.receive(packet)?.let { advertise(l, it) }
        tick = 0
    }

    @Suppress("DEPRECATION")
    private fun advertise(lamp: Lamp, payload: ByteArray) {
        val scanner = adapter.bluetoothLeScanner ?: return
        val record = bytes(2, 1, 6, payload.size + 3, 0x16, 0x1C, 0x18) + payload
        val result = ScanResult(adapter.getRemoteDevice(lamp.mac), ScanRecord.parseFromBytes(record), lamp.rssi, 0L)
        for (cb in shadowOf(scanner).scanCallbacks)
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
    }

    companion object {
        /** Starts the lamps' loop on the main looper; add lamps to it. */
        fun install(context: Context) =
            StubLamps(context.getSystemService(BluetoothManager::class.java)!!.adapter).apply { handler.post(loop) }

        private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    }
}

/** The lamp side of the native stand-in's packet format (stubs/native/IncoBLE.c). */
object LampCodec {
    init {
        System.loadLibrary("IncoBLE")
    }

    external fun status(address: ByteArray, password: String?, type: Int, data: ByteArray): ByteArray
    external fun reply(address: ByteArray, password: String?, type: Int, data: ByteArray): ByteArray
    /** { code, body... } of a command for this lamp signed with its password, else null */
    external fun command(packet: ByteArray, address: ByteArray, group: Int, password: String?): ByteArray?
}
