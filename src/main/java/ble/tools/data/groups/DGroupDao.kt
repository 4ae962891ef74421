/*
 * Room queries for the DGroup table. Rows are looked up and renamed by mask, but name is the
 * primary key, so one mask may match several rows.
 */
package ble.tools.data.groups

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface DGroupDao {

    @Query("SELECT * FROM DGroup")
    fun getAll(): List<DGroup>


    /**
     * Returns one matching row, or null when no row has this mask.
     */
    @Query("SELECT * FROM DGroup WHERE mask=:id")
    fun getById(id: Int): DGroup?

    @Query("DELETE FROM DGroup")
    fun deleteAll()

    @Query("UPDATE DGroup SET name=:newName WHERE mask=:id")
    fun updateName(id: Int, newName: String)

    /**
     * Uses the default abort strategy, so inserting a name that already exists throws.
     */
    @Insert
    fun insert(group: DGroup)

    @Insert
    fun insertMany(lamps: List<DGroup>)

}
