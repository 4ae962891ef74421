package ble.tools.data.redesign

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Unique per name and user; Room gives each group its own id.
 */
@Entity(indices = [Index(value = ["name", "user_id"], unique = true)])
class Group(
    @PrimaryKey(autoGenerate = true)
    val id: Int,
    val name: String,
    @ColumnInfo(name = "user_id")
    val user: Int,
    val groupIndex: Int
)
