/*
 * Robolectric tests that drive the app through AppDriver. Each test creates an account and opens a
 * page from the burger menu. One test checks that picking a language stores it, finishes the
 * activity and brings the next one up in Russian. The other walks the help cards in a fixed order,
 * one Next click apart.
 */
package ble.tools

import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * Shared setup: the returned driver is already on the page of the given menu item, so each
     * test goes on from there.
     */
    private fun open(item: Int): AppDriver {
        val d = AppDriver().start()
        d.createAccount("Flat", "1234")
        d.click(R.id.burgerMenu)
        d.click(item)
        return d
    }

    @Test
    fun languageIsStoredAndTheAppRestartsInIt() {
        val d = open(R.id.menu_item_settings)
        // Checked before the change, so that isFinishing afterwards shows that the language switch
        // itself ends the activity.
        assertFalse(d.activity.isFinishing)
        d.find<Spinner>(R.id.lang).setSelection(1)
        d.idle(1000)
        assertEquals("ru", d.activity.serverViewModel.settings.currentLang)
        assertTrue(d.activity.isFinishing)
        d.startNext()
        // values-ru: "Menu" and the home page's title.
        assertTrue(d.texts().containsAll(listOf("Меню", "Главная")))
    }

    @Test
    fun helpCardsInOrderAndTheirPages() {
        val d = open(R.id.menu_item_help)
        val cards = listOf(R.string.help_item_pass_tile, R.string.help_item_account_tile, R.string.help_item_lamps_tile,
            R.string.help_item_groups_tile, R.string.help_item_scenes_tile, R.string.help_item_qr_tile)
        for ((i, card) in cards.withIndex()) {
            assertTrue(d.texts().contains(d.app.getString(card)))
            // Index 2 is the lamps card in the list above. After its button leads to page 1, help
            // is reopened, and one Next click must then show the groups card. So the reopened help
            // page is expected to still be on the lamps card.
            if (i == 2) {
                // The lamps card's button opens the lamps page.
                d.click(R.id.openButton)
                assertEquals(1, d.activity.viewPager.currentItem)
                d.click(R.id.burgerMenu)
                d.click(R.id.menu_item_help)
            }
            // The last card gets no Next click, and the final check expects the Next button's text
            // to be gone there.
            if (i < cards.size - 1) d.click(R.id.nextButton)
        }
        assertFalse(d.texts().contains(d.app.getString(R.string.next)))
    }
}
