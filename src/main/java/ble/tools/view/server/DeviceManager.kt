/*
 * Keeps the current user's lamps, reading and writing them through LampDAO on background threads.
 * loading swaps in the user's list and then fires onLampLoadCompleate on the main looper through
 * ui. user starts at 0, so setUserId must be called first.
 */
package ble.tools.view.server

import android.os.Handler
import android.os.Looper
import ble.tools.data.redesign.Lamp
import ble.tools.data.redesign.LampDAO
import ble.tools.models.DeviceProvider
import ble.tools.server.LC_DEVICE_ID
import ble.tools.utils.getMacAddresString

class DeviceManager(private val tLamp: LampDAO) {
    interface ILampManager{
        fun onLampLoadCompleate()
    }

    var events: ILampManager? = null
    private var user = 0
    var lamps: List<Lamp> = ArrayList<Lamp>()
    val ui = Handler(Looper.getMainLooper())

    fun setUserId(id: Int) {
        user = id
    }

    fun loading(){
        Thread{
            lamps = tLamp.getAll(user)

            ui.post {
                events?.onLampLoadCompleate()
            }
        }.start()
    }


    fun insertDevicesInServer(provider: DeviceProvider){
        for(l in lamps){
        }
    }


    fun createLamp(name: String, group: Int, adress: ByteArray, device: LC_DEVICE_ID, sign: Boolean){

        Thread{
            val mac = getMacAddresString(adress)
            // An upsert keyed by the MAC text: a lamp of this user with the same mac is renamed;
            // otherwise a new Lamp with id 0 is inserted.
            val lamp = tLamp.getAll(user).find { it.mac == mac }
            if (lamp == null) tLamp.insert(Lamp(0, name, user, mac)) else tLamp.updateName(lamp.id, name)
        }.start()
    }
}
