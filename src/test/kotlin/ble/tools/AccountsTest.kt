/*
 * Drives the app under Robolectric through AppDriver to check that accounts can be created,
 * renamed, removed and switched. This is done from the Accounts page, from the top-bar spinner,
 * and directly through Session. The UI tests check the visible rows and the spinner, the session's
 * in-memory lists, and the server password used for commands. They also check that stored lamps
 * follow the account whose password they answer. The Session test runs on a worker thread and
 * checks that every account gets its own groups, lamps and scenes, and that the current account is
 * persisted in settings.
 */
package ble.tools

import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ble.tools.data.redesign.Lamp
import ble.tools.data.redesign.Scene
import ble.tools.utils.ViewModelFactory
import ble.tools.view.server.ServerViewModel
import ble.tools.view.server.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * MAC addresses of the simulated lamps.
     */
    private val homeLamp = "AA:BB:CC:DD:EE:01"
    private val officeLamp = "AA:BB:CC:DD:EE:02"

    /** Two accounts, each with its own lamp in range; Office, created last, is the current one. */
    private fun twoAccounts(): AppDriver {
        val d = AppDriver()
        // homeLamp answers to Home's password. officeLamp's 5678 matches no account until Office
        // is edited to use it.
        d.lamps.add(homeLamp).password = "1234"
        d.lamps.add(officeLamp).password = "5678"
        // Home is created on the screen shown at launch, and Office through the Accounts page in
        // the burger menu.
        d.start().createAccount("Home", "1234")
        d.click(R.id.burgerMenu)
        d.click(R.id.menu_item_accounts)
        d.click(R.id.createAccount)
        d.createAccount("Office", "9999")
        return d
    }

    /**
     * Returns the row texts in layout order; each child of the account list is read as a TextView.
     */
    private fun rows(d: AppDriver) = d.find<RecyclerView>(R.id.accountRecycler).let { r -> (0 until r.childCount).map { (r.getChildAt(it) as TextView).text.toString() } }
    private fun topBar(d: AppDriver) = d.find<Spinner>(R.id.users).selectedItem
    /**
     * The session held by the activity's view model, whose lists the assertions read.
     */
    private fun session(d: AppDriver) = d.activity.serverViewModel.appSpace.session

    @Test
    fun accountsPageCreatesEditsAndRemoves() {
        val d = twoAccounts()
        // Rows follow creation order.
        assertEquals(listOf("Home", "Office"), rows(d))
        assertEquals("Office", topBar(d))

        // Tapping row 1 opens Office in the account form.
        d.click(d.find<RecyclerView>(R.id.accountRecycler).getChildAt(1))
        // Saving with a blank name is refused, so the account list stays the same.
        d.type(R.id.name, "")
        d.click(R.id.createAccount)
        assertEquals(listOf("Home", "Office"), session(d).mUsers.map { it.name })
        d.type(R.id.name, "Shop")
        d.type(R.id.password, "5678")
        // The extra argument lets pending work run before the assertions.
        d.click(R.id.createAccount, 3000)
        assertEquals(listOf("Home", "Shop"), rows(d))
        assertEquals("Shop", topBar(d))
        // Commands are now signed with the new password: the lamp that has it answers and is stored.
        assertEquals("5678", d.activity.serverViewModel.server.password)
        assertEquals(listOf(officeLamp), session(d).mLamps.map { it.mac })

        d.click(d.find<RecyclerView>(R.id.accountRecycler).getChildAt(1))
        // Removing the current account falls back to Home, and commands switch back to Home's
        // password.
        d.click(R.id.removeAccount, 3000)
        assertEquals(listOf("Home"), rows(d))
        assertEquals("Home", topBar(d))
        assertEquals("1234", d.activity.serverViewModel.server.password)

        // With the last account removed the app asks for a new one and then runs on it.
        d.click(d.find<RecyclerView>(R.id.accountRecycler).getChildAt(0))
        d.click(R.id.removeAccount, 3000)
        // Finding R.id.secret checks that the new-account screen is showing.
        d.find<android.view.View>(R.id.secret)
        // With no account, no scan is running.
        assertTrue(shadowOf(d.adapter.bluetoothLeScanner).activeScans.isEmpty())
        d.createAccount("Garage", "4321")
        assertEquals("Garage", topBar(d))
        assertEquals("4321", d.activity.serverViewModel.server.password)
        // No crash was recorded across the whole flow.
        assertEquals(emptyList<Throwable>(), d.crashes)
    }

    @Test
    fun topBarSpinnerSwitchesAccounts() {
        val d = twoAccounts()
        // Index 0 of the spinner is Home.
        d.find<Spinner>(R.id.users).setSelection(0)
        d.idle(3000)
        val s = session(d)
        assertEquals("Home", s.mUser!!.name)
        // The choice is stored in settings as well as in the session.
        assertEquals(s.mUser!!.id, d.activity.serverViewModel.settings.currentUser)
        assertEquals(listOf(homeLamp), s.mLamps.map { it.mac })
        // Groups are reloaded for Home too.
        assertTrue(s.mGroups.all { it.user == s.mUser!!.id })
        assertEquals("1234", d.activity.serverViewModel.server.password)
        // Scanning resumes on the selected account.
        assertTrue(shadowOf(d.adapter.bluetoothLeScanner).activeScans.isNotEmpty())

        // After MainActivity is created anew, the old screen's listeners no longer store lamps.
        d.lamps.add("AA:BB:CC:DD:EE:03").password = "9999"
        // The third lamp matches only Office's 9999. Had a listener from the old screen stored it
        // while Home was current, Home's lamp list would grow.
        d.restart().find<Spinner>(R.id.users).setSelection(1)
        d.idle(3000)
        d.find<Spinner>(R.id.users).setSelection(0)
        d.idle(3000)
        assertEquals(listOf(homeLamp), session(d).mLamps.map { it.mac })
    }

    /** Session's account operations; Room refuses the main thread, so they run on another. */
    @Test
    fun sessionCreateEditRemoveAndSwitch() {
        AppDriver()
        // Built through the app's factory, so the test uses the same DBTables wiring the app
        // would.
        val t = ViewModelFactory.getInstance().create(ServerViewModel::class.java).dbTables
        val s = Session(t)
        // get() waits for the worker and rethrows its failures, so a failed assertion fails the
        // test.
        Executors.newSingleThreadExecutor().submit(Runnable {
            // The database starts with no account.
            assertTrue(s.isFirstStartApplication())
            s.createAccount("Home", "1")
            val home = s.mUser!!
            // The lamp and the scene attach to Home, which is the current account.
            s.createLamp(Lamp(0, "Lamp", 0, homeLamp))
            s.createScene(Scene(0, "Evening", 50, 0, 80, 0, 1, 0, 0))
            s.createAccount("Office", "2")
            val office = s.mUser!!
            // Every new account gets sixteen groups indexed 0..15 and starts with no lamps or
            // scenes.
            assertEquals((0..15).toList(), s.mGroups.map { it.groupIndex })
            assertTrue(s.mLamps.isEmpty() && s.mScenes.isEmpty() && s.mGroups.all { it.user == office.id })

            // Switching back reloads Home's lamp, scene and groups, and stores Home as the current
            // account.
            s.startSessionById(home.id)
            assertEquals(listOf("Lamp"), s.mLamps.map { it.name })
            assertEquals(listOf("Evening"), s.mScenes.map { it.name })
            assertTrue(s.mGroups.size == 16 && s.mGroups.all { it.user == home.id })
            assertEquals(home.id, t.settings.currentUser)

            // Editing Office, which is not current, leaves Home as the current account with its
            // new password.
            s.editAccount(home, "House", "9")
            s.editAccount(office, "Shop", "3")
            assertEquals(home.id to "9", s.mUser!!.id to s.mUser!!.password)
            assertEquals(listOf("House", "Shop"), s.mUsers.map { it.name })
            // Removing Office, which is not current, leaves only House.
            s.removeAccount(office.id)
            assertEquals(listOf("House"), s.mUsers.map { it.name })
            // A new session starts on the stored current account.
            assertEquals("House", Session(t).apply { loadDefaultUser() }.mUser!!.name)
        }).get()
    }
}
