/*
 * Room table of groups keyed by name, each holding a mask and an image string.
 */
package ble.tools.data.groups

import androidx.room.Entity

@Entity(primaryKeys = ["name"])
class DGroup(
    var mask: Int,
    var name: String,
    var img: String
)
