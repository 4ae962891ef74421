package ble.tools

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.bluetooth.BluetoothManager
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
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
    /** What would have killed the app: exceptions thrown out of its background threads. */
    val crashes = ArrayList<Throwable>()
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
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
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

    /** The phone starts the activity the app asked for (startActivity); the old one goes away. */
    fun startNext(): AppDriver {
        val intent = shadowOf(activity).nextStartedActivity
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle(2000)
        return this
    }

    /** Runs the main looper [ms] ahead, giving the app's background threads real time too. */
    fun idle(ms: Long) {
        repeat((ms / 100).toInt()) {
            Thread.sleep(15)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // The screen draws a frame: scroll animations (ViewPager pages) advance only in draw.
        if (::controller.isInitialized) activity.window.decorView.let { if (it.width > 0) it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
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

    /** Like [find], but the view drawn last in its window: slide windows lie over the page (and each other) there. */
    fun <T : View> top(id: Int): T = Screen.windows().reversed().firstNotNullOfOrNull { w -> onTop(w, id) }
        ?: throw AssertionError("no shown view " + app.resources.getResourceEntryName(id))

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> onTop(v: View, id: Int): T? = when {
        !v.isShown -> null
        v.id == id -> v as T
        v is ViewGroup -> (v.childCount - 1 downTo 0).firstNotNullOfOrNull { onTop<T>(v.getChildAt(it), id) }
        else -> null
    }

    fun click(id: Int, wait: Long = 1000) = click(find<View>(id), wait)

    fun click(v: View, wait: Long = 1000) {
        v.performClick()
        idle(wait)
    }

    fun type(id: Int, text: String) = find<TextView>(id).setText(text)

    /** Taps the [text] on screen, top window first, where a finger would: its nearest clickable parent. */
    fun clickText(text: String, wait: Long = 1000) {
        var v = findText(text)
        while (!v.isClickable && v.parent is View) v = v.parent as View
        click(v, wait)
    }

    /** The view showing [text] on screen, top window first. */
    fun findText(text: String): View = Screen.windows().reversed().firstNotNullOfOrNull { w -> withText(w, text) } ?: throw AssertionError("no shown text $text")

    private fun withText(v: View, text: String): View? = when {
        !v.isShown || !v.getGlobalVisibleRect(Rect()) -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { withText(v.getChildAt(it), text) }
        else -> null
    }

    /** Puts a finger down on view [id] at fractions [fx], [fy] of its size and lifts it; its window is drawn first (dials size their ring in draw). */
    fun touch(id: Int, fx: Float, fy: Float, wait: Long = 300) {
        val v = find<View>(id)
        v.rootView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, v.width * fx, v.height * fy, 0))
        idle(wait)
    }

    fun texts() = Screen.texts()

    fun screenshot(name: String) = Screen.shot(activity, name)

    fun createAccount(name: String, password: String) {
        type(R.id.name, name)
        type(R.id.secret, password)
        click(R.id.createAccount, 3000)
    }
}
