/*
 * create ignores modelClass and returns a new ServerViewModel built from the settings, the server
 * and a DBTables that wraps every DAO the database offers. The cast is unchecked, so callers must
 * ask for ServerViewModel or one of its supertypes.
 */
package ble.tools.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ble.tools.BLEApp
import ble.tools.data.AppDataBase
import ble.tools.data.DBTables
import ble.tools.server.BLEServer
import ble.tools.view.server.ServerViewModel
import ble.tools.view.settings.Settings

/**
 * Builds the one ServerViewModel of the app from the application's settings, server and database.
 */
class ViewModelFactory private constructor(private val app: BLEApp) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val db = AppDataBase.getInstance(app)
        val settings = Settings.getInstance(app)
        return ServerViewModel(settings, BLEServer.getInstance(app),
            DBTables(settings, db.GroupDAO(), db.SceneDAO(), db.SceneLampDAO(), db.SceneGroupDAO(), db.LampDAO(), db.UserDAO())) as T
    }

    companion object {
        /**
         * Each call makes a new factory over the application instance.
         */
        fun getInstance(): ViewModelFactory = ViewModelFactory(BLEApp.app)
    }
}
