/*
 * Room queries for Lamp rows per user, with renaming and removal by the generated id.
 */
package ble.tools.data.redesign

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LampDAO {

    @Query("SELECT * FROM Lamp WHERE user_id=:user")
    fun getAll(user: Int): List<Lamp>

    /**
     * Deletes the lamps of all users, not just one.
     */
    @Query("DELETE FROM Lamp")
    fun clear()

    @Query("UPDATE Lamp SET name=:newName WHERE id=:id")
    fun updateName(id: Int, newName: String)

    /**
     * IGNORE silently skips a lamp whose MAC address already exists for the same user.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(lamp: Lamp)


    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertMany(lamps: List<Lamp>)

    /**
     * Remove lamp with @id
     **/
    @Query("DELETE FROM Lamp WHERE id=:id")
    fun removeById(id: Int)

}
