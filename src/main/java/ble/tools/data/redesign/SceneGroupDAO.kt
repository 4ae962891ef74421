/*
 * Room queries for the rows that link scenes to groups, read one scene at a time.
 */
package ble.tools.data.redesign

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SceneGroupDAO {

    /**
     * SQLite table names ignore case, so sceneGroup reaches the SceneGroup table.
     */
    @Query("SELECT * FROM sceneGroup WHERE scene=:scene")
    fun getAll(scene: Int): List<SceneGroup>

    @Query("DELETE FROM sceneGroup")
    fun clear()

    /**
     * The id is not generated, so the caller must supply a unique one or the insert aborts.
     */
    @Insert
    fun insert(sceneGroup: SceneGroup)

    @Insert
    fun insertMany(sceneGroups: List<SceneGroup>)

    /**
     * Remove SceneGroup with @id
     **/
    @Query("DELETE FROM sceneGroup WHERE id=:id")
    fun removeAt(id: Int)
}
