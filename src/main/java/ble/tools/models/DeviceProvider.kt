/*
 * Keeps an in-memory list of devices matched by their address byte array, updating an existing
 * entry or appending a new one when a device report arrives (putDevice) or a stored record is
 * loaded (putFromDb). Each change is reported to one IDevicesList listener, if setEvents has been
 * called, with the list index of the changed or added entry. checkOfflineDevices is meant to run
 * repeatedly; it compares each entry's timeLastUpdate with the current time and marks entries that
 * have been silent too long. Lookups scan the list from the start.
 */
package ble.tools.models

import ble.tools.server.LC_DEVICE_ID
import java.util.zip.CRC32

class DeviceProvider{
    /**
     * return device list
     */
    fun getDevicesList():ArrayList<Device>{
        // Returns the live list itself, not a copy, so callers see and can change the same entries
        // this provider updates.
        return devices
    }
    val devices:ArrayList<Device> = ArrayList<Device>()

    /**
     * callrback
     */
    interface IResponsePacked{
        fun response(pack:ByteArray)
        fun timeout()
    }

    /**
     * callrback
     */
    interface IDevicesList{
        fun onDeviceAdd(index:Int)
        fun onDeviceChange(index:Int)
        fun onUpdateRssiPackCounter(rssi:Int,packCounter:Int)
    }


    /**
     * Holds only one listener; each notification first checks isInitialized, so the provider works
     * without one.
     */
    lateinit var mEvents:IDevicesList

    /**
     * Milliseconds of silence after which a device counts as offline; devices flagged retrans get
     * the longer offlineTimeRetranslation window instead.
     */
    val offlineTime:Long = 15000
    val offlineTimeRetranslation:Long = 120000

    fun setEvents(events:IDevicesList){
        mEvents = events;
    }

    /**
     * for get rapeated or not
     */
    var infoHash:CRC32= CRC32()


    /**
     * Set devices like offline when time from last(current) update (period) ( SystemTime.currentTimeMillis())
     */
    fun checkOfflineDevices(){
        val time:Long = System.currentTimeMillis();
        devices.forEachIndexed { index, ii ->
            var ti:Long = offlineTime
            if(ii.retrans == true)ti = offlineTimeRetranslation

            // The expression is negative once more than ti ms have passed since the last update;
            // for example, an update 20000 ms ago with ti = 15000 gives 15000 - 20000 < 0, so the
            // entry is marked.
            if(ti + ii.timeLastUpdate - time<0) {
                if(this::mEvents.isInitialized) {
                    // A stale entry is marked again on every call until a new report refreshes
                    // timeLastUpdate, so listeners get repeated change events for it.
                    synchronized(devices) {
                        devices[index].rssiLevel(-200)
                        devices[index].changeHash = 123L
                        mEvents.onUpdateRssiPackCounter(devices[index].rssi, devices[index].packCounter)
                        mEvents.onDeviceChange(index)
                    }
                }
            }
        }
    }


    /**
     * clear device list
     */
    fun clear(){
        devices.clear()
    }


    fun putFromDb(address: ByteArray,name: String,dbid:Int){
        // contentEquals compares the bytes, which is needed because == on ByteArray compares
        // references.
        devices.forEachIndexed { index, ii ->
            if (ii.address.contentEquals(address)) {
                // update always
                devices[index].name = name

                devices[index].dbid = dbid

                if(this::mEvents.isInitialized) mEvents.onDeviceChange(index)
                // Returning here ends putFromDb at the first match, so no duplicate entry is
                // appended.
                return
            }

        }
        // A stored record carries only an address and a name, so the remaining constructor
        // arguments are fixed values and the type is DM_NODE_2PWM.
        var dev:Device = Device(
                address,
                name,
                true,
                0,
                90,
                0,
                0,
                0,
                0,
                0,
                LC_DEVICE_ID.DM_NODE_2PWM,
                0
        )
        dev.timeLastUpdate = System.currentTimeMillis()
        dev.rssiLevel(2500)
        dev.dbid = dbid

        devices.add(dev)

        if (this::mEvents.isInitialized) mEvents.onDeviceAdd(devices.size - 1)
    }

    /**
     * Merges one report into the entry with the same address, or appends a new entry if none
     * matches, and returns that entry.
     */
    fun putDevice(addres: ByteArray,name:String, sign:Boolean, pwm:Int, pwm_ct:Int, r:Int, g:Int,b:Int, cpuTemp:Int, group:Int, device:LC_DEVICE_ID, rssi:Int, rf_power:String, retrans:Boolean, rAddress: ByteArray):Device{
        devices.forEachIndexed { index, ii ->
            if (ii.address.contentEquals(addres)) {
                // clean hash
                infoHash.reset();

                // sign
                infoHash.update(sign.toInt())
                devices[index].sign = sign

                // retrans flag
                devices[index].retrans = retrans

                // retrans addres
                devices[index].rAddress = rAddress

                // pwm
                infoHash.update(pwm)
                devices[index].pwm = pwm

                // rf pwoer
                if(rf_power != "-")
                {
                    infoHash.update(rf_power.toInt())
                    devices[index].rfPower = rf_power
                }

                // pwm_ct
                infoHash.update(pwm_ct)
                devices[index].pwm_ct = pwm_ct

                // time of last update
                devices[index].timeLastUpdate = System.currentTimeMillis()

                // RGB
                infoHash.update(r); devices[index].r = r
                infoHash.update(g); devices[index].g = g
                infoHash.update(b); devices[index].b = b

                // cpu temp
                infoHash.update(cpuTemp)
                devices[index].cpuTemp = cpuTemp

                // group
                infoHash.update(group)
                devices[index].group = group

                // update pack counter
                devices[index].packCounter++;


                // update name
                // always - update name if name changes
                if(name != "-"){ devices[index].name = name }

                // update rssi
                devices[index].rssiLevel(rssi)
                infoHash.update(devices[index].signalLevel * 37)

                if(this::mEvents.isInitialized) {
                     mEvents.onUpdateRssiPackCounter(devices[index].rssi, devices[index].packCounter)
                     mEvents.onDeviceChange(index)
                }
                return devices[index];
            }
        }

        println("===========================FINDED_NEW_DEVICE")

        // add new device to list

        var dev:Device = Device(addres,
                name,
                sign,
                pwm,
                pwm_ct,
                r,g,b,
                cpuTemp,
                group,
                device,
                rssi);

        dev.timeLastUpdate = System.currentTimeMillis()
        dev.rssiLevel(rssi)

        // add to array
        devices.add(dev);

        // set event if available
        if(this::mEvents.isInitialized) {
            // the function call only if not null

            mEvents.onDeviceAdd(devices.size - 1)

        }else{
            println("mEvents null")
        }



        return dev;
    }

    /**
     * Converts the sign flag to an Int, because CRC32.update(Int) adds only the low byte of its
     * argument to the checksum.
     */
    fun Boolean.toInt() = if (this) 1 else 0
}
