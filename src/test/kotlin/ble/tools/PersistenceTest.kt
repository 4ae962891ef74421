/*
 * Robolectric tests that check app state outlives the activity. One test stores two accounts, a
 * renamed group and a scene, restarts the app and looks for each on its page. The other recreates
 * the activity, as on rotation, and checks that the top bar is added once and that the account and
 * page are kept.
 */
package ble.tools

import android.view.ViewGroup
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    @Test
    fun accountsLampsGroupsAndScenesSurviveARestart() {
        val d = AppDriver()
        // Added before the app starts. Its password, 5678, is the one the Office account is
        // created with below.
        val lamp = d.lamps.add("AA:BB:CC:DD:EE:02").apply { password = "5678" }
        d.start().createAccount("Flat", "1234")
        d.click(R.id.burgerMenu)
        d.click(R.id.menu_item_accounts)
        d.click(R.id.createAccount)
        d.createAccount("Office", "5678")
        // Stored through the calls the group and scene popups make.
        val space = d.activity.serverViewModel.appSpace
        // Stored directly through the app space. The idle below gives the storing time to finish
        // before the restart.
        space.editGroupName(space.session.mGroups[0].id, "Kitchen")
        space.createScene("Evening", 50, 0xFFFFFF, 80, 1, 0, 0)
        d.idle(1000)
        // Out of range, the stub lamp no longer advertises. Finding it on the lamps page after the
        // restart therefore shows it was stored, not scanned again.
        lamp.inRange = false

        d.restart()
        assertEquals("Office", d.find<Spinner>(R.id.users).selectedItem)
        assertTrue(d.texts().contains("Evening"))
        for ((item, text) in listOf(R.id.menu_item_lamps to "No name 0", R.id.menu_item_groups to "Kitchen", R.id.menu_item_accounts to "Flat")) {
            d.click(R.id.burgerMenu)
            d.click(item)
            assertTrue(d.texts().contains(text))
        }
    }

    /** Recreated (as on rotation): one top bar, still on the same account and page. */
    @Test
    fun recreatedActivityKeepsOneTopBar() {
        val d = AppDriver().start()
        d.createAccount("Home", "1234")
        d.click(R.id.burgerMenu)
        d.click(R.id.menu_item_accounts)
        d.controller.recreate()
        d.idle(2000)
        // A child count of 1 means the recreated activity did not add a second top menu on top of
        // the restored one.
        assertEquals(1, d.activity.findViewById<ViewGroup>(R.id.fragment_top_menu).childCount)
        // 3 is the view pager index of the accounts page, the page opened before recreate.
        assertEquals(3, d.activity.viewPager.currentItem)
        assertEquals("Home", d.find<Spinner>(R.id.users).selectedItem)
    }
}
