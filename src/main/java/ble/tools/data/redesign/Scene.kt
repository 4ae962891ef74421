package ble.tools.data.redesign

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A scene consists of a list of lamps which will be switched to given settings
 */
@Entity
open class Scene(
    @PrimaryKey(autoGenerate = true)
    val id: Int,//the id of this specific scene

    val name: String,//name of this scene for the user

    @ColumnInfo(name = "p_color_temperature")
    val pColorTemperature: Int,//percentage value of this scene's color temperature

    @ColumnInfo(name = "p_color")
    val pColor: Int,//the color - an integer representing it

    @ColumnInfo(name = "p_volume")
    val pVolume: Int,//percentage value of this scene's brightness

    @ColumnInfo(name = "user_id")
    var user: Int,//the user to which this scene belong

    val group: Int,//The group id to which this scene is clustered in the user's list

    val icon: Int,//id of the resource of this scene's icon

    @ColumnInfo(name = "icon_background")
    val iconBackground: Int//id of the color of this scene's icon
)
