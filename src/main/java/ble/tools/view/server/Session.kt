/*
 * Keeps one signed-in user's records in memory, loaded from DBTables. startSessionById (also
 * reached through loadDefaultUser and createAccount) sets mUser, stores its id in settings and
 * fills the scene, lamp and group lists. Each create, edit or remove method writes to its table
 * first and then rereads that user's rows into the matching list. A session must be started before
 * the scene, lamp and group methods run, since they read mUser!! and throw while it is null.
 */
package ble.tools.view.server

import ble.tools.data.DBTables
import ble.tools.data.redesign.Group
import ble.tools.data.redesign.Lamp
import ble.tools.data.redesign.Scene
import ble.tools.data.redesign.SceneGroup
import ble.tools.data.redesign.SceneLamp
import ble.tools.data.redesign.User
import ble.tools.utils.appendList

class Session(val dbTables: DBTables) {
    /**
     * Null until a session starts, and again after the current account is removed.
     */
    var mUser:User? = null
    var mUsers = ArrayList<User>()
    var mScenes = ArrayList<Scene>()
    var mSceneLamps = HashMap<Int, SceneLamp>()
    var mSceneGroups = HashMap<Int, SceneGroup>()

    var mLamps = ArrayList<Lamp>()
    var mGroups = ArrayList<Group>()

    fun isFirstStartApplication(): Boolean {
        // A new list, as in startSessionById: gUsers and the spinner may still be reading the last one.
        mUsers = ArrayList(dbTables.tUser.getAll())
        return mUsers.isEmpty()
    }

    /**
     * Returns -1 and leaves the user and every list unchanged when no row has this id, and 1 once
     * the session is loaded.
     */
    fun startSessionById(userId: Int): Int {
        var user = dbTables.tUser.getById(userId)
        if(user.isEmpty()){
            return -1
        }else{
            this.mUser = user[0]
            // Stored so that loadDefaultUser can reopen this account on a later start.
            dbTables.settings.currentUser = userId
        }
        // New lists rather than appendList: switchAccount may run twice at once, and the main
        // thread may be reading the lists the last switch handed to gScenes, gLamps and gGroups.
        mScenes = ArrayList(dbTables.tScene.getAll(userId))

        mLamps = ArrayList(dbTables.tLamp.getAll(userId))
        mGroups = ArrayList(dbTables.tGroup.getAll(userId))

        return 1
    }

    fun createScene(scene: Scene) {
        // The scene is tied to the signed-in user, so the reload below reads back that same user's
        // scenes.
        scene.user = mUser!!.id
        dbTables.tScene.insert(scene)
        // The whole table is reread rather than adding the scene itself, so the list holds exactly
        // what the table stored.
        this.mScenes.appendList(dbTables.tScene.getAll(scene.user))
    }

    fun removeScene(id: Int) {
        dbTables.tScene.removeById(id)
        this.mScenes.appendList(dbTables.tScene.getAll(mUser!!.id))
    }

    fun editScene(id: Int, name: String, pColorTemperature: Int, pColor: Int,
                  pVolume: Int, group: Int, icon: Int, bg: Int) {
        dbTables.tScene.update(id,
                name, pColorTemperature, pColor, pVolume, group, icon, bg
        )
        this.mScenes.appendList(dbTables.tScene.getAll(mUser!!.id))
    }

    fun editAccount(user: User, name: String, password: String) {
        dbTables.tUser.update(user.id, name, password)
        this.mUsers = ArrayList(dbTables.tUser.getAll())
        // The current account is re-read, so its new password signs the commands.
        if (mUser?.id == user.id) mUser = dbTables.tUser.getById(user.id)[0]
    }

    fun removeAccount(id: Int) {
        dbTables.tUser.removeAt(id)
        // The session is dropped with its account, so later scene or lamp calls throw until
        // another session starts.
        if (mUser?.id == id) mUser = null
        this.mUsers = ArrayList(dbTables.tUser.getAll())
    }

    fun getSceneLamps(sceneId: Int) {
    }

    fun createLamp(lamp: Lamp) {
        lamp.user = mUser!!.id
        dbTables.tLamp.insert(lamp)
        this.mLamps.appendList(dbTables.tLamp.getAll(lamp.user))
    }

    fun editLamp(id: Int, name: String) {
        dbTables.tLamp.updateName(id, name)
        this.mLamps.appendList(dbTables.tLamp.getAll(mUser!!.id))
    }

    fun removeLamp(id: Int) {
        dbTables.tLamp.removeById(id)
        this.mLamps.appendList(dbTables.tLamp.getAll(mUser!!.id))
    }

    /**
     * The result is ignored: if the stored id no longer exists, the previous session, if any,
     * stays as it was.
     */
    fun loadDefaultUser(): Unit {
        startSessionById(dbTables.settings.currentUser)
    }

    fun editGroup(id: Int, name: String) {
        dbTables.tGroup.updateName(id, name)
        this.mGroups.appendList(dbTables.tGroup.getAll(mUser!!.id))
    }

    fun createAccount(name: String, password: String) {
        // insert returns the new row id, narrowed here to the Int ids the other tables use.
        val userId = dbTables.tUser.insert(User(0, name, password)).toInt()

        var bulkGroups = ArrayList<Group>()
        // Each new account gets 16 groups with indices 0 to 15, named "#{NAME} 1" to "#{NAME} 16".
        for(i in 0 until 16){
            bulkGroups.add(Group(0, "#{NAME} " + (i+1), userId, i))
        }
        dbTables.tGroup.insertMany(bulkGroups)

        dbTables.settings.currentUser = userId

        this.mUsers = ArrayList(dbTables.tUser.getAll())

        startSessionById(userId)
    }
}
