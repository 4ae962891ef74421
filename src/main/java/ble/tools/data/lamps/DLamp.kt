/*
 * Room table of lamps keyed by the pair of name and address.
 */
package ble.tools.data.lamps

import androidx.room.Entity

@Entity(primaryKeys = ["name", "address"])
class DLamp(
    val address: String,
    val name: String,
    val group: Int,
    val device: Int,
    val sign: Boolean
)
