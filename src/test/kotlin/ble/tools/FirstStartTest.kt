package ble.tools

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstStartTest {
    @Test
    fun createAccountPopupStaysUntilAnAccountExists() {
        val d = AppDriver().start()
        d.find<android.view.View>(R.id.secret)
        d.type(R.id.name, "Home")
        d.click(R.id.createAccount)
        d.find<android.view.View>(R.id.secret)
        d.createAccount("Home", "1234")
        assertTrue(d.texts().contains("Home"))
        assertEquals(listOf("Home"), d.activity.serverViewModel.appSpace.session.mUsers.map { it.name })
    }
}
