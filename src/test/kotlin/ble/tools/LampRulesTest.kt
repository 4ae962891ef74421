/*
 * Checks the rules under the lamp screens by calling the classes directly. These are
 * DeviceProvider merging reports by address and ageing silent lamps, and MixedDeviceProvider
 * moving a MAC between its signed and unsigned lists. They also cover SingleCallbackManager
 * matching replies by address and command type, with repeats and timeouts. The rest covers
 * BLEServer airing one advertisement at a time, Device signal levels, LC_DEVICE_ID lookup, and the
 * MAC and little-endian helpers.
 */
package ble.tools

import android.bluetooth.BluetoothManager
import android.os.Looper
import ble.tools.models.Device
import ble.tools.models.DeviceProvider
import ble.tools.models.MixedDeviceProvider
import ble.tools.server.BLEBase
import ble.tools.server.BLEServer
import ble.tools.server.LC_DEVICE_ID
import ble.tools.server.single.SingleByCmd
import ble.tools.server.single.SingleCallbackManager
import ble.tools.utils.getMacAddresString
import ble.tools.utils.macStringToBytes
import ble.tools.utils.toInt16LE
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules the lamp jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class LampRulesTest {
    private val a = macStringToBytes("AA:BB:CC:DD:EE:01")
    private val b = macStringToBytes("AA:BB:CC:DD:EE:02")

    /**
     * Reports one lamp heard with the given name, sign, pwm and rssi. The other fields are fixed,
     * the type is DM_NODE_RGBWCT, and the first address is a fresh copy of the array.
     */
    private fun DeviceProvider.put(address: ByteArray, name: String = "-", sign: Boolean = true, pwm: Int = 50, rssi: Int = -60) =
        putDevice(address.copyOf(), name, sign, pwm, 50, 0, 0, 0, 30, 0, LC_DEVICE_ID.DM_NODE_RGBWCT, rssi, "-", false, address)

    private class Events(val log: ArrayList<String> = ArrayList()) : DeviceProvider.IDevicesList {
        override fun onDeviceAdd(index: Int) { log.add("add $index") }
        override fun onDeviceChange(index: Int) { log.add("change $index") }
        override fun onUpdateRssiPackCounter(rssi: Int, packCounter: Int) {}
    }

    @Test
    fun providerUpdatesByAddressAddsNewOnesAndMarksSilentOnesOffline() {
        val p = DeviceProvider()
        val events = Events()
        p.setEvents(events)
        p.put(a)
        p.put(a, name = "Desk", pwm = 70)
        p.put(a)
        p.put(b)
        // The first report of an address adds it at the next index, and later reports of the same
        // address are changes, so b becomes index 1.
        assertEquals(listOf("add 0", "change 0", "change 0", "add 1"), events.log)
        assertEquals(listOf("Desk", "-"), p.devices.map { it.name })
        // The name stays Desk though the third report said "-", pwm goes back to 50 with that
        // report, and three reports of a leave packCounter at 2.
        assertEquals(listOf(50, 2), listOf(p.devices[0].pwm, p.devices[0].packCounter))
        // 16 s of silence: offline, unless the lamp is heard through a relay (120 s).
        for (d in p.devices) d.timeLastUpdate -= 16000
        p.devices[1].retrans = true
        events.log.clear()
        p.checkOfflineDevices()
        // a, silent for 16 s, drops to rssi -200 and raises one change event; b, flagged retrans,
        // keeps -60 and raises none.
        assertEquals(listOf(-200, -60), p.devices.map { it.rssi })
        assertEquals(listOf("change 0"), events.log)
    }

    @Test
    fun mixedProviderKeepsEachMacInTheListThatHeardItLast() {
        val signed = DeviceProvider()
        val unsigned = DeviceProvider()
        val mixed = MixedDeviceProvider(signed, unsigned)
        unsigned.put(a, sign = false)
        unsigned.put(b, sign = false)
        signed.put(a)
        // a sits in the signed list because signed heard it last, while b, heard only unsigned,
        // stays there.
        assertEquals(listOf(listOf("AA:BB:CC:DD:EE:01"), listOf("AA:BB:CC:DD:EE:02")),
            listOf(mixed.getSignedList(), mixed.getUnsignedList()).map { l -> l.map { it.macAddressString } })
        unsigned.put(a, sign = false)
        // Once unsigned hears a again it moves back, leaving signed empty and unsigned with both.
        assertEquals(listOf(0, 2), listOf(mixed.getSignedList().size, mixed.getUnsignedList().size))
    }

    @Test
    fun singleCallbackMatchesAddressAndTypeOnceThenRepeatsAndTimesOut() {
        val m = SingleCallbackManager()
        val log = ArrayList<String>()
        fun callback(n: String) = object : DeviceProvider.IResponsePacked {
            override fun response(pack: ByteArray) { log.add("$n ${pack[0]}") }
            override fun timeout() { log.add("$n timeout") }
        }
        // Waits for a reply of command type 1 from a, with a 60 s timeout and one repeat.
        m.insertSingle(SingleByCmd(a, 1, callback("rf"), 60000, 1))
        m.inputNewPacked(b, byteArrayOf(1), 1)
        m.inputNewPacked(a.copyOf(), byteArrayOf(2), 2)
        m.inputNewPacked(a.copyOf(), byteArrayOf(3), 1)
        m.inputNewPacked(a.copyOf(), byteArrayOf(4), 1)
        // The packet from b and the one of type 2 are skipped. The first match, 3, is delivered
        // and ends the wait, so packet 4 reaches no one.
        assertEquals(listOf("rf 3"), log)

        // Timeout 0 makes it due at the first check; the short sleep makes sure the clock has
        // moved past it.
        val waiting = SingleByCmd(a, 2, callback("counters"), 0, 1)
        m.insertSingle(waiting)
        Thread.sleep(5)
        m.checkTimeouts()
        assertEquals(listOf(waiting), m.getRepeats()) // its one repeat is left
        waiting.next()
        Thread.sleep(5)
        m.checkTimeouts()
        // Once its repeat is spent, the next expired check calls timeout() and drops the entry, so
        // the late type-2 reply below is ignored.
        assertEquals(listOf("rf 3", "counters timeout"), log)
        assertEquals(emptyList<Any>(), m.getRepeats())
        m.inputNewPacked(a, byteArrayOf(5), 2)
        assertEquals(2, log.size)
    }

    @Test
    fun oneAdvertisementAtATimeAndTheNewestPendingCommandWins() {
        val app = RuntimeEnvironment.getApplication() as BLEApp
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val server = BLEServer(app)
        server.beforeStartCheck()
        server.StartInit()
        // What the shadow advertiser last aired under the service UUID BLEBase.UUID.
        fun aired() = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceData[BLEBase.UUID]
        fun pwm(level: Int) = app.INNET_CreateAdvPWM(level, a, 0, false, true)
        server.setDevicePWM(10, a, 0, false, true)
        server.setDevicePWM(20, a, 0, false, true)
        server.setDevicePWM(30, a, 0, false, true)
        // The first command airs at once; while it stays on air, 20 is replaced by 30 as the
        // pending command.
        assertArrayEquals(pwm(10), aired())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        // At 1.2 s the first advertisement is still on air. By 1.3 s the newest pending one, 30,
        // has replaced it, and 20 never goes out.
        assertArrayEquals(pwm(10), aired())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertArrayEquals(pwm(30), aired())
        server.destroy()
    }

    @Test
    fun signalLevelsAndDeviceTypes() {
        val d = Device(a, "", true, 0, 0, 0, 0, 0, 0, 0, LC_DEVICE_ID.DM_NODE_RGBWCT, -55)
        // Each rssiLevel call sets signalLevel and sort for that rssi. For example -65 gives level
        // 5, and only -200 gives level 1 with sort 1.
        val levels = listOf(-55, -60, -65, -75, -90, -110, -150, -200).map { d.rssiLevel(it); listOf(d.signalLevel, d.sort) }
        assertEquals(listOf(listOf(6, 0), listOf(6, 0), listOf(5, 0), listOf(4, 0), listOf(3, 0), listOf(2, 0), listOf(2, 0), listOf(1, 1)), levels)
        // 0xA3 and 0xA8 map to their node types, while 0x99 falls to ID_UNKNOWN_CONTROL.
        assertEquals(listOf(LC_DEVICE_ID.DM_NODE_DALI, LC_DEVICE_ID.DM_NODE_RGBWCT, LC_DEVICE_ID.ID_UNKNOWN_CONTROL),
            listOf(0xA3, 0xA8, 0x99).map { LC_DEVICE_ID.fromInt(it) })
    }

    @Test
    fun macAndLittleEndianConversions() {
        assertArrayEquals(byteArrayOf(0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte(), 0xDD.toByte(), 0xEE.toByte(), 1), a)
        assertEquals("AA:BB:CC:DD:EE:01", getMacAddresString(a))
        // The low byte comes first, so 34 12 gives 0x1234. FE FF at offset 2 gives 0xFFFE, read
        // unsigned rather than as -2.
        assertEquals(listOf(0x1234, 0xFFFE), listOf(0, 2).map { toInt16LE(byteArrayOf(0x34, 0x12, 0xFE.toByte(), 0xFF.toByte()), it) })
    }
}
