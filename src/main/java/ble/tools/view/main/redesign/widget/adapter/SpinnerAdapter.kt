/*
 * Supplies spinner rows from a list of strings, using one custom layout for both the closed
 * spinner and its drop-down, with each row's text view filled from the string at its position.
 */
package ble.tools.view.main.redesign.widget.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import ble.tools.R

class SpinnerAdapter(
    val mContext: Context,
    val resource: Int,
    val listState: List<String>
) :
    ArrayAdapter<String?>(
        mContext, resource,
        listState
    ) {
    var background: Drawable? = null

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        return getCustomView(position, convertView, parent)
    }

    // spinnerに表示される部分
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        return getCustomView(position, convertView, parent)
    }

    /**
     * Inflates a new row on each call with attachToRoot false, so parent only supplies layout
     * params and the view is not added to it; position must lie inside listState or indexing
     * throws.
     */
    fun getCustomView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(mContext)

        val row: View = inflater.inflate(
            R.layout.widget_spiner_default,
            parent, false
        )
        val label: TextView = row.findViewById(R.id.text)
        label.text = listState[position]

        return row
    }
}
