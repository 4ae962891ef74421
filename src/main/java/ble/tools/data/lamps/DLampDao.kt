/*
 * Room queries to read, clear and insert DLamp rows.
 */
package ble.tools.data.lamps

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface DLampDao {

    @Query("SELECT * FROM DLamp")
    fun getAll(): List<DLamp>


    /**
     * Address alone is not the key, so only one row comes back even if several share it.
     */
    @Query("SELECT * FROM DLamp WHERE address=:address")
    fun getByAddress(address: String): DLamp?

    @Query("DELETE FROM DLamp")
    fun clear()

    /**
     * Aborts on a repeated name and address pair.
     */
    @Insert
    fun insert(lamps: DLamp)

    @Insert
    fun insertMany(lamps: List<DLamp>)

}
