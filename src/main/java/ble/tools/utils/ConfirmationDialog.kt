/*
 * Dialog asking for the camera permission: OK requests it through the parent fragment, and Cancel
 * finishes the parent fragment's activity.
 */
package ble.tools.utils

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import ble.tools.R

class ConfirmationDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(activity)
        .setMessage(R.string.request_permission)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            parentFragment?.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        }
        .setNegativeButton(android.R.string.cancel) { _, _ ->
            parentFragment?.activity?.finish()
        }
        .create()
}

/**
 * Request code under which the parent fragment receives the camera permission result.
 */
val REQUEST_CAMERA_PERMISSION = 1
