/*
 * Fills a FrameLayout with a fixed number of overlapping item views sized from the fragment's
 * measured height, then shows a range of indices in them. initView runs after layout through
 * view.post. emitRange stores its binding work in afterInit and runs it at once only if the views
 * already exist; otherwise initView runs it when it finishes. Each shown slot gets the text
 * "FOR-i", and slots past the range end are hidden.
 */
package ble.tools.view.main.pager

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import ble.tools.R
import ble.tools.view.base.BaseFragment
import ble.tools.view.server.ServerViewModel

import java.util.ArrayList

class DeviceListPageElement : BaseFragment() {

    val ui: Handler = Handler();
    var itemList = ArrayList<View>();
    private var server: ServerViewModel? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lamp_list, container, false);
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        server = ActivityModel(ServerViewModel::class.java)
        view?.post(::initView)

    }

    override fun onFragmentShow() {
        println("onFragmentShow")
    }

    /**
     * Uses the same rounding as initView. At density 2, margin is 48 and item height is 172, so a
     * height of 1000 gives 5.81, which rounds to 6.
     */
    fun calcItemsCount(height: Int): Int {

        val margin = convertDpToPixel(24f);
        val defaultHeight = convertDpToPixel(110f) - margin;
        return Math.rint((height / defaultHeight).toDouble()).toInt()
    }

    private fun initView() {
        val margin = convertDpToPixel(24f);
        val defaultHeight = convertDpToPixel(110f) - margin;
        val k = margin / defaultHeight
        val renderHeightFor = 4
        var h = (defaultHeight * renderHeightFor).toInt()
        val height = this.view!!.height

        val count: Int = Math.rint((height / defaultHeight).toDouble()).toInt();
        // Stretches each item so that count items overlapping by margin fill the height exactly.
        // For example, (1000 + 5*48) / 6 = 206.67, which truncates to 206.
        val newHeight = (height + (count - 1) * margin) / count;
        var topMargin = 0;


        for (i in 0 until count) {
            val it = LayoutInflater.from(context).inflate(R.layout.recycler_lamp_item, null, false);
            it.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, newHeight.toInt())
            (it.layoutParams as FrameLayout.LayoutParams).topMargin = topMargin
            // Steps by height minus margin so that neighbours overlap by margin; with the numbers
            // above the tops are 0, 158, 316 and so on.
            topMargin += newHeight.toInt() - margin.toInt()
            this.view!!.findViewById<FrameLayout>(R.id.lamp_list).addView(it)
            itemList.add(it)

        }
        // Any range requested before the views existed is applied here, then cleared so it runs
        // once.
        initAllViews = true
        afterInit?.run()
        afterInit = null

    }


    private var initAllViews: Boolean = false;
    var afterInit: Runnable? = null
    fun convertDpToPixel(dp: Float): Float {
        val metrics = resources.displayMetrics
        // Scales by densityDpi/160, so 320 dpi gives a factor of 2.
        return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    fun emitRange(rangeStart: Int, rangeEnd: Int) {

        val run = Runnable {
            val shift = rangeStart - rangeEnd
            var ix = 0
            // Slot ix shows index rangeStart+ix, and rangeEnd is inclusive. With start 3, end 5
            // and six slots, indices 3–5 are bound and 6–8 are hidden.
            for (i in rangeStart until (rangeStart + itemList.size)) {
                var item = itemList[ix]
                // Resetting to VISIBLE lets slots hidden by an earlier, shorter range reappear.
                item.visibility = View.VISIBLE;
                if (i > rangeEnd) {
                    item = itemList[ix]
                    item.visibility = View.GONE
                } else {
                    onBindViewHolder(item as ViewGroup, i)
                }
                ix++

            }
        }
        // Only the latest request is kept, so a second call before init replaces the first.
        afterInit = run
        if (initAllViews) {
            afterInit?.run()
            afterInit = null
        }
    }

    fun onBindViewHolder(holder: ViewGroup, i: Int) {
        var nameTxt = holder.findViewById<TextView>(R.id.name);
        nameTxt.text = "FOR-$i"
    }

    companion object {


        fun newInstance(): DeviceListPageElement {
            return DeviceListPageElement()
        }
    }
}
