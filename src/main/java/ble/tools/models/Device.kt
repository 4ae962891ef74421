/*
 * Holds the live state of one scanned lamp: address, light levels, colour, temperature and signal,
 * plus display bookkeeping. Construction fills the MAC string and resets the signal fields. Later
 * calls to rssiLevel bucket each new RSSI into signalLevel and sort.
 */
package ble.tools.models

import ble.tools.server.LC_DEVICE_ID
import ble.tools.utils.getMacAddresString
import kotlin.math.abs

data class Device(
    var address: ByteArray,
    var name: String = "",
    var sign: Boolean,
    var pwm: Int,
    var pwm_ct: Int,
    var r: Int,
    var g: Int,
    var b: Int,
    var cpuTemp: Int,
    var group: Int,
    val device: LC_DEVICE_ID,
    var rssi: Int
) {
    var changeHash = 0L
    var dbid: Int = 0
    var retrans: Boolean = false
    var packCounter: Int = 0
    var macAddressString: String = "::::"
    var rfPower: String = ""
    var timeLastUpdate: Long = 0

    var signalLevel: Int = 1

    var sort: Int = 0

    /**
     * Buckets abs(rssi) into levels 6 down to 1. Where bounds overlap the first match wins, so 60
     * gives 6 and 75 gives 4. Values from 121 to 199, or above 2500, keep the old level and get
     * sort 0.
     */
    fun rssiLevel(rssiOrig: Int) {
        val sig = abs(rssiOrig)
        rssi = rssiOrig;
        sort = 0
        when {
            sig in 0..60 -> signalLevel = 6
            sig in 60..70 -> signalLevel = 5
            sig in 70..80 -> signalLevel = 4
            sig in 80..100 -> signalLevel = 3
            sig in 100..120 -> signalLevel = 2
            sig in 200..2500 -> {
                signalLevel = 1; sort = 1;
            }
        }
    }

    /**
     * Its closing signalLevel 1 and sort 1 replace what rssiLevel chose. timeLastUpdate starts one
     * second ahead of now.
     */
    init {
        rssiLevel(rssi)
        macAddressString = getMacAddresString(address)
        rfPower = "-"
        timeLastUpdate = System.currentTimeMillis() + 1000
        signalLevel = 1
        sort = 1
    }

    var rAddress: ByteArray = ByteArray(6)

    /**
     * Compares address by content, together with the readings, packCounter and changeHash. Display
     * fields such as name are left out.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Device

        if (!address.contentEquals(other.address)) return false
        if (sign != other.sign) return false
        if (pwm != other.pwm) return false
        if (pwm_ct != other.pwm_ct) return false
        if (r != other.r) return false
        if (g != other.g) return false
        if (b != other.b) return false
        if (cpuTemp != other.cpuTemp) return false
        if (group != other.group) return false
        if (device != other.device) return false
        if (rssi != other.rssi) return false
        if (packCounter != other.packCounter) return false
        if (changeHash != other.changeHash) return false

        return true
    }

    fun getColorRGBInt(): Int {
        // Packs the channels as 0xRRGGBB, assuming each is 0 to 255. For example, r=255, g=128,
        // b=0 gives 16744448.
        return (r shl 16) or (g shl 8) or b
    }

    fun getColorHexString(): String {
        // The same example gives #FF8000.
        return ("#" + String.format("%02x", r) + String.format("%02x", g) + String.format("%02x", b))
            .uppercase()
    }

}
