/*
 * Checks that each of the eight left-menu items opens the matching ViewPager page, which then
 * shows its title. So do the about link on the home page and the first three bottom-selector
 * entries. Back on any page must finish the activity. Pages are matched by their index in items
 * and titles, so both lists must keep the same order.
 */
package ble.tools

import android.view.ViewGroup
import ble.tools.view.base.control.MenuSelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * The index of each item is the ViewPager page it must open, and titles uses the same index.
     */
    private val items = listOf(R.id.menu_item_main, R.id.menu_item_lamps, R.id.menu_item_groups, R.id.menu_item_accounts,
        R.id.menu_item_scenes, R.id.menu_item_settings, R.id.menu_item_help, R.id.menu_item_about)
    /** A text each page shows (the account is named Flat, so Home is the home page's own title). */
    private val titles = listOf(R.string.home, R.string.lamps, R.string.groups, R.string.accounts,
        R.string.scenes, R.string.settings, R.string.help, R.string.app_name).map { RuntimeEnvironment.getApplication().getString(it) }

    private fun shows(d: AppDriver, page: Int) {
        assertEquals(page, d.activity.viewPager.currentItem)
        assertTrue(d.texts().contains(titles[page]))
    }

    @Test
    fun menuTopBarAndBottomSelectorOpenPages() {
        val d = AppDriver().start()
        d.createAccount("Flat", "1234")
        val menu = d.activity.findViewById<ViewGroup>(R.id.leftMenu)
        for ((page, item) in items.withIndex()) {
            // The short wait lets the menu open; it must be hidden again once an item is chosen.
            d.click(R.id.burgerMenu, 200)
            assertTrue(menu.isShown)
            d.click(item)
            assertFalse(menu.isShown)
            shows(d, page)
        }
        d.click(R.id.burgerMenu)
        d.click(R.id.menu_item_main)
        d.click(R.id.openAbout)
        shows(d, 7)
        // The about page shows its version line filled in with "1.0".
        assertTrue(d.texts().contains(d.app.getString(R.string.about_version, "1.0")))
        val selector = d.find<MenuSelector>(R.id.menuSelector)
        // Selector children 0 to 2 must open pages 0 to 2: home, lamps and groups.
        for (page in 0..2) {
            d.click(selector.getChildAt(page))
            shows(d, page)
        }
    }

    /** Every page's onBackPress says true, so Back there leaves the app. */
    @Test
    fun backOnEachPage() {
        val d = AppDriver().start()
        d.createAccount("Flat", "1234")
        for (item in items) {
            d.click(R.id.burgerMenu, 200)
            d.click(item)
            d.activity.onBackPressed()
            assertTrue(d.activity.isFinishing)
            // Clearing the finishing flag lets the next page's Back be judged on its own.
            shadowOf(d.activity).resetIsFinishing()
        }
    }
}
