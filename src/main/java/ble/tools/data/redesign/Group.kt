package ble.tools.data.redesign

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Unique per name and user; id is not a key and may repeat.
 */
@Entity(primaryKeys = ["name", "user_id"])
class Group(
    val id: Int,
    val name: String,
    @ColumnInfo(name = "user_id")
    val user: Int,
    val groupIndex: Int
)
