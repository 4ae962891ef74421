/*
 * Room queries for the rows that link scenes to lamps. getAll returns the links of one scene.
 */
package ble.tools.data.redesign

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SceneLampDAO {

    @Query("SELECT * FROM sceneLamp WHERE scene=:scene")
    fun getAll(scene: Int): List<SceneLamp>

    @Query("DELETE FROM sceneLamp")
    fun clear()

    /**
     * Aborts on a duplicate id, because ids are not generated.
     */
    @Insert
    fun insert(sceneLamp: SceneLamp)

    @Insert
    fun insertMany(sceneLamps: List<SceneLamp>)

    /**
     * Remove SceneLamp with @id
     **/
    @Query("DELETE FROM sceneLamp WHERE id=:id")
    fun removeAt(id: Int)
}
