/*
 * Room queries for Group rows. Reads filter by user, while clear wipes the groups of every user.
 */
package ble.tools.data.redesign

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupDAO {

    /**
     * Group is quoted in backticks because it is an SQL keyword.
     */
    @Query("SELECT * FROM `Group` WHERE user_id=:user")
    fun getAll(user: Int): List<Group>

    @Query("DELETE FROM `Group`")
    fun clear()

    /**
     * Renames the one group with this id.
     */
    @Query("UPDATE `Group` SET name=:newName WHERE id=:id")
    fun updateName(id: Int, newName: String)

    /**
     * REPLACE deletes any row that clashes on id, or on name plus user, then stores the new one
     * and returns its row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(group: Group):Long


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMany(groups: List<Group>)


}
