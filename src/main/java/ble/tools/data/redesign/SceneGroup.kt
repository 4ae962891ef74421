package ble.tools.data.redesign

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * N:B<br></br>
 * One scene can belong to many groups<br></br>
 * One group has all scenes of the type of the group (for example lamps)
 */
@Entity
class SceneGroup(
    @PrimaryKey
    val id: Int,//the specific id of this object

    val scene: Int,//the Id of the scene belonging to the group

    val group: Int//the Id of the group which scene belongs to
)
