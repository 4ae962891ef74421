/*
 * Link row pairing a scene id with a lamp id under a key the caller supplies.
 */
package ble.tools.data.redesign

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class SceneLamp(
    @PrimaryKey
    val id: Int,

    val scene: Int,

    val lamp: Int
)
