/*
 * Checks and sets up the device's Bluetooth LE radio in two steps: beforeStartCheck must come
 * first, then StartInit. beforeStartCheck confirms that GPS location is on and that an adapter
 * exists and is enabled, and stores the result in successCheck. StartInit acts only when that
 * check passed: it fetches the advertiser and scanner once, then reports success through
 * onInitSuccess. Failures reach subclasses through the onInitError hook.
 */
package ble.tools.server

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import android.location.LocationManager
import android.util.Log
import android.widget.Toast
import ble.tools.data.enums.BluetoothError

abstract class BluetoothLE internal constructor(val context: Context) {
    val mLocationManager : LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val mBluetoothManager : BluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val mBluetoothAdapter : BluetoothAdapter? = mBluetoothManager.adapter
    var successInit: Boolean = false
    var successCheck: Boolean = false
    /**
     * Set only by StartInit; reading it before a successful StartInit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mBluetoothLeAdvertiser: BluetoothLeAdvertiser
    var mBluetoothLeScanner: BluetoothLeScanner? = null
    var isScanServerEnabled:Boolean = false
    /**
     * Location is checked first, so with GPS off only LOCATION_DISABLE is reported and the adapter
     * is never looked at. A missing adapter gives a log line and a toast but no onInitError call.
     */
    fun beforeStartCheck():Boolean {
        try {
            successCheck = false

            //Location Service
            var gps_enabled = false
            try {
                // If isProviderEnabled throws, location counts as disabled.
                gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (e: Exception) {
            }
            if (!gps_enabled){
                onInitError(BluetoothError.LOCATION_DISABLE);
                isScanServerEnabled = false
            } else if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter!!.isEnabled) {
                        successCheck = true
                } else {
                    successCheck = false
                    onInitError(BluetoothError.BLUETOOTH_DISABLED)
                }
            } else {
                Log.d(BLEBase.TAG, "Init error")
                Toast.makeText(context,"BT_ERROR",Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Log.d(BLEBase.TAG, "Init error Exception")
            e.printStackTrace()
        }
        // Every path clears isScanServerEnabled here, so the later StartInit check on that flag
        // passes.
        isScanServerEnabled = false
        return successCheck
    }
    /**
     * This does nothing unless the last beforeStartCheck returned true. Once successInit is set,
     * every later call fires onInitSuccess again without re-acquiring.
     */
    open fun StartInit() {
        try {
                if (successCheck)
                    if (!successInit)
                        if(!isScanServerEnabled) {
                // If this throws, successInit stays false and onInitSuccess is not called.
                mBluetoothLeAdvertiser = mBluetoothAdapter!!.bluetoothLeAdvertiser
                mBluetoothLeScanner = mBluetoothAdapter!!.bluetoothLeScanner

                successInit = true
                    }

        } catch (e: Exception) {
            Log.d(BLEBase.TAG, "Init error Exception")
            e.printStackTrace()
        }
        if (successInit) {
            onInitSuccess()
        }
    }
    open fun onInitSuccess() {
        }
    open fun onInitError(code: BluetoothError) {}
}
