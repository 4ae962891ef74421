/*
 * Starts with no account and checks that the create-account popup keeps coming back after a name
 * with no password, after an empty name with a password, and after the close button. No Bluetooth
 * LE scan runs until the account "Home" exists. After that the account is selected, the all-on
 * control shows, the session holds the account and scanning has begun.
 */
package ble.tools

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstStartTest {
    @Test
    fun createAccountPopupStaysUntilAnAccountExists() {
        val d = AppDriver().start()
        d.find<android.view.View>(R.id.secret)
        d.type(R.id.name, "Home")
        d.click(R.id.createAccount)
        d.find<android.view.View>(R.id.secret)
        d.type(R.id.name, "")
        d.type(R.id.secret, "1234")
        d.click(R.id.createAccount)
        d.click(R.id.ic_closex)
        d.find<android.view.View>(R.id.secret)
        assertTrue(shadowOf(d.adapter.bluetoothLeScanner).activeScans.isEmpty())
        d.createAccount("Home", "1234")
        assertEquals("Home", d.find<android.widget.Spinner>(R.id.users).selectedItem)
        assertTrue(d.texts().contains(d.app.getString(R.string.all_on)))
        assertEquals(listOf("Home"), d.activity.serverViewModel.appSpace.session.mUsers.map { it.name })
        assertTrue(shadowOf(d.adapter.bluetoothLeScanner).activeScans.isNotEmpty())
        assertEquals(emptyList<Throwable>(), d.crashes)
    }
}
