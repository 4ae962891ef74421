/*
 * Robolectric tests for scenes against two stub lamps in different groups. All off and All on
 * reach both lamps. A scene tile sends level, colour temperature and colour one after another, and
 * only to its own groups. The scenes page creates, edits and removes a scene, and each step is
 * checked in both the stored session list and the shown tiles.
 */
package ble.tools

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import ble.tools.stub.StubLamps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScenesTest {
    /** Two lamps in the account: lamp A in group 1 (bit 0), lamp B in group 2 (bit 1). */
    private fun home(): Triple<AppDriver, StubLamps.Lamp, StubLamps.Lamp> {
        val d = AppDriver()
        // Group 1 is bit 0 and group 2 is bit 1, so a scene on Group 2 alone addresses lamp B, and
        // lamp A should keep its starting values.
        val a = d.lamps.add("AA:BB:CC:DD:EE:01").apply { password = "1234"; group = 1 }
        val b = d.lamps.add("AA:BB:CC:DD:EE:02").apply { password = "1234"; group = 2 }
        d.start().createAccount("Home", "1234")
        return Triple(d, a, b)
    }

    @Test
    fun allOffAndAllOnReachEveryLamp() {
        val (d, a, b) = home()
        d.clickText("All off")
        // The stub's starting level is 100, so All off is checked first; otherwise the All on
        // check would prove nothing.
        assertEquals(listOf(0, 0), listOf(a.level, b.level))
        d.clickText("All on")
        assertEquals(listOf(100, 100), listOf(a.level, b.level))
    }

    @Test
    fun sceneTileSendsLevelThenTemperatureThenColourToItsGroups() {
        val (d, a, b) = home()
        d.click(R.id.createScene)
        d.type(R.id.name, "Evening")
        d.click(R.id.spinnerGroups)
        d.clickText("Group 2")
        // Touch positions are fractions of the view's width and height. 0.85 down the volume
        // control is expected to mean 50 %, which the lamp's level confirms after the tile is
        // tapped.
        d.touch(R.id.volumeControl, 0.5f, 0.85f)         // 50 %
        d.touch(R.id.colorTemperatureControl, 0.1f, 0.5f) // 100
        d.click(R.id.save)
        // the white icon shows on the default tile grey
        val img = (d.findText("Evening").parent as View).findViewById<ImageView>(R.id.img)
        assertEquals(d.app.getColor(R.color.off), (img.background as ColorDrawable).color)
        d.clickText("Evening", 300)
        // Right after the tap, only the level has arrived: colour temperature is still the stub
        // default of 50, and red is still 255.
        assertEquals(listOf(50, 50, 255), listOf(b.level, b.colorTemperature, b.r))
        d.idle(1700) // each advertisement runs about 1 s, so the later commands queue a little
        // About 1.7 s later the colour temperature of 100 has arrived as well, while the colour
        // has not.
        assertEquals(listOf(50, 100, 255), listOf(b.level, b.colorTemperature, b.r))
        d.idle(1000)
        // The colour command comes last and sets 0,0,255, even though no colour was picked in the
        // popup.
        assertEquals(listOf(0, 0, 255), listOf(b.r, b.g, b.b))
        // Lamp A, in group 1, still holds every stub default, so none of the scene's commands
        // matched it.
        assertEquals(listOf(100, 50, 255), listOf(a.level, a.colorTemperature, a.r))
    }

    @Test
    fun scenesPageCreatesEditsAndRemovesAScene() {
        val (d, _, _) = home()
        // A lambda, so each check reads the session's scene list as it stands at that moment:
        // after the save, the edit or the removal.
        val scenes = { d.activity.serverViewModel.appSpace.session.mScenes }
        d.click(R.id.burgerMenu)
        d.click(R.id.menu_item_scenes)
        d.clickText("+ New scene")
        d.type(R.id.name, "Reading")
        d.click(R.id.spinnerGroups)
        d.clickText("Group 1")
        // Groups 1 and 3 give the mask 0b101, with bit 0 for group 1 and bit 2 for group 3, as the
        // group assertion below expects.
        d.clickText("Group 3")
        d.touch(R.id.volumeControl, 0.5f, 0.85f)
        d.click(R.id.selectIcon)
        // The fourth icon, index 3, which is the icon value asserted after saving.
        d.click(d.find<ViewGroup>(R.id.icons).getChildAt(3))
        d.touch(R.id.colorSelector, 0.5f, 0.5f) // the very centre has no direction and must not throw
        // At x 0.95, y 0.5 the touch lies straight right of the centre, which is expected to be
        // hue 0. So the tile background must be opaque red, 0xFFFF0000.
        d.touch(R.id.colorSelector, 0.95f, 0.5f) // hue 0: red
        d.click(R.id.select)
        d.click(R.id.save)
        val img = (d.findText("Reading").parent as View).findViewById<ImageView>(R.id.img)
        assertEquals(0xFFFF0000.toInt(), (img.background as ColorDrawable).color)
        // Icons and groups joined into one list: a single scene with icon 3 and group mask 0b101.
        assertEquals(listOf(3, 0b101), scenes().map { it.icon } + scenes().map { it.group })

        d.clickText("Reading")
        assertEquals(listOf("Edit scene", "Reading", "50%"), listOf(R.id.title, R.id.name, R.id.volumeText).map { d.find<TextView>(it).text.toString() })
        d.click(R.id.spinnerGroups)
        // The edit popup rebuilds the checkboxes from the stored mask 0b101: groups 1 and 3
        // checked, groups 2 and 4 not.
        assertEquals(listOf(true, false, true, false), (1..4).map { (d.findText("Group $it").parent as View).findViewById<CheckBox>(R.id.checkbox).isChecked })
        d.type(R.id.name, "Reading lamp")
        d.click(R.id.save)
        // The edit kept exactly one scene and its groups; only the name changed.
        assertEquals(listOf("Reading lamp" to 0b101), scenes().map { it.name to it.group })
        assertTrue(d.texts().contains("Reading lamp"))

        d.clickText("Reading lamp")
        d.click(R.id.remove)
        assertTrue(scenes().isEmpty())
        assertFalse(d.texts().contains("Reading lamp"))
    }
}
