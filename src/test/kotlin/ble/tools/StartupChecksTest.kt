/*
 * Robolectric tests of what stops the app from scanning at start. A missing location permission,
 * location switched off and Bluetooth switched off each show an error window. The window's button
 * either requests the permission or opens the matching settings screen. No scan runs until the
 * condition is met.
 */
package ble.tools

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupChecksTest {
    /**
     * True while the shadow of the adapter's LE scanner holds at least one active scan.
     */
    private fun scanning(d: AppDriver) = shadowOf(d.adapter.bluetoothLeScanner).activeScans.isNotEmpty()

    @Test
    fun noLocationPermissionAsksForItAndStartsOnceGranted() {
        val d = AppDriver(permission = false).start()
        assertTrue(d.texts().contains(d.app.getString(R.string.error_location_access)))
        d.click(R.id.button)
        // Exactly one permission, fine location, is requested.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(d.activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(d.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission is first granted in the shadow, so that later checks of it pass. The
        // granted result is then delivered to the activity by hand, with request code 1.
        d.activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        d.idle(1000)
        assertFalse(d.texts().contains(d.app.getString(R.string.error_location_access)))
        d.createAccount("Home", "1234")
        assertTrue(scanning(d))
    }

    /** One WindowError shows each code in turn; its button opens that code's settings. */
    @Test
    fun locationOffThenBluetoothOffShowTheirWindows() {
        val d = AppDriver(bluetooth = false, location = false).start()
        d.createAccount("Home", "1234")
        // Both are off from the start; the location window is expected first, then the Bluetooth
        // window.
        for ((message, action) in listOf(R.string.error_location_disable to Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                                         R.string.error_bluetooth_disable to Settings.ACTION_BLUETOOTH_SETTINGS)) {
            assertTrue(d.texts().contains(d.app.getString(message)))
            // No scan may be active while either error window is showing.
            assertFalse(scanning(d))
            d.click(R.id.button)
            assertEquals(action, shadowOf(d.activity).nextStartedActivity.action)
            // The user switches it on in the settings screen (the phone broadcasts it) and comes back.
            if (action == Settings.ACTION_LOCATION_SOURCE_SETTINGS) {
                shadowOf(d.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
                d.app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
            } else {
                shadowOf(d.adapter).setEnabled(true)
                d.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
            }
            // Leaving for the settings screen and coming back is played as a full pause, stop,
            // restart, start and resume cycle. That way the check on return is exercised, not only
            // the broadcast.
            d.controller.pause().stop().restart().start().resume()
            d.idle(2000)
            assertFalse(d.texts().contains(d.app.getString(message)))
        }
        // Only once both location and Bluetooth are on does a scan run.
        assertTrue(scanning(d))
    }
}
