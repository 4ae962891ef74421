/*
 * Binds each scene to a title and an icon tile and reports taps by adapter position. setArrayItems
 * replaces the list and redraws every row.
 */
package ble.tools.view.scene

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import ble.tools.R
import ble.tools.data.redesign.Scene
import ble.tools.utils.sText

/**
 * A row is drawn as FragmentScene draws a tile: Scene.icon indexes the icons, on the scene's icon
 * colour, tinted white when that colour is dark.
 */
class ScenesAdapter(val context: Context) : RecyclerView.Adapter<ScenesAdapter.Holder>() {

    interface clickEvent {
        fun onClickItem(index: Int)
    }

    /**
     * There are fifteen drawables, so Scene.icon must be in 0..14; any other value throws in
     * onBindViewHolder.
     */
    private val icons = intArrayOf(
        R.drawable.ic_s_ico_1, R.drawable.ic_s_ico_2, R.drawable.ic_s_ico_3, R.drawable.ic_s_ico_4, R.drawable.ic_s_ico_5,
        R.drawable.ic_s_ico_6, R.drawable.ic_s_ico_7, R.drawable.ic_s_ico_8, R.drawable.ic_s_ico_9, R.drawable.ic_s_ico_10,
        R.drawable.ic_s_ico_11, R.drawable.ic_s_ico_12, R.drawable.ic_s_ico_13, R.drawable.ic_s_ico_14, R.drawable.ic_s_ico_15)

    var items: List<Scene> = ArrayList()
    private var event: clickEvent? = null

    fun setArrayItems(list: List<Scene>) {
        items = list
        notifyDataSetChanged()
    }

    fun setOnClickListener(e: clickEvent) {
        event = e
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(context).inflate(R.layout.item_scene, parent, false))
        /**
         * The position is read when the row is tapped, not when it is bound.
         */
        holder.itemView.setOnClickListener { event?.onClickItem(holder.bindingAdapterPosition) }
        return holder
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val s = items[position]
        sText(holder.itemView, R.id.title, s.name)
        val img = holder.itemView.findViewById<ImageView>(R.id.img)
        img.setImageResource(icons[s.icon])
        img.setBackgroundColor(s.iconBackground)
        val c = s.iconBackground
        // Rec. 601 weights give a brightness in 0..255, and at or below half the icon is tinted
        // white. Pure blue gives about 29, so the icon is white; yellow gives about 226, so the
        // icon keeps its own colours.
        if (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c) <= 127.5) img.setColorFilter(Color.WHITE)
        else img.clearColorFilter()
    }
}
