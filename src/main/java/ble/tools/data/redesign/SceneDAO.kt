/*
 * Room queries for per-user scenes. One update call rewrites every editable field of a scene found
 * by id.
 */
package ble.tools.data.redesign

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SceneDAO {

    @Query("SELECT * FROM Scene WHERE user_id=:user")
    fun getAll(user: Int): List<Scene>

    /**
     * Removes the scenes of every user.
     */
    @Query("DELETE FROM Scene")
    fun clear()

    /**
     * Sets every field except id and user_id. group is quoted because it is an SQL keyword, and an
     * unknown id changes nothing.
     */
    @Query("UPDATE Scene SET name=:name," +
            "p_color_temperature=:pColorTemperature, " +
            "p_color=:pColor, " +
            "p_volume=:pVolume, " +
            "`group`=:group, " +
            "icon=:icon, " +
            "icon_background=:iconBackground " +
            "WHERE id=:id")
    fun update(
        id: Int,
        name: String,
        pColorTemperature: Int,
        pColor: Int,
        pVolume: Int,
        group: Int,
        icon: Int,
        iconBackground: Int
    )

    /**
     * Scene has no unique index besides id, so IGNORE drops only rows whose id already exists. An
     * id of 0 makes Room generate a new one.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(scene: Scene)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertMany(scenes: List<Scene>)

    /**
     * Remove Scene with @id
     **/
    @Query("DELETE FROM Scene WHERE id=:id")
    fun removeById(id: Int)

}
