package ble.tools

import android.Manifest
import android.bluetooth.BluetoothManager
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ble.tools.data.AppDataBase
import ble.tools.server.BLEServer
import ble.tools.stub.Screen
import ble.tools.stub.StubLamps
import ble.tools.view.settings.Settings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Plays the phone and the user around the real MainActivity: permission, Bluetooth, location and
 * stand-in lamps, then taps and types on whatever window is on top.
 */
class AppDriver(permission: Boolean = true, bluetooth: Boolean = true, location: Boolean = true) {
    val app = RuntimeEnvironment.getApplication() as BLEApp
    val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    val lamps: StubLamps
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()

    init {
        // The app keeps these in statics; each test starts on its own fresh data.
        for ((c, f) in listOf(AppDataBase::class.java to "INSTANCE", Settings::class.java to "INSTANCE", BLEServer::class.java to "instance"))
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        BLEApp.popupHash.clear()
        if (permission) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(adapter).setEnabled(bluetooth)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, location)
        lamps = StubLamps.install(app)
    }

    fun start(): AppDriver {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(2000)
        return this
    }

    /** Stops MainActivity and starts it anew on the same data. */
    fun restart(): AppDriver {
        controller.pause().stop().destroy()
        BLEApp.popupHash.clear()
        return start()
    }

    /** Runs the main looper [ms] ahead, giving the app's background threads real time too. */
    fun idle(ms: Long) {
        repeat((ms / 100).toInt()) {
            Thread.sleep(15)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    fun <T : View> find(id: Int): T = Screen.windows().reversed().firstNotNullOfOrNull { w -> shown(w, id) }
        ?: throw AssertionError("no shown view " + app.resources.getResourceEntryName(id))

    private fun <T : View> shown(v: View, id: Int): T? {
        if (!v.isShown) return null
        @Suppress("UNCHECKED_CAST")
        if (v.id == id) return v as T
        if (v is ViewGroup) for (i in 0 until v.childCount) shown<T>(v.getChildAt(i), id)?.let { return it }
        return null
    }

    fun click(id: Int, wait: Long = 1000) = click(find<View>(id), wait)

    fun click(v: View, wait: Long = 1000) {
        v.performClick()
        idle(wait)
    }

    fun type(id: Int, text: String) = find<TextView>(id).setText(text)

    fun texts() = Screen.texts()

    fun screenshot(name: String) = Screen.shot(activity, name)

    fun createAccount(name: String, password: String) {
        type(R.id.name, name)
        type(R.id.secret, password)
        click(R.id.createAccount, 3000)
    }
}
