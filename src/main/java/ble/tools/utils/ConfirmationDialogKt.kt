package ble.tools.utils

/**
 * Request code for matching camera permission results.
 */
val REQUEST_CAMERA_PERMISSION = 1
