/*
 * Tracks one pending wait for a packet from a given address and type, with a timeout in
 * milliseconds and a repeat count. eval checks address and type, then the subclass's
 * acceptanceCondition, and passes the first match to the callback. A match or a final timeout sets
 * isBlockedCallback, after which neither path calls back again. Callers poll isTimeout and call
 * next to restart the timer until currentTimerIndex reaches repeatCount.
 */
package ble.tools.server.single

import android.os.Handler
import android.os.Looper

import ble.tools.models.DeviceProvider

import java.util.Arrays

abstract class SingleCallback(
    val address: ByteArray,
    val mType: Int,
    private val callback: DeviceProvider.IResponsePacked,
    private val timeout: Int,
    private val repeatCount: Int) {

    /**
     * An exception thrown by the address or subclass check is caught here and gives false.
     */
    private fun beforeAccept(target: ByteArray, raw: ByteArray, type: Int): Boolean {
        try {
            if (Arrays.equals(target, address) && mType == type)
                return acceptanceCondition(target, raw, type)
        }catch (e:Exception){
            target::class.java
        }
        return false
    }

    abstract fun acceptanceCondition(target: ByteArray, raw: ByteArray, type: Int): Boolean

    private var isBlockedCallback = false
    fun eval(target: ByteArray, raw: ByteArray, type: Int): Boolean {
        if (isBlockedCallback) return true
        var res = false
        if (beforeAccept(target, raw, type)) {
            res = true
            isBlockedCallback = true
            callback.response(raw)
        }
        return res
    }

    private var timeStart: Long = System.currentTimeMillis()
    fun isTimeout(): Boolean {
        if (isBlockedCallback) return false
        var timeout = false
        // Example: with timeout 3000 and timeStart 1000, a check at time 4001 reports a timeout.
        if(System.currentTimeMillis() > timeStart + this.timeout) timeout = true
        if (timeout && !isRepeat()) {
            isBlockedCallback = true
            // callback.timeout always runs on the main thread, posted through a main-looper
            // Handler when called from another thread.
            if (Looper.myLooper() == Looper.getMainLooper()) callback.timeout()
            else {
                val mainHandler = Handler(Looper.getMainLooper())
                val runnable = Runnable {
                    callback.timeout()
                }
                mainHandler.post(runnable)
            }
        }
        return timeout
    }

    fun isNotBlocked(): Boolean {
        return !isBlockedCallback
    }

    private var currentTimerIndex = 0
    fun isRepeat(): Boolean {
        // With repeatCount 2, this stays true until next has run twice.
        return repeatCount != currentTimerIndex
    }

    fun next() {
        timeStart = System.currentTimeMillis()
        currentTimerIndex ++
    }
}
