/*
 * Keeps account-scoped state for the app. Each change runs a Session call inside a dbReq block,
 * then inside its dbRes block copies the Session's lists into the matching LiveData and notifies
 * listeners by name through the EventPool. Session owns the data, and the LiveData fields only
 * mirror it after each dbRes step. Callers that need a reply get it through Req.res.
 */
package ble.tools.view.server

import androidx.lifecycle.MutableLiveData
import ble.tools.data.DBTables
import ble.tools.data.Req
import ble.tools.data.dbReq
import ble.tools.data.dbRes
import ble.tools.data.redesign.Group
import ble.tools.data.redesign.Lamp
import ble.tools.data.redesign.Scene
import ble.tools.data.redesign.User
import ble.tools.models.Device
import ble.tools.utils.EventPool

class AppSpace(val dbTables: DBTables) {
    /**
     * events.call names these methods by string, so a renamed method here must be renamed in those
     * literals too.
     */
    interface IAppSpace {
        fun onAccountSpaceLoaded()
        fun onModifyLampItem()
        fun emitRestartServiceBLE()
    }

    val events: EventPool<IAppSpace> = EventPool()

    /**
     * Cleared at the start of switchAccount and set again only in its dbRes block, after the new
     * user's data is published.
     */
    var isAccountInitComplete: Boolean = false

    val session: Session = Session(dbTables)


    val gUsers = MutableLiveData<List<User>>()
    val gLamps = MutableLiveData<List<Lamp>>()

    val gScenes = MutableLiveData<List<Scene>>()

    val gGroups = MutableLiveData<List<Group>>()


    fun loadingSpace() {

    }

    /**
     * Finds the selected user by equality in mUsers, giving -1 when it is absent, for example when
     * no user has been chosen yet.
     */
    fun getSelectedIndex(): Int {
        return this.session.mUsers.indexOf(this.session.mUser)
    }

    /**
     * The first-start result is read before loadDefaultUser runs, so it reflects the state as
     * found, not after the default user is loaded.
     */
    fun isNeedCreateAccount(req: Req) {
        dbReq {
            val result = session.isFirstStartApplication()
            session.loadDefaultUser()
            dbRes {
                gUsers.value = session.mUsers

                req.res(result)
            }
        }
    }

    /**
     * Account changes also raise onModifyLampItem, so lamp listeners refresh after the user list
     * changes.
     */
    fun createAccount(name: String, password: String, req: Req) {
        dbReq {
            session.createAccount(name, password)
            dbRes {
                req.res(true)

                gUsers.value = session.mUsers
                events.call("onModifyLampItem")
            }
        }
    }

    fun editAccount(user: User, name: String, password: String, req: Req) {
        dbReq {
            session.editAccount(user, name, password)
            dbRes {
                gUsers.value = session.mUsers

                req.res(true)
                events.call("onModifyLampItem")
            }
        }
    }

    fun removeAccount(id: Int, req: Req) {
        dbReq {
            session.removeAccount(id)
            dbRes {
                gUsers.value = session.mUsers

                req.res(true)

                events.call("onModifyLampItem")
            }
        }
    }

    /**
     * Unlike editGroupName, this raises onModifyLampItem after republishing gLamps.
     */
    fun editLampName(id: Int, name: String) {
        dbReq {
            session.editLamp(id, name)
            dbRes {
                gLamps.value = session.mLamps

                events.call("onModifyLampItem")
            }
        }
    }

    fun editGroupName(id: Int, name: String) {
        dbReq {
            session.editGroup(id, name)
            dbRes {
                gGroups.value = session.mGroups
            }
        }
    }


    fun getPasswordAccount(): String {
        // Throws NullPointerException when no user is selected instead of returning an empty
        // password.
        return this.session.mUser?.password ?: throw NullPointerException()
    }

    fun pushLamp(lamp: Lamp) {
        dbReq {
            session.createLamp(lamp)
            dbRes {
                gLamps.value = session.mLamps
                events.call("onModifyLampItem")
            }
        }
    }

    /**
     * Only republishes gLamps and raises no listener event.
     */
    fun removeLamp(id:Int) {
        dbReq {
            this.session.removeLamp(id)
            dbRes {
                gLamps.value = session.mLamps
            }
        }
    }


    /**
     * The index is a position in session.mUsers, the same order getSelectedIndex and gUsers use.
     * An index outside that list throws inside the dbReq block and leaves isAccountInitComplete
     * false. Events fire after all three lists are set: loaded, then lamp change, then BLE
     * restart.
     */
    fun switchAccount(index: Int) {
        this.isAccountInitComplete = false
        dbReq {
            session.startSessionById(session.mUsers[index].id)
            dbRes {
                this.isAccountInitComplete = true

                gLamps.value = session.mLamps
                gScenes.value = session.mScenes
                gGroups.value = session.mGroups

                events.call("onAccountSpaceLoaded")
                events.call("onModifyLampItem")
                events.call("emitRestartServiceBLE")
            }
        }
    }

    fun loadDataByUser(id: Int) {


    }


    fun createNewLamp(d: Device) {

    }

    /**
     * Builds a Scene with literal 0 as its first and sixth constructor arguments and passes the
     * other values through in order.
     */
    fun createScene(
        name: String, pColorTemperature: Int, pColor: Int, pVolume: Int,
        group: Int, icon: Int, iconBackground: Int
    ) {
        dbReq {
            this.session.createScene(
                Scene(
                    0,
                    name,
                    pColorTemperature,
                    pColor,
                    pVolume,
                    0,
                    group,
                    icon,
                    iconBackground
                )
            )


            dbRes {
                gScenes.value = session.mScenes
            }
        }
    }

    fun removeScene(id: Int) {
        dbReq {
            this.session.removeScene(id)
            dbRes {
                gScenes.value = session.mScenes
            }
        }
    }

    /**
     * The scene is updated through Session by id, and gScenes is refreshed afterwards with no
     * listener event.
     */
    fun editScene(
        id: Int, name: String, pColorTemperature: Int, pColor: Int, pVolume: Int,
        group: Int, icon: Int, iconBackground: Int
    ) {
        dbReq {

            this.session.editScene(
                id,
                name,
                pColorTemperature,
                pColor,
                pVolume,
                group,
                icon,
                iconBackground
            )


            dbRes {
                gScenes.value = session.mScenes
            }
        }
    }

}
