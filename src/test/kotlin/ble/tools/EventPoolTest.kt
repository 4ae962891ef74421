/*
 * Checks that EventPool calls a method picked by its name, with the given arguments, on each
 * registered listener in the order they were pushed. The first test also covers an unknown name
 * and a removed listener. The second shows that listeners of unrelated types are matched by the
 * name alone, and that one without the method is passed over without stopping the rest.
 */
package ble.tools

import ble.tools.models.DeviceProvider
import ble.tools.utils.EventPool
import org.junit.Assert.assertEquals
import org.junit.Test

class EventPoolTest {
    @Test
    fun callsTheNamedMethodOnEachListener() {
        val calls = ArrayList<String>()
        class Listener(val n: String) : DeviceProvider.IDevicesList {
            override fun onDeviceAdd(index: Int) { calls.add("$n add $index") }
            override fun onDeviceChange(index: Int) { calls.add("$n change $index") }
            override fun onUpdateRssiPackCounter(rssi: Int, packCounter: Int) { calls.add("$n rssi $rssi $packCounter") }
        }
        val pool = EventPool<DeviceProvider.IDevicesList>()
        val a = Listener("a")
        pool.pushEvent(a)
        pool.pushEvent(Listener("b"))
        // Both listeners get the call in the order they were pushed: a first, then b.
        pool.call("onUpdateRssiPackCounter", -60, 3)
        pool.call("onDeviceAdd", 2)
        // No listener has this name: the expected list gets no entry for it, and the test passes
        // only if nothing is thrown.
        pool.call("noSuchMethod", 1)
        pool.remove(a)
        pool.call("onDeviceChange", 5)
        assertEquals(listOf("a rssi -60 3", "b rssi -60 3", "a add 2", "b add 2", "b change 5"), calls)
    }

    @Test
    fun skipsAListenerThatLacksTheMethodAnotherHas() {
        val calls = ArrayList<String>()
        class Named { fun onDeviceAdd(index: Int) { calls.add("named $index") } }
        class Other { fun other() {} }
        val pool = EventPool<Any>()
        pool.pushEvent(Named())
        pool.pushEvent(Other())
        pool.pushEvent(Named())
        pool.call("onDeviceAdd", 4)
        assertEquals(listOf("named 4", "named 4"), calls)
    }
}
