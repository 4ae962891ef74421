/*
 * Drives the lamp details slides opened from the first lamp row. The helpers read text from the
 * frontmost view with an id, close the front slide, and climb from a view to the SlideWindowOver
 * that holds it. The tests cover renaming, groups and password changes that outlast a restart, and
 * the counters, debug and radio-setting values read from the lamp. They also cover a button press
 * that a sideways drag cancels.
 */
package ble.tools

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import ble.tools.view.base.control.CheckBoxText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sylario.widget.window.SlideWindowOver

/** Lamp details: a long press on a lamp row opens SlideWindowDevice; each slide lies over the last. */
@RunWith(RobolectricTestRunner::class)
class LampDetailsTest {
    private fun AppDriver.openDetails(): AppDriver = apply { row(0).performLongClick(); idle(2000) }

    /**
     * top picks the match drawn last, so with slides stacked the text comes from the slide in
     * front.
     */
    private fun AppDriver.shown(vararg ids: Int) = ids.map { top<TextView>(it).text.toString() }

    private fun AppDriver.close() = click(top<View>(R.id.closeWindow))

    /**
     * Climbs parents from v until it meets a SlideWindowOver; v must lie inside one.
     */
    private fun over(v: View): View { var o = v; while (o !is SlideWindowOver) o = o.parent as View; return o }

    @Test
    fun infoRenameGroupsAndPassword() {
        val d = AppDriver()
        val (lamp) = d.addLamps("AA:BB:CC:DD:EE:01")
        lamp.level = 30
        lamp.r = 0x12
        d.openDetails()
        // With level 30 the brightness line reads 30%/50%; with red set to 0x12 the colour reads
        // #12FFFF.
        assertEquals(listOf("AA:BB:CC:DD:EE:01", "#12FFFF", "30%/50%"), d.shown(R.id.address, R.id.rgb, R.id.brightness))
        d.top<TextView>(R.id.name).text = "Desk"
        d.idle(1000)
        // Writing into the name field renames the row within a second, with no save step.
        assertEquals("Desk", d.rows()[0])

        d.click(R.id.changeGroup, 2000)
        assertEquals("Group 3", d.top<CheckBoxText>(R.id.gr3).textSwitch)
        d.click(R.id.gr3, 300)
        d.click(R.id.gr5, 300)
        d.click(R.id.saveGroupButton, 3000)
        // Ticking Group 3 and Group 5 sets bits 2 and 4, which gives 0b10100.
        assertEquals(0b10100, lamp.group)

        d.click(R.id.changePassword, 2000)
        d.click(R.id.removePassword, 3000)
        // Removing the password clears it on the lamp. Setting one writes 1234, the account's
        // password, and the row keeps its name.
        assertNull(lamp.password)
        d.click(R.id.setPassword, 3000)
        assertEquals("1234", lamp.password)
        assertEquals("Desk", d.rows()[0])

        // After a restart the name still shows, read back from stored data.
        d.restart().openLamps()
        assertEquals("Desk", d.rows()[0])
    }

    @Test
    fun countersDebugAndRadioSettingsShowTheLampsReplies() {
        val d = AppDriver()
        val (lamp) = d.addLamps("AA:BB:CC:DD:EE:01")
        d.openDetails().click(R.id.counters, 3000)
        assertEquals(listOf("1200", "800", "35", "420"), d.shown(R.id.runh, R.id.runonh, R.id.pwr_cycles, R.id.lon_cycles))
        d.close()
        d.click(R.id.debug, 3000)
        // The closed counters slide's listener is gone from the details' animator: they keep their layer.
        assertEquals(View.LAYER_TYPE_HARDWARE, over(d.find<View>(R.id.counters)).layerType)
        assertEquals(listOf("1", "7", "100", "5", "12,3"), d.shown(R.id.area, R.id.number, R.id.pwm_coef, R.id.pwm_min, R.id.voltage))
        d.close()
        d.click(R.id.radioSetting, 3000)
        assertEquals(listOf("5dbm", "Disable", "1000ms"), d.shown(R.id.rfPower, R.id.retrans, R.id.interval))
        for ((change, item, shown) in listOf(
            Triple(R.id.changeRFPower, "dBm 3", listOf("3dbm", "Disable", "1000ms")),
            Triple(R.id.changeRetrans, "Enable", listOf("3dbm", "Enable", "1000ms")),
            Triple(R.id.changeInterval, "3000ms", listOf("3dbm", "Enable", "3000ms")))) {
            d.click(change)
            d.clickText(item, 3000)
            assertEquals(shown, d.shown(R.id.rfPower, R.id.retrans, R.id.interval))
        }
        // The three radio choices reach the lamp: "dBm 3" leaves rfPower 0x0A, Enable turns relay
        // on, and "3000ms" gives relayInterval 30.
        assertEquals(listOf(0x0A, 1, 30), listOf(lamp.rfPower, if (lamp.relay) 1 else 0, lamp.relayInterval))
    }

    /** A finger on a button of the details that then drags the window sideways leaves the button unpressed. */
    @Test
    fun sidewaysDragFromAButtonLeavesItUnpressed() {
        val d = AppDriver()
        d.addLamps("AA:BB:CC:DD:EE:01")
        d.openDetails()
        val button = d.top<View>(R.id.counters)
        val over = over(button)
        // Turns the button's centre into coordinates inside the over window by subtracting the two
        // window positions and adding half the button's size. For example, a button at x 120 in an
        // over window at x 20 with width 200 gives x 200.
        val (b, o) = listOf(button, over).map { IntArray(2).apply { it.getLocationInWindow(this) } }
        val x = b[0] - o[0] + button.width / 2f
        val y = b[1] - o[1] + button.height / 2f
        over.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        // The 200 ms wait gives the press time to show before it is checked.
        d.idle(200)
        assertTrue(button.isPressed)
        // A 40-pixel sideways move is taken as a drag of the window, which must clear the button's
        // pressed state.
        over.dispatchTouchEvent(MotionEvent.obtain(0, 250, MotionEvent.ACTION_MOVE, x + 40, y, 0))
        assertFalse(button.isPressed)
        over.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, x + 40, y, 0))
        d.idle(1000)
    }
}
