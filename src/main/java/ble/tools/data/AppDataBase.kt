/*
 * Defines the Room database for six entity tables and exposes one DAO per table. getInstance
 * lazily creates a single process-wide instance backed by the file light2.db. Double-checked
 * locking on the companion ensures concurrent first callers still build it only once.
 */
package ble.tools.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import ble.tools.data.redesign.Group
import ble.tools.data.redesign.GroupDAO
import ble.tools.data.redesign.Lamp
import ble.tools.data.redesign.LampDAO
import ble.tools.data.redesign.Scene
import ble.tools.data.redesign.SceneDAO
import ble.tools.data.redesign.SceneGroup
import ble.tools.data.redesign.SceneGroupDAO
import ble.tools.data.redesign.SceneLamp
import ble.tools.data.redesign.SceneLampDAO
import ble.tools.data.redesign.User
import ble.tools.data.redesign.UserDAO

/**
 * Abstract [AppDataBase] class implementing a singleton. Returns a [RoomDatabase].
 * */
@Database(entities = [Scene::class, SceneLamp::class, Lamp::class, Group::class, User::class, SceneGroup::class], version = 1, exportSchema = false)
abstract class AppDataBase : RoomDatabase() {

	/**
	 * Connects the database to the DAO.
	 */
	abstract fun SceneDAO(): SceneDAO
	abstract fun SceneLampDAO(): SceneLampDAO
	abstract fun LampDAO(): LampDAO
	abstract fun GroupDAO(): GroupDAO
	abstract fun UserDAO(): UserDAO
	abstract fun SceneGroupDAO(): SceneGroupDAO


	companion object {

		@Volatile private var INSTANCE: AppDataBase? = null

		fun getInstance(context: Context): AppDataBase{
			if (INSTANCE == null) {
				synchronized(this) {
					// This second check stops a thread that waited on the lock from building a
					// second database.
					if (INSTANCE == null) {
						INSTANCE = buildDatabase(context)
					}
				}
			}
			// This is non-null here because either the earlier check or the locked block has set
			// it.
			return INSTANCE!!
		}

		/**
		 * Creates the database.
		 */
		private fun buildDatabase(context: Context): AppDataBase {
			// The application context keeps the database from holding an Activity. With
			// destructive fallback, a version change without a migration deletes all stored rows.
			return Room.databaseBuilder(context.applicationContext,
				AppDataBase::class.java, "light2.db")
				.fallbackToDestructiveMigration()
				.build()
		}
	}
}
