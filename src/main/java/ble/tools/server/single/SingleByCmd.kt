/*
 * A SingleCallback whose extra acceptance check always passes, so any packet matching the stored
 * address and type is accepted.
 */
package ble.tools.server.single

import ble.tools.models.DeviceProvider

class SingleByCmd(address: ByteArray, type: Int, callback: DeviceProvider.IResponsePacked, timeout: Int, repeatCount: Int)
    : SingleCallback(address, type, callback, timeout, repeatCount) {
    override fun acceptanceCondition(target: ByteArray, raw: ByteArray, type: Int): Boolean {
        return true
    }
}
