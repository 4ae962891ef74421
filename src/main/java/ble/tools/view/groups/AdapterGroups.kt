/*
 * Lists groups by name with no click handling. setArrayItems swaps in the caller's list and
 * redraws every row.
 */
package ble.tools.view.groups

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ble.tools.R
import ble.tools.data.groups.DGroup
import ble.tools.utils.sText

class AdapterGroups(val context: Context) : RecyclerView.Adapter<AdapterGroups.Holder>() {

    /**
     * Holds the caller's list itself, so later changes to that list show after the next notify.
     */
    var items: ArrayList<DGroup> = ArrayList()

    fun setArrayItems(list: ArrayList<DGroup>) {
        items = list
        notifyDataSetChanged()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_group, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        sText(holder.itemView, R.id.name, items[position].name)
    }
}
