/*
 * Shows each account's name in a row and reports a tapped row's adapter position through
 * clickEvent. setArrayItems takes the given list as it is and redraws all rows.
 */
package ble.tools.view.account

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ble.tools.R
import ble.tools.data.redesign.User
import ble.tools.utils.sText

class AccountAdapter(val context: Context) : RecyclerView.Adapter<AccountAdapter.Holder>() {

    interface clickEvent {
        fun onClickItem(index: Int)
    }

    /**
     * Starts empty and is replaced, not copied, by setArrayItems.
     */
    var items: List<User> = ArrayList()
    private var event: clickEvent? = null

    fun setArrayItems(list: List<User>) {
        items = list
        notifyDataSetChanged()
    }

    fun setOnClickListener(e: clickEvent) {
        event = e
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(context).inflate(R.layout.item_account, parent, false))
        /**
         * The position is read at tap time. It is -1 while the row is being removed.
         */
        holder.itemView.setOnClickListener { event?.onClickItem(holder.bindingAdapterPosition) }
        return holder
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        sText(holder.itemView, R.id.name, items[position].name)
    }
}
