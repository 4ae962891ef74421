/*
 * Runs the lamp list screen. In onActivityCreated it takes the shared ServerViewModel, passes
 * lampListEvents to its event list and sets up a device window. It then posts initView, which
 * builds the RecyclerView adapter. List events that arrive before the adapter exists are queued in
 * afterInitRunnableList and run at the end of initView. A tap on a row selects it and opens a
 * control popup; a long press opens a slide window whose rename, group, password and power actions
 * write through the view model.
 */
package ble.tools.view.main

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import ble.tools.R
import ble.tools.data.redesign.Lamp
import ble.tools.models.Device
import ble.tools.utils.vClick
import ble.tools.view.auxiliary.PpSearchNewLamps
import ble.tools.view.base.BaseFragment
import ble.tools.view.main.redesign.PopupLampControlWithOptions
import ble.tools.view.server.ServerViewModel

class MainFragment : BaseFragment(){

    /**
     * Set in onActivityCreated; reading it earlier throws because it is lateinit.
     */
    private lateinit var server: ServerViewModel
    /**
     * Stays null until the posted initView runs; the event handlers check it so their work is not
     * lost in that gap.
     */
    private var adapterDevices : AdapterDevices? = null
    var settingsBlock: View? = null
    var mColorTemperature = 0
    /**
     * Set by onLoadAllDevices; until then every RSSI and packet-counter update asks the view model
     * for the list again.
     */
    var listLoadedComplete = false
    private lateinit var windowDevice: PWindowDevice
    private var slideWindowDevice: SlideWindowDevice? = null
    var r=0
    var g=0
    var b=0

    fun setLog(log : View){

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
       return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        server = ActivityModel(ServerViewModel::class.java)
        // Paired with the remove call in onDestroy.
        server.events.pushEvent(lampListEvents)
        windowDevice = PWindowDevice(requireContext(), requireView().findViewById<FrameLayout>(R.id.root))
        windowDevice.init(-1)
        windowDevice.setDecorBackgroundColor(Color.parseColor("#2C2C2C"))
        windowDevice.setGroups(server.groupsManager.groups)
        // Posting delays initView until the view's queue runs, so some list events can come in
        // before the adapter exists.
        view?.post {
            initView()
        }
        // Any change to the session lamps redraws the whole list, not just the changed rows.
        server.appSpace.gLamps.observe(viewLifecycleOwner, Observer<List<Lamp>> {
            adapterDevices?.notifyDataSetChanged()
        })
    }

    var lampListEvents = object : ServerViewModel.ILampListEvents {
        override fun onDeviceChange(index: Int) {
            adapterDevices?.notifyItemChanged(index)
        }
        override fun onCommandRND(rnd: Int) {

        }
        override fun onUpdateRssiPackCounter(rssi: Int,packCounter : Int) {
            if(!listLoadedComplete) {
                server.getListReference()
            }
            slideWindowDevice?.updateDeviceInfo()
        }
        override fun onDeviceAdd(index: Int) {
            println("onDeviceAdd")
            // Without an adapter the refresh is queued, and the queue is run once initView has
            // built the list.
            if(adapterDevices == null) {
                afterInitRunnableList.add(object : Runnable {
                    override fun run() {
                        adapterDevices?.notifyDataSetChanged()
                    }
                })
            }else{
                adapterDevices?.notifyDataSetChanged()
            }
        }
        override fun onLoadAllDevices(elements : ArrayList<Device>) {
            listLoadedComplete = true
            // The loaded list is captured in the queued runnable, so it replaces the initial items
            // once the adapter exists.
            if(adapterDevices == null) {
                afterInitRunnableList.add(object : Runnable {
                    override fun run() {
                        adapterDevices?.setArrayItems(elements)
                    }
                })
            }
            else {
                adapterDevices?.setArrayItems(elements)
            }
        }
        override fun onValidPasswordStateChange() {

        }
    }

    // Actions queued until the device list has been created in initView
    var afterInitRunnableList = ArrayList<Runnable>()


