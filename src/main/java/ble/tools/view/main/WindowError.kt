/*
 * Pop-up dialog that explains one Bluetooth-related problem and offers a button to resolve it. The
 * caller sets the problem with setErrorCode, and onShowElement then picks the message, button text
 * and icon for it. The button's handler, bound in onActivityCreated, reads code at click time. It
 * either asks for location permission or opens the Bluetooth or location settings screen. For
 * UNDEF it shows no new content and does nothing on click.
 */
package ble.tools.view.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat

import ble.tools.R
import ble.tools.data.enums.BluetoothError
import ble.tools.view.base.PopupFragmentDialog

class WindowError(
    context: Context
): PopupFragmentDialog(context) {

    /**
     * Defaults to LOCATION_DISABLE when setErrorCode is never called.
     */
    var code: BluetoothError = BluetoothError.LOCATION_DISABLE
    var message: TextView? = null
    var icon: ImageView? = null
    var button: TextView? = null

    override fun onCreateView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.window_error, null, false)
    }

    fun setErrorCode(mCode: BluetoothError) {
        code = mCode
    }

    override fun onActivityCreated(view: View)
    {
        // Views are taken from mainView rather than the view argument. They stay null until this
        // runs, so onShowElement's ?. calls have no effect before it.
        message   = mainView!!.findViewById(R.id.message)
        icon      = mainView!!.findViewById(R.id.icon)
        button    = mainView!!.findViewById(R.id.button)

        button?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                when(code){
                    BluetoothError.LOCATION_ACCESS -> {
                        // context must be an Activity here. The result returns to that activity's
                        // permission callback with request code 1.
                        ActivityCompat.requestPermissions( context as Activity,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
                    }
                    BluetoothError.BLUETOOTH_DISABLED -> {
                        val intentOpenBluetoothSettings = Intent()
                        intentOpenBluetoothSettings.action = Settings.ACTION_BLUETOOTH_SETTINGS
                        context.startActivity(intentOpenBluetoothSettings)
                    }
                    BluetoothError.LOCATION_DISABLE -> {
                        val intentOpenLocationSettings = Intent()
                        intentOpenLocationSettings.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                        context.startActivity(intentOpenLocationSettings)
                    }
                    BluetoothError.UNDEF -> {}
                }
            }
        })
    }

    /**
     * Only the texts and the icon change here. For UNDEF, the views keep whatever they showed
     * last.
     */
    override fun onShowElement() {
        when(code){
            BluetoothError.LOCATION_ACCESS -> {
                message?.setText(R.string.error_location_access)
                button?.setText(R.string.error_location_access_button)
                icon?.setImageResource(R.drawable.ic_location)
            }
            BluetoothError.BLUETOOTH_DISABLED -> {
                message?.setText(R.string.error_bluetooth_disable)
                button?.setText(R.string.error_bluetooth_disable_button)
                icon?.setImageResource(R.drawable.ic_bluetooth)
            }
            BluetoothError.LOCATION_DISABLE -> {
                message?.setText(R.string.error_location_disable)
                button?.setText(R.string.error_location_disable_button)
                icon?.setImageResource(R.drawable.ic_location)
            }
            else ->{}
        }
    }
}
