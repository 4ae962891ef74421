/*
 * Holds 16 fixed group slots keyed by GroupNumbers.code masks, which init creates with default
 * names and which are later renamed from this user's GroupDAO rows. loading queries the database
 * off the main thread, then applies the names on the main looper before firing
 * onGroupLoadCompleate.
 */
package ble.tools.view.server

import android.os.Handler
import android.os.Looper
import ble.tools.data.groups.DGroup
import ble.tools.data.groups.GroupNumbers
import ble.tools.data.redesign.GroupDAO
import ble.tools.models.DeviceProvider

class GroupsManager(private val dbGroups: GroupDAO){
    interface IGroupManager{
        fun onGroupLoadCompleate()
    }

    var events: IGroupManager? = null
    var groups = ArrayList<DGroup>()
    var dbgroups = ArrayList<DGroup>()
    var counts = IntArray(16)

    val ui = Handler(Looper.getMainLooper())
    private var user = 0

    fun setUserId(id: Int) {
        user = id
    }

    init {
        makeGroupPlace()
    }

    fun assignCounts(dProvider: DeviceProvider){
        // сброс каунтов
        counts.fill(0)
        for(dev in dProvider.devices){
            for (i in 0 until groups.size){
                // A device counts toward every slot whose code mask overlaps its group value, so
                // one device can raise several counters.
                if(dev.group.and(GroupNumbers.code[i]) != 0) counts[i]++
            }
        }
    }

    fun loading(){
        Thread{
            val list = dbGroups.getAll(user)
            ui.post {
                // groupIndex indexes the slots directly, so it must lie in 0..15.
                for (g in list) groups[g.groupIndex].name = g.name
                events?.onGroupLoadCompleate()
            }
        }.start()
    }



    fun createGroup(name: String, mask: Int){
        Thread{

        }.start()
    }

    fun createManyGroups(list: ArrayList<DGroup>){
        Thread{

        }.start()
    }



    fun makeGroupPlace(){
        for (i in 0 until 16){
            groups.add(DGroup(GroupNumbers.code[i], "Группа ${i+1}", ""))
        }
    }
}
