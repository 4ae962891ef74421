/*
 * Drives group control through the screens and checks two things beneath it. The first test works
 * one group through its tile on the groups page: off, brightness, temperature and a rename that
 * also reaches the lamp details. The second checks how GroupNumbers.getGroups decodes bits. The
 * third calls Session directly on a worker thread to check scenes and groups kept per account.
 */
package ble.tools

import ble.tools.data.AppDataBase
import ble.tools.data.DBTables
import ble.tools.data.groups.GroupNumbers
import ble.tools.data.redesign.Scene
import ble.tools.view.base.control.CheckBoxText
import ble.tools.view.server.Session
import ble.tools.view.settings.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    @Test
    fun groupTileControlsItsGroupRenamesItAndControlAllReachesEveryLamp() {
        val d = AppDriver()
        // group is a bit mask: 1 puts lamp a in Group 1 and 2 puts lamp b in Group 2, so only b
        // should follow the Group 2 tile.
        val a = d.lamps.add("AA:BB:CC:DD:EE:01").apply { password = "1234"; group = 1 }
        val b = d.lamps.add("AA:BB:CC:DD:EE:02").apply { password = "1234"; group = 2 }
        d.start().createAccount("Home", "1234")
        d.click(R.id.burgerMenu)
        d.click(R.id.menu_item_groups)
        assertEquals((1..16).map { "Group $it" }, d.texts().filter { it.startsWith("Group ") })
        d.clickText("Group 2")
        d.click(R.id.btnDisable)
        // Only b, in Group 2, went dark; a keeps level 100.
        assertEquals(listOf(100, 0), listOf(a.level, b.level))
        d.touch(R.id.volumeControl, 0.5f, 0.85f, 1500)         // 50 %
        d.touch(R.id.colorTemperatureControl, 0.1f, 0.5f, 1500) // 100
        // a is untouched at level 100 and temperature 50; b now has level 50 from the dial and
        // temperature 100 from the ring.
        assertEquals(listOf(100, 50, 50, 100), listOf(a.level, a.colorTemperature, b.level, b.colorTemperature))
        d.type(R.id.editTextName, "Kitchen")
        d.click(R.id.save)
        assertTrue(d.texts().containsAll(listOf("Group 1", "Kitchen", "Group 3")))
        assertFalse(d.texts().contains("Group 2"))

        // The all-lamps control opens without the rename Save button, and its off reaches both
        // lamps whatever their group.
        d.clickText("Control all lamps")
        assertFalse(d.texts().contains("Save"))
        d.click(R.id.btnDisable)
        assertEquals(listOf(0, 0), listOf(a.level, b.level))

        // The lamp details' groups slide shows the new name too.
        d.click(R.id.ic_closex)
        d.openLamps()
        d.row(0).performLongClick()
        d.idle(2000)
        d.click(R.id.changeGroup, 2000)
        assertEquals("Kitchen", d.top<CheckBoxText>(R.id.gr2).textSwitch)
    }

    @Test
    fun getGroupsListsTheSetBitsOfTheLow16() {
        // 0x0005 has bits 0 and 2 set, giving groups 0 and 2. 0x18000 has bits 15 and 16, and only
        // bit 15 lies in the low 16, giving 15. Zero gives an empty list.
        assertEquals(listOf(0, 2), GroupNumbers.getGroups(0x0005))
        assertEquals(listOf(15), GroupNumbers.getGroups(0x18000))
        assertEquals(emptyList<Int>(), GroupNumbers.getGroups(0))
    }

    @Test
    fun sessionGivesEachSceneAndGroupItsOwnIdAndKeepsThemPerAccount() {
        val app = AppDriver().app
        val db = AppDataBase.getInstance(app)
        val s = Session(DBTables(Settings.getInstance(app), db.GroupDAO(), db.SceneDAO(), db.SceneLampDAO(), db.SceneGroupDAO(), db.LampDAO(), db.UserDAO()))
        fun scene(name: String) = Scene(0, name, 10, 0, 20, 0, 1, 0, 0)
        // The body runs on one worker thread and get() waits for it; an assertion failing inside
        // comes back wrapped in an ExecutionException, which fails the test.
        Executors.newSingleThreadExecutor().submit {
            s.createAccount("A", "1")
            val home = s.mUser!!.id
            s.createScene(scene("One"))
            s.createScene(scene("Two"))
            val (one, two) = s.mScenes
            s.editScene(one.id, "Uno", 30, 0, 40, 3, 2, 0)
            s.removeScene(two.id)
            // After the edit and the removal of Two, only the renamed scene is left, carrying
            // group 3.
            assertEquals(listOf("Uno" to 3), s.mScenes.map { it.name to it.group })
            val groupsA = s.mGroups.map { it.id }

            s.createAccount("B", "2")
            assertTrue(s.mScenes.isEmpty())
            // Each account gets 16 groups of its own, so the two accounts' ids together make 32
            // distinct values.
            assertEquals(32, (groupsA + s.mGroups.map { it.id }).toSet().size)
            s.editGroup(s.mGroups[1].id, "Kitchen")
            // New groups carry the placeholder names "#{NAME} n"; renaming the second changes only
            // that one.
            assertEquals(listOf("#{NAME} 1", "Kitchen", "#{NAME} 3"), s.mGroups.take(3).map { it.name })

            // Switching back to the first account reloads its own scene and its own groups, none
            // of them renamed.
            s.startSessionById(home)
            assertEquals(listOf("Uno"), s.mScenes.map { it.name })
            assertEquals((1..16).map { "#{NAME} $it" }, s.mGroups.map { it.name })
        }.get()
    }
}
