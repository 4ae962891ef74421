/*
 * Four named Bluetooth and location error states for callers to branch on.
 */
package ble.tools.data.enums

enum class BluetoothError {
    LOCATION_DISABLE,
    LOCATION_ACCESS,
    BLUETOOTH_DISABLED,
    UNDEF
}
