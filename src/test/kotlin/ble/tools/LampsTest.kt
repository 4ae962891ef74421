/*
 * Tests the lamps page through AppDriver. The helpers open the page from the bottom selector, add
 * factory lamps through the search popup, and read each row's name and info line. The tests cover
 * a lamp of the account's network listed live and going offline, adding a factory lamp, the
 * control popup, renaming and groups, and removal from the account. They also cover control of all
 * lamps and the one-second spacing of commands from one call.
 */
package ble.tools

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ble.tools.stub.StubLamps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opens the lamps page with the bottom selector. */
internal fun AppDriver.openLamps() = click(find<ViewGroup>(R.id.menuSelector).getChildAt(1))

/** Account "Home" (password 1234); the factory lamps [macs] added through the search popup, which is closed again. */
internal fun AppDriver.addLamps(vararg macs: String): List<StubLamps.Lamp> {
    // The lamps exist before the app starts, so the search after the account is created can see
    // them.
    val added = macs.map { lamps.add(it) }
    start().createAccount("Home", "1234")
    openLamps()
    click(R.id.createLamp, 2000)
    for (m in macs) clickText(m, 3000)
    click(R.id.ic_closex)
    return added
}

/**
 * Row i is the i-th child of the RecyclerView, so only rows laid out on screen can be reached.
 */
internal fun AppDriver.row(i: Int): View = find<RecyclerView>(R.id.lampList).getChildAt(i)

/** Name and info line of each row of the lamps list. */
internal fun AppDriver.rows() = (0 until find<RecyclerView>(R.id.lampList).childCount)
    .flatMap { i -> listOf(R.id.name, R.id.info).map { row(i).findViewById<TextView>(it).text.toString() } }

@RunWith(RobolectricTestRunner::class)
class LampsTest {
    private val mac = "AA:BB:CC:DD:EE:01"

    @Test
    fun lampOfTheNetworkInRangeIsListedLiveAndGoesOfflineWhenSilent() {
        val d = AppDriver()
        val lamp = d.lamps.add(mac).apply { password = "1234"; level = 30 }
        // A lamp with another password belongs to another network and must not be listed.
        d.lamps.add("AA:BB:CC:DD:EE:09").password = "other network"
        d.start().createAccount("Home", "1234")
        d.openLamps()
        // A lamp added without a name is listed as "No name" plus its index, with its rssi and
        // level in the info line.
        assertEquals(listOf("No name 0", "Signal -55 dBm · level 30%"), d.rows())
        assertEquals(listOf("No name 0"), d.activity.serverViewModel.appSpace.session.mLamps.map { it.name })
        lamp.level = 80
        lamp.rssi = -70
        // New level and rssi values on the lamp reach the row within 1.5 s.
        d.idle(1500)
        assertEquals(listOf("No name 0", "Signal -70 dBm · level 80%"), d.rows())
        // The loop that follows sleeps 85 ms itself and 15 ms inside idle(100) per round, so 250
        // rounds allow about 25 s of real time. It stops as soon as the row reads Offline.
        lamp.inRange = false
        // The app times silence (15 s) by the wall clock, checking it about once a second.
        for (i in 0 until 250) if (d.rows()[1] != "Offline") { Thread.sleep(85); d.idle(100) }
        assertEquals(listOf("No name 0", "Offline"), d.rows())
    }

    /** Also issue 5's done-test: the added lamp is listed with the level it was last set to. */
    @Test
    fun factoryLampAddedThroughTheSearchPopupJoinsTheList() {
        val d = AppDriver()
        val lamp = d.lamps.add(mac).apply { level = 40 }
        d.start().createAccount("Home", "1234")
        d.openLamps()
        d.click(R.id.createLamp, 2000)
        d.clickText(mac, 3000)
        // Adding through the popup gives the lamp the account's password, 1234, and takes its
        // entry out of the popup.
        assertEquals("1234", lamp.password)
        assertFalse(d.texts().contains(mac))
        d.click(R.id.ic_closex)
        assertEquals(listOf("No name 0", "Signal -55 dBm · level 40%"), d.rows())
    }

