package ble.tools.stub

import android.Manifest
import android.bluetooth.BluetoothManager
import android.location.LocationManager
import android.os.Looper
import ble.tools.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start (mvn -B test -Pstart): the phone's part only. Location permission granted, Bluetooth
 * and location on, three factory stand-in lamps in range; runs MainActivity for a few seconds,
 * writes target/screens/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)!!).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val lamps = StubLamps.install(app)
        for (i in 1..3) lamps.add("AA:BB:CC:DD:EE:0$i")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Background threads (database, checkers) run in real time, the main looper in steps.
        repeat(50) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        val file = Screen.shot(activity, "start")
        println("Screenshot: ${file.absolutePath}")
        for (t in Screen.texts()) if (t.isNotBlank()) println(t)
        lamps.stop()
    }
}
