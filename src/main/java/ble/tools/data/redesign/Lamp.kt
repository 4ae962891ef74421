package ble.tools.data.redesign

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The same MAC can be stored once for each user; id is not part of the key.
 */
@Entity(indices = [Index(value = ["mac_address", "user_id"], unique = true)])
class Lamp(
    @PrimaryKey(autoGenerate = true)
    val id: Int,//the specific id of this object of Lamp
    val name: String,//the user's name for the lamp

    @ColumnInfo(name = "user_id")//one user can have many lamps, one lamp belongs to one user
    var user: Int,//the user to which belongs this lamp

    @ColumnInfo(name = "mac_address")
    val mac: String//the identifier the app uses to access this lamp with the bluetooth api
)
