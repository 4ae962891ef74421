/*
 * Lists the found lamps, each row showing its MAC address plus a line of name and signal strength.
 * A tapped row's position goes to the listener set through setOnClickListener.
 */
package ble.tools.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ble.tools.R
import ble.tools.models.Device
import ble.tools.utils.sText

/**
 * Rows over the unsigned-device list given to setArrayItems, kept by reference, so
 * notifyDataSetChanged shows the provider's later changes.
 */
class SearchNewLampsAdapter(val context: Context) : RecyclerView.Adapter<SearchNewLampsAdapter.Holder>() {

    interface clickEvent {
        fun onClickItem(index: Int)
    }

    /**
     * Replaced, not copied, by setArrayItems; it starts out empty, so the list has no rows until
     * then.
     */
    var items: ArrayList<Device> = ArrayList()
    private var event: clickEvent? = null

    fun setArrayItems(list: ArrayList<Device>) {
        // Redraws every row; there is no per-item diff.
        items = list
        notifyDataSetChanged()
    }

    fun setOnClickListener(e: clickEvent) {
        event = e
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(context).inflate(R.layout.item_new_lamp, parent, false))
        /**
         * The position is read at tap time, so a row that has moved reports its current index. It
         * is -1 (NO_POSITION) while the row is being removed.
         */
        holder.itemView.setOnClickListener { event?.onClickItem(holder.bindingAdapterPosition) }
        return holder
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val d = items[position]
        sText(holder.itemView, R.id.name, d.macAddressString)
        sText(holder.itemView, R.id.info, context.getString(R.string.new_lamp_info, d.device.name, d.rssi))
    }
}
