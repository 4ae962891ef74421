/*
 * Shows a popup listing devices from the provider's unsigned list and lets the user tap one to set
 * its password. On init it sets up the recycler view with change animations off and fills the
 * adapter. It then registers listEvents with the view model's unsigned event channel. From then
 * on, every list, device, signal or password-state event redraws the whole list. A tap on row i
 * fetches the view model's unsigned device at index i, so the adapter order must match the view
 * model's order. Dismissing reports false to the caller while isCancel is true.
 */
package ble.tools.view.auxiliary

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import ble.tools.R
import ble.tools.adapters.SearchNewLampsAdapter
import ble.tools.models.Device
import ble.tools.view.main.redesign.BasePopup
import ble.tools.view.server.ServerViewModel

class PpSearchNewLamps(
    val serverViewModel: ServerViewModel,
    ctx: Context,
    parent: ViewGroup,
    val event: IPpSearchNewLamps
) :
    BasePopup(ctx, parent, "PpSearchNewLamps") {
    /**
     * While true, dismissing the popup calls event.result(false).
     */
    private var isCancel = true
    var adapterDevices: SearchNewLampsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, view: View): View {
        return inflater.inflate(R.layout.popup_search_new_lamp, null, false)
    }

    override fun onDismiss() {
        if (isCancel) event.result(false)
    }

    override fun onInitView(view: View) {
        this@PpSearchNewLamps.run {
            val lamps = view.findViewById<RecyclerView>(R.id.lamps)
            adapterDevices = SearchNewLampsAdapter(context)
            lamps.layoutManager = LinearLayoutManager(context)
            lamps.adapter = adapterDevices
            (lamps.itemAnimator as SimpleItemAnimator).changeDuration = 0
            (lamps.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            // Tells the RecyclerView that its own size does not depend on the adapter's contents.
            lamps.setHasFixedSize(true)
            adapterDevices?.setOnClickListener(object : SearchNewLampsAdapter.clickEvent {
                override fun onClickItem(i: Int) {
                    // The tapped row index is used directly as an index into the view model's
                    // unsigned devices.
                    serverViewModel.setDevicePassword(serverViewModel.getUnsignedDeviceByIndex(i))
                }
            })
            adapterDevices?.setArrayItems(serverViewModel.server.mMixedDeviceProvider.getUnsignedList())
            serverViewModel.eventsUnsigned.pushEvent(listEvents)
        }
    }

    /**
     * Each callback ignores its arguments and refreshes the entire adapter. onCommandRND does
     * nothing.
     */
    val listEvents = object : ServerViewModel.ILampListEvents {
        override fun onLoadAllDevices(lamps: ArrayList<Device>) {
            adapterDevices?.notifyDataSetChanged()
        }

        override fun onDeviceAdd(index: Int) {
            adapterDevices?.notifyDataSetChanged()
        }

        override fun onDeviceChange(index: Int) {
            adapterDevices?.notifyDataSetChanged()
        }

        override fun onUpdateRssiPackCounter(rssi: Int, packCounter: Int) {
            adapterDevices?.notifyDataSetChanged()
        }

        override fun onValidPasswordStateChange() {
            adapterDevices?.notifyDataSetChanged()
        }

        override fun onCommandRND(cmd: Int) = Unit
    }

    interface IPpSearchNewLamps {
        fun result(isRestart: Boolean)
    }
}
