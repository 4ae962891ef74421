/*
 * Room queries for the User table: listing, lookup by id, insert, updating name and password, and
 * deletion.
 */
package ble.tools.data.redesign

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserDAO {

    @Query("SELECT * FROM User")
    fun getAll(): List<User>

    /**
     * Returns a list, which is empty when no user has this id.
     */
    @Query("SELECT * FROM User WHERE id=:id")
    fun getById(id: Int): List<User>

    /**
     * Under IGNORE a clashing insert is skipped, and Room returns -1 instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(user: User):Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertMany(users: List<User>)

    /**
     * Deletes every user.
     */
    @Query("DELETE FROM User")
    fun clear()

    @Query("UPDATE User SET name=:name, password=:password WHERE id=:id")
    fun update(id: Int, name: String, password: String)

    /**
     * Remove User with @id
     **/
    @Query("DELETE FROM User WHERE id=:id")
    fun removeAt(id: Int)

}
