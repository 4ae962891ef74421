package ble.tools.view.main

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ble.tools.R
import ble.tools.models.Device
import ble.tools.utils.sText
import kotlin.math.abs

/**
 * Rows over the list given to setArrayItems, kept by reference, so notifyDataSetChanged shows the
 * provider's later changes. A long press reports the row for the lamp details.
 */
class AdapterDevices(val context: Context) : RecyclerView.Adapter<AdapterDevices.Holder>() {

    interface clickEvent {
        fun onClickItem(index: Int)
        fun onLongClickItem(index: Int)
    }

    var items: ArrayList<Device> = ArrayList()
    private var event: clickEvent? = null
    private var selected = -1

    fun setArrayItems(list: ArrayList<Device>) {
        items = list
        notifyDataSetChanged()
    }

    fun setOnClickListener(e: clickEvent) {
        event = e
    }

    fun selectItem(index: Int) {
        selected = index
        notifyDataSetChanged()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(context).inflate(R.layout.item_device, parent, false))
        holder.itemView.setOnClickListener { event?.onClickItem(holder.bindingAdapterPosition) }
        holder.itemView.setOnLongClickListener {
            event?.onLongClickItem(holder.bindingAdapterPosition)
            true
        }
        return holder
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val d = items[position]
        // DeviceProvider marks a silent lamp with rssi -200; lamps known only from the database
        // carry 300 or 2500 until they are heard.
        val offline = abs(d.rssi) >= 200
        sText(holder.itemView, R.id.name, d.name)
        sText(holder.itemView, R.id.info,
            if (offline) context.getString(R.string.device_offline)
            else context.getString(R.string.device_info, d.rssi, d.pwm))
        holder.itemView.alpha = if (offline) 0.5f else 1f
        holder.itemView.setBackgroundColor(if (position == selected) Color.parseColor("#E3F2FD") else Color.WHITE)
    }
}
