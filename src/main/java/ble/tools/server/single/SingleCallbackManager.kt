/*
 * Holds the pending SingleCallback waits, with every access serialized by synchronized methods.
 * inputNewPacked hands a packet to the first unblocked entry that accepts it and removes only that
 * entry. checkTimeouts drops entries that are already blocked or have timed out with no repeats
 * left. getRepeats returns timed-out entries that still have repeats, so the caller can resend and
 * call next on them.
 */
package ble.tools.server.single

import java.util.ArrayList
import java.util.Vector

class SingleCallbackManager {
    private var singleCallbacks: Vector<SingleCallback> = Vector()
    @Synchronized
    fun insertSingle(singleCallback: SingleCallback) {
        singleCallbacks.add(singleCallback)
    }

    @Synchronized
    fun inputNewPacked(target: ByteArray, raw: ByteArray, type: Int) {
        for (sc in singleCallbacks) {
            if (sc.isNotBlocked() && sc.eval(target, raw, type)) {
                singleCallbacks.remove(sc)
                break
            }
        }
    }

    @Synchronized
    fun checkTimeouts() {
        var i = 0
        while (singleCallbacks.size != 0 && i < singleCallbacks.size) {
            System.out.println("singleCallbacks.size=" + singleCallbacks.size + " i=" + i)
            var isNotChangeArray = true
            val sc = singleCallbacks[i]
            if (sc.isNotBlocked()) {
                if (sc.isTimeout() && !sc.isRepeat()) {
                    singleCallbacks.remove(sc)
                    isNotChangeArray = false
                }
            } else {
                singleCallbacks.remove(sc)
                isNotChangeArray = false
            }
            // The index advances only when nothing was removed, because a removal shifts the
            // following entry into slot i.
            if (isNotChangeArray) i++
        }
    }

    @Synchronized
    fun getRepeats(): ArrayList<SingleCallback> {
        val res = ArrayList<SingleCallback>()
        for (sc in singleCallbacks) {
            if (sc.isNotBlocked()) {
                if (sc.isTimeout()) if (sc.isRepeat()) {
                    res.add(sc)
                }
            }
        }
        return res
    }

    val rngList = ArrayList<Int>()

}
