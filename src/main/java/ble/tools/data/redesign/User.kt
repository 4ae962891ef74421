/*
 * Room table of accounts; inserting with id 0 lets Room choose the id.
 */
package ble.tools.data.redesign

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class User(
    @PrimaryKey(autoGenerate = true)
    val id: Int,
    val name: String,
    val password: String
)