    fun initSlideDeviceInfo(index : Int){
        // A new slide window is built on every long press, each with its own listener below.
        slideWindowDevice = SlideWindowDevice(requireContext(), requireView().findViewById(R.id.root), server)
        slideWindowDevice?.setEvent(object : WindowDevice.IDevice {
            override fun onResetPassword(device: Device) {
                server.setDeviceDefaultPassword(device)
                // The lamp is a factory lamp now: the password slide offers to set it again.
                device.sign = false
                slideWindowDevice?.passwordSlide?.updateEvent()
            }

            override fun onDeviceUpdateGroupName(device: Device, name: String, group: Int) {
                // The new name and group are saved together with the device's current address,
                // type and sign flag.
                server.deviceManager.createLamp(name,group,device.address,device.device,device.sign)
                server.setDeviceGroup(device, group)
                adapterDevices?.notifyDataSetChanged()
                println("notifyDataSetChanged")
            }

            override fun onDeviceUpdateName(device: Device, name: String, group: Int) {
                // Stored as the popup's rename is, so the session's lamps (which name a lamp added
                // again) follow it too.
                server.appSpace.editLampName(device.dbid, name)
                adapterDevices?.notifyDataSetChanged()
            }
            override fun onDevicePassword(device: Device) {
                server.deviceManager.createLamp(device.name,device.group,device.address,device.device,device.sign)
                server.setDevicePassword(device)
                // Marks the device as signed so the password slide shows the new state.
                device.sign = true
                slideWindowDevice?.passwordSlide?.updateEvent()
            }

            override fun onChangeDevicePower(device: Device, power: Int) {
                server.setDevicePower(device, power)
            }

        })
        // The second argument is true only if the stored lamp password is non-empty; the !! throws
        // if no password is stored.
        slideWindowDevice?.setDevice(server.getLampByIndex(index), server.settings.lampPassword!!.length > 0)
        slideWindowDevice?.show()
    }

    override fun onDestroy() {
        // Stops the view model from calling back into a destroyed fragment.
        server.events.remove(lampListEvents)

        super.onDestroy()
    }

    private fun initView(){

        adapterDevices = AdapterDevices(requireContext())

        requireView().findViewById<RecyclerView>(R.id.lampList).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.lampList).adapter = adapterDevices
        (requireView().findViewById<RecyclerView>(R.id.lampList).itemAnimator as SimpleItemAnimator).changeDuration = 0
        (requireView().findViewById<RecyclerView>(R.id.lampList).itemAnimator as SimpleItemAnimator).supportsChangeAnimations=false
        requireView().findViewById<RecyclerView>(R.id.lampList).setHasFixedSize(true)


        // Starts with the signed devices; queued runnables may replace these items just below.
        adapterDevices?.setArrayItems(server.server.signedDevices.devices)
        adapterDevices?.setOnClickListener(object : AdapterDevices.clickEvent {
            override fun onClickItem(index: Int) {
                adapterDevices?.selectItem(index)
                server.selectDevice(index)
                PopupLampControlWithOptions(false,server, requireContext(), requireView().findViewById(R.id.root)).show()
            }

            override fun onLongClickItem(index: Int) {
                initSlideDeviceInfo(index)
            }
        })


        // Runs the queue in arrival order, removing each entry after it has run, so the adapter
        // gets the queued list and refreshes.
        while (afterInitRunnableList.size != 0){
            afterInitRunnableList[0].run()
            afterInitRunnableList.removeAt(0)
        }

        view?.let {
            vClick(it, R.id.createLamp){
                // Opens the new-lamp search over the fragment's own view; its result is not used
                // here.
                PpSearchNewLamps(server, requireContext(), requireView() as ViewGroup, object :
                    PpSearchNewLamps.IPpSearchNewLamps {
                    override fun result(success: Boolean) {

                    }
                }).show()

            }
            vClick(it,R.id.activeAllControl){
                // Puts the view model into all-devices mode before opening the popup, whose first
                // argument is true here.
                server.setAllDeviceMode()
                PopupLampControlWithOptions(true, server, requireContext(), requireView().findViewById(R.id.root)).show()
            }
        }


    }

    /**
     * The result of hideBlock is passed straight back to the back-press handling.
     */
    override fun onBackPress(): Boolean {
        return hideBlock()
    }

    /**
     * Returns false when a visible settingsBlock was hidden, meaning the back press was used. It
     * returns true when the block is hidden, gone or null. For example, a VISIBLE block becomes
     * GONE and the result is false; a second back press then returns true.
     */
    fun hideBlock() : Boolean {
        if(settingsBlock?.visibility == View.VISIBLE){
            settingsBlock?.visibility = View.GONE
        }else{

            return true
        }
        return false
    }


    companion object {
        fun newInstance() = MainFragment().apply {

        }
    }
}
