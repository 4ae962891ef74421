package ble.tools.data

import ble.tools.data.redesign.GroupDAO
import ble.tools.data.redesign.LampDAO
import ble.tools.data.redesign.SceneDAO
import ble.tools.data.redesign.SceneGroupDAO
import ble.tools.data.redesign.SceneLampDAO
import ble.tools.data.redesign.UserDAO
import ble.tools.view.settings.Settings

/**
 * Holds the settings and the DAO objects of the database tables.
 * */
data class DBTables(
	val settings: Settings,
	val tGroup: GroupDAO,
	val tScene :SceneDAO,
	val tSceneLamp :SceneLampDAO,
	val tSceneGroup: SceneGroupDAO,
	val tLamp: LampDAO,
	val tUser: UserDAO
)
