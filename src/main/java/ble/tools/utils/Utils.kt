/*
 * Gives views click handlers and text by child id, formats bytes as hex and MAC strings and parses
 * MACs back, and converts hue, saturation and brightness to a packed opaque colour.
 */
package ble.tools.utils

import android.view.View
import android.widget.TextView

fun vClick(view: View, id: Int, click: () -> Unit) {
    view.findViewById<View>(id).setOnClickListener { click() }
}

/**
 * Both functions compile to the same static signature (View, int, function), so the JVM name keeps
 * them apart.
 */
@JvmName("vClickOn")
fun View.vClick(id: Int, click: () -> Unit) = vClick(this, id, click)

fun View.gText(id: Int): String = findViewById<TextView>(id).text.toString()

fun sText(view: View, id: Int, text: String) {
    view.findViewById<TextView>(id).text = text
}

/**
 * Replaces the contents with [list].
 */
fun <T> ArrayList<T>.appendList(list: List<T>) {
    clear()
    addAll(list)
}

/**
 * A negative byte still prints as two digits, e.g. -1 as FF.
 */
fun getHEX(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }

fun getMacAddresString(bytes: ByteArray): String = bytes.joinToString(":") { "%02X".format(it) }

/**
 * Each colon-separated part is read as base 16, so "AA:0B" gives 0xAA, 0x0B; a part that is not
 * hex throws.
 */
fun macStringToBytes(mac: String): ByteArray = mac.split(":").map { it.toInt(16).toByte() }.toByteArray()

@JvmName("macStringToBytesExt")
fun String.macStringToBytes(): ByteArray = macStringToBytes(this)

/**
 * Unsigned 16-bit little-endian value at [offset].
 */
fun toInt16LE(bytes: ByteArray, offset: Int): Int =
    (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)

fun HSBtoRGB(hue: Float, saturation: Float, brightness: Float): Int {
    var r = 0
    var g = 0
    var b = 0

    // Grey: all three channels take the rounded brightness, e.g. 0.5 gives 128.
    if (saturation == 0f) {
        b = ((brightness * 255.0f) + 0.5f).toInt()
        g = b
        r = g
    } else {
        // Only the fraction of hue counts, so 1.25 acts as 0.25; h's integer part picks the sector
        // and f is the position within it. Example: hue 0.25, saturation 1, brightness 1 gives h
        // 1.5, f 0.5, p 0, q 0.5, so case 1 yields r 128, g 255, b 0.
        var h = hue - Math.floor(hue.toDouble()).toFloat();
        h *= 6.0f;
        var f = h - Math.floor(h.toDouble()).toFloat();
        var p = brightness * (1.0f - saturation);
        var q = brightness * (1.0f - saturation * f);
        var t = brightness * (1.0f - (saturation * (1.0f - f)));
        when (h.toInt()) {
            0 -> {
                r = (255.0f * brightness + 0.5f).toInt();
                g = (255.0f * t + 0.5f).toInt();
                b = (255.0f * p + 0.5f).toInt();
            }
            1 -> {
                r = (255.0f * q + 0.5f).toInt();
                g = (255.0f * brightness + 0.5f).toInt();
                b = (255.0f * p + 0.5f).toInt();
            }
            2 -> {
                r = (255.0f * p + 0.5f).toInt();
                g = (255.0f * brightness + 0.5f).toInt();
                b = (255.0f * t + 0.5f).toInt();
            }
            3 -> {
                r = (255.0f * p + 0.5f).toInt();
                g = (255.0f * q + 0.5f).toInt();
                b = (255.0f * brightness + 0.5f).toInt();
            }
            4 -> {
                r = (255.0f * t + 0.5f).toInt();
                g = (255.0f * p + 0.5f).toInt();
                b = (255.0f * brightness + 0.5f).toInt();
            }
            5 -> {
                r = (255.0f * brightness + 0.5f).toInt();
                g = (255.0f * p + 0.5f).toInt();
                b = (255.0f * q + 0.5f).toInt();
            }
        }
    }
    // -0x1000000 sets alpha to FF, so the example above becomes 0xFF80FF00.
    return -0x1000000 or (r shl 16) or (g shl 8) or (b shl 0)
}