    @Test
    fun controlPopupSendsOnOffBrightnessAndTemperature() {
        val d = AppDriver()
        val (lamp) = d.addLamps(mac)
        d.click(d.row(0), 2000)
        d.click(R.id.btnDisable, 1500)
        assertEquals(0, lamp.level)
        d.click(R.id.btnEnable, 1500)
        assertEquals(100, lamp.level)
        d.touch(R.id.volumeControl, 0.5f, 0.8f, 1500) // the dial's bottom: 50 %
        assertEquals(50, lamp.level)
        d.touch(R.id.colorTemperatureControl, 0.1f, 0.5f, 1500) // the ring's left: the top of the scale
        assertEquals(100, lamp.colorTemperature)
    }

    @Test
    fun renameAndGroupsAreSaved() {
        val d = AppDriver()
        val (lamp) = d.addLamps(mac, "AA:BB:CC:DD:EE:02")
        d.click(d.row(0), 2000)
        d.type(R.id.editTextName, "Desk")
        d.click(R.id.spinnerGroups, 500)
        d.clickText("Group 2", 300)
        d.clickText("Group 4", 300)
        d.click(R.id.save, 3000)
        // Ticking Group 2 and Group 4 sets bits 1 and 3, which gives 0b1010.
        assertEquals(0b1010, lamp.group)
        assertEquals("Desk", d.rows()[0])
        d.restart().openLamps()
        // The even indices of rows() are the names; after the restart only the first lamp carries
        // the new name.
        assertEquals(listOf("Desk", "No name 1"), d.rows().filterIndexed { i, _ -> i % 2 == 0 }) // only this lamp renamed
    }

    @Test
    fun removeFromAccountMakesItAFactoryLampAgain() {
        val d = AppDriver()
        val (lamp) = d.addLamps(mac)
        d.click(d.row(0), 2000)
        d.type(R.id.editTextName, "Desk")
        d.click(R.id.save, 3000)
        d.click(d.row(0), 2000)
        d.click(R.id.removeFromAccount, 3000)
        // Removal clears the lamp's password and drops it from the list, and it stays gone after a
        // restart.
        assertNull(lamp.password)
        assertEquals(emptyList<String>(), d.rows())
        d.restart().openLamps()
        assertEquals(emptyList<String>(), d.rows())
        // Added again, it joins as a new lamp.
        d.click(R.id.createLamp, 2000)
        d.clickText(mac, 3000)
        d.click(R.id.ic_closex)
        // Added again, the lamp shows "No name 0" rather than its old name Desk.
        assertEquals("No name 0", d.rows()[0])
    }

    @Test
    fun allLampsControlReachesEveryLamp() {
        val d = AppDriver()
        val lamps = d.addLamps(mac, "AA:BB:CC:DD:EE:02")
        d.click(R.id.activeAllControl, 2000)
        assertEquals(listOf(100, 100), lamps.map { it.level }) // opening it sends nothing
        d.click(R.id.btnDisable, 1500)
        assertEquals(listOf(0, 0), lamps.map { it.level })
        d.touch(R.id.volumeControl, 0.5f, 0.8f, 1500)
        assertEquals(listOf(50, 50), lamps.map { it.level })
    }

    /** ServerViewModel.callMultipleCommands (a scene): level now, temperature at 1 s, colour at 2 s. */
    @Test
    fun multipleCommandsGoOutOneSecondApart() {
        val d = AppDriver()
        val lamp = d.lamps.add(mac).apply { password = "1234" }
        d.start().createAccount("Home", "1234")
        val server = d.activity.serverViewModel
        server.setAllDeviceMode()
        // Asks for level 40, temperature 70 and colour 0x102030 on every lamp.
        server.callMultipleCommands(40, 70, 0x102030)
        d.idle(500)
        // At 0.5 s temperature still reads 50 and red 255, so only the level has arrived.
        assertEquals(listOf(40, 50, 255), listOf(lamp.level, lamp.colorTemperature, lamp.r))
        d.idle(1000)
        assertEquals(listOf(40, 70, 255), listOf(lamp.level, lamp.colorTemperature, lamp.r))
        d.idle(1500)
        // By about 3 s the colour has arrived, split into red 0x10, green 0x20 and blue 0x30.
        assertEquals(listOf(0x10, 0x20, 0x30), listOf(lamp.r, lamp.g, lamp.b))
    }
}
