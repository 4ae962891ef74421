/*
 * Combines two DeviceProviders, one for signed and one for unsigned devices. In init it installs
 * its own listener on each provider, replacing any listener set earlier, and passes every callback
 * on through an EventPool that can hold several subscribers. When either provider adds a device,
 * entries in the other provider whose macAddressString matches a device on the adding side are
 * removed. The subscribers of the side that lost entries then receive onDeviceAdd(0).
 */
package ble.tools.models

import ble.tools.utils.EventPool

class MixedDeviceProvider(signed: DeviceProvider,unsigned: DeviceProvider){

    val eventsSigned:EventPool<DeviceProvider.IDevicesList> = EventPool()
    val eventsUnsigned:EventPool<DeviceProvider.IDevicesList> = EventPool()

    val signed:DeviceProvider = signed
    val unsigned:DeviceProvider = unsigned

    val signedEvents:DeviceProvider.IDevicesList = object : DeviceProvider.IDevicesList {
        override fun onDeviceChange(index:Int){
            eventsSigned.call("onDeviceChange",index)
        }
        override fun onUpdateRssiPackCounter(rssi:Int,packCounter:Int){
            eventsSigned.call("onUpdateRssiPackCounter",rssi,packCounter)
        }
        override fun onDeviceAdd(index:Int){
            eventsSigned.call("onDeviceAdd",index)

            // This runs after the signed subscribers have handled the add event, so they see the
            // new device before any unsigned duplicates are removed.
            newSignedDevice()

        }
    }

    val unsignedEvents:DeviceProvider.IDevicesList = object : DeviceProvider.IDevicesList {
        override fun onDeviceChange(index:Int){
            eventsUnsigned.call("onDeviceChange",index)
        }
        override fun onUpdateRssiPackCounter(rssi:Int,packCounter:Int){
            eventsUnsigned.call("onUpdateRssiPackCounter",rssi,packCounter)
        }
        override fun onDeviceAdd(index:Int){
            eventsUnsigned.call("onDeviceAdd",index)

            newUnsignedDevice()
        }
    }

    init{
        // set mapping events
        signed.setEvents(signedEvents)
        unsigned.setEvents(unsignedEvents)
    }

    /**
     * add perm events
     */
    public fun subscribeSigned(events:DeviceProvider.IDevicesList){
        eventsSigned.pushEvent(events)
    }

    /**
     * add perm events
     */
    public fun subscribeUnsigned(events:DeviceProvider.IDevicesList){
        eventsUnsigned.pushEvent(events)
    }


    fun getSignedList():ArrayList<Device>{
        return signed.getDevicesList();
    }

    fun getUnsignedList():ArrayList<Device>{
        return unsigned.getDevicesList();
    }

    /**
     * don't show unsigned if appear signed address
     */
    fun newSignedDevice(){
        var cf: Boolean = false
        // The inner loop stops at the first match, so each signed entry removes at most one
        // unsigned entry with its address in one pass.
        signed.devices.forEachIndexed {
            i,s ->
            for (j in 0 until unsigned.devices.size) {
                if(s.macAddressString == unsigned.devices[j].macAddressString){
                    unsigned.devices.removeAt(j)

                    cf = true

                    break
                }
            }
        }
        // Index 0 is sent whatever entries were removed; subscribers only learn that the unsigned
        // list has changed.
        if(cf)eventsUnsigned.call("onDeviceAdd",0)
    }

    /**
     * don't show signed if appear unsigned address
     */
    fun newUnsignedDevice(){
        var cf: Boolean = false
        unsigned.devices.forEachIndexed {
                i,uns ->
            for (j in 0 until signed.devices.size) {
                if(uns.macAddressString == signed.devices[j].macAddressString){
                    // Removes from the signed provider's live list directly, so the signed
                    // provider sends no change event of its own.
                    signed.devices.removeAt(j)


                    cf = true

                    break
                }
            }
        }
        if(cf)eventsSigned.call("onDeviceAdd",0)
    }

}
