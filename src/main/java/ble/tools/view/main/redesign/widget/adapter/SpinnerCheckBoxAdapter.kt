/*
 * Shows StateVO entries in a spinner as a checkable list: row 0 is a bold, centred heading with no
 * checkbox or click handling, and later rows are indented, left-aligned checkbox items. getView
 * and getDropDownView both go through getCustomView, which recycles rows via a ViewHolder tag and
 * writes each tap or check change into the matching StateVO's isSelected, so listState holds the
 * selection.
 */
package ble.tools.view.main.redesign.widget.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import ble.tools.R
import ble.tools.data.widget.spiner.StateVO

class SpinnerCheckBoxAdapter(
    val mContext: Context, resource: Int,
    val listState: List<StateVO>
) :
    ArrayAdapter<StateVO?>(
        mContext, resource,
        listState
    ) {
    var background: Drawable? = null
    /**
     * True only while getCustomView copies isSelected into the checkbox, so the change listener
     * ignores that update.
     */
    private var isFromView = false
    /**
     * Indent in pixels for item rows; at 320 dpi, 320 / 160 * 50 = 100 px.
     */
    var margin = 0
    private val myAdapter: SpinnerCheckBoxAdapter

    init {
        margin = dpPixel(50f).toInt()
        myAdapter = this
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
     * A null convertView inflates widget_spinner_item and stores a ViewHolder in its tag;
     * otherwise the tag is read back, so recycled rows must come from this method. A row may have
     * shown the heading before, so both branches reset clickability, focus, margin, gravity,
     * colour and typeface.
     */
    fun getCustomView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.widget_spinner_item, null)
            holder = ViewHolder()
            holder.root = convertView
            holder.mTextView = convertView!!.findViewById(R.id.text)
            holder.mCheckBox = convertView.findViewById(R.id.checkbox)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // 先頭行は見出しとして表示し、選択できないようにする
        if (position != 0) {
            holder.root!!.setOnClickListener {
                if (holder.mCheckBox!!.isChecked) {
                    holder.mCheckBox!!.isChecked = false
                    listState[position].isSelected = false
                } else {
                    holder.mCheckBox!!.isChecked = true
                    listState[position].isSelected = true
                }
            }
            if (holder != null) {
                holder.mTextView?.setTypeface(Typeface.DEFAULT)
            }

            if (holder != null) {
                holder.mTextView?.setTextColor(Color.BLACK)
            }

            if (holder != null) {
                holder.root?.isClickable = true
            }

            if (holder != null) {
                holder.root?.isFocusable = true
            }

            // The cast requires the text view's parent in the layout to be a FrameLayout,
            // otherwise it throws ClassCastException.
            val p = holder.mTextView?.getLayoutParams() as FrameLayout.LayoutParams
            p.marginStart = margin
            holder.mTextView?.setLayoutParams(p)
            holder.mTextView?.setGravity(Gravity.START or Gravity.LEFT)
        } else {
            if (holder != null) {
                holder.root?.isClickable = false
            }

            if (holder != null) {
                holder.root?.isFocusable = false
            }
            holder.mTextView?.setGravity(Gravity.CENTER)
            val p = holder.mTextView?.getLayoutParams() as FrameLayout.LayoutParams
            p.marginStart = 0
            holder.mTextView?.setLayoutParams(p)
            holder.mTextView?.setTextColor(
                ResourcesCompat.getColor(
                    mContext.resources,
                    R.color.th_ut_blue,
                    null
                )
            )
            // Bold is added to the current typeface; item rows reset it to DEFAULT.
            holder.mTextView?.setTypeface(holder.mTextView?.getTypeface(), Typeface.BOLD)
        }
        holder.mTextView?.setText(listState[position].title)
        // The listener still attached may belong to this row's previous position; without the flag
        // it would copy this value into that other StateVO.
        isFromView = true
        holder.mCheckBox!!.isChecked = listState[position].isSelected
        isFromView = false
        if (position == 0) {
            holder.mCheckBox!!.visibility = View.GONE
        } else {
            holder.mCheckBox!!.visibility = View.VISIBLE
        }
        holder.mCheckBox!!.tag = position
        // Replaced on each bind so it captures the current position.
        holder.mCheckBox!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (!isFromView) {
                    listState[position].isSelected = isChecked
                }
            }
        })
        return convertView
    }

    /**
     * Scales by densityDpi / 160; e.g. 480 dpi gives 3 px per dp.
     */
    fun dpPixel(dp: Float): Float {
        val r = mContext.resources
        return r.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * dp
    }

    private class ViewHolder {
        var root: View? = null
        var mTextView: TextView? = null
        var mCheckBox: CheckBox? = null
    }
}
