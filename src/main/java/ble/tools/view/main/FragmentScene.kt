/*
 * Shows tappable scene tiles and sends each tile's stored settings to the devices through the
 * ServerViewModel. When the view is created, the view model is fetched and fifteen icon drawables
 * are loaded. An observer on the scenes LiveData then rebuilds the tiles through setupScenes on
 * each emission. The list always starts with two fixed tiles that set every device's PWM to 100 or
 * 0, followed by one tile per scene in list order. A create button opens a PpCreateScene popup
 * over the fragment's root view.
 */
package ble.tools.view.main

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.Observer

import ble.tools.R
import ble.tools.data.redesign.Scene
import ble.tools.data.redesign.User
import ble.tools.utils.vClick
import ble.tools.view.auxiliary.PpCreateScene
import ble.tools.view.base.BaseFragment
import ble.tools.view.main.redesign.widget.adapter.SpinnerAdapter
import ble.tools.view.server.ServerViewModel

class FragmentScene : BaseFragment() {

    /**
     * Obtained through ActivityModel in onViewCreated; as a lateinit, any access before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var server: ServerViewModel
    val ui: Handler = Handler(Looper.getMainLooper())

    /**
     * Empty until initView runs; afterwards holds ic_s_ico_1 to ic_s_ico_15 in order, so a scene
     * icon value k shows ic_s_ico_(k+1) and must lie in 0..14.
     */
    var icons: ArrayList<Drawable> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_scene_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before initView, which reads server.appSpace to register its observer.
        server = ActivityModel(ServerViewModel::class.java)

        // Load icons and add observers
        initView()

        view.vClick(R.id.createScene) {
            PpCreateScene(false, null, server, getContext() as Context, view as ViewGroup, object : PpCreateScene.IPpCreateScene {
                override fun result(success: Boolean) {
                }
            }).show()
        }
    }

    override fun onFragmentShow() {
        println("onFragmentShow")
    }

    private fun initView() {
        // Each drawable is force-unwrapped, so a missing resource throws here; list position is
        // the icon index setupScenes uses.
        icons = arrayListOf(
                (getContext() as Context).let { AppCompatResources.getDrawable(it, R.drawable.ic_s_ico_1)!! },
                (getContext() as Context).let { AppCompatResources.getDrawable(it, R.drawable.ic_s_ico_2)!! },
                (getContext() as Context).let { AppCompatResources.getDrawable(it, R.drawable.ic_s_ico_3)!! },
                (getContext() as Context).let { AppCompatResources.getDrawable(it, R.drawable.ic_s_ico_4)!! },
                (getContext() as Context).let { AppCompatResources.getDrawable(it, R.drawable.ic_s_ico_5)!! },
                (getContext() as Context).let { AppCompatResources.getDrawable(it, R.drawable.ic_s_ico_6)!! },
                (getContext() as Context).let { AppCompatResources.getDrawable(it, R.drawable.ic_s_ico_7)!! },
                (getContext() as Context).let { AppCompatResources.getDrawable(it, R.drawable.ic_s_ico_8)!! },
                (getContext() as Context).let { AppCompatResources.getDrawable(it, R.drawable.ic_s_ico_9)!! },
                (getContext() as Context).let { AppCompatResources.getDrawable(it, R.drawable.ic_s_ico_10)!! },
                (getContext() as Context).let { AppCompatResources.getDrawable(it, R.drawable.ic_s_ico_11)!! },
                (getContext() as Context).let { AppCompatResources.getDrawable(it, R.drawable.ic_s_ico_12)!! },
                (getContext() as Context).let { AppCompatResources.getDrawable(it, R.drawable.ic_s_ico_13)!! },
                (getContext() as Context).let { AppCompatResources.getDrawable(it, R.drawable.ic_s_ico_14)!! },
                (getContext() as Context).let { AppCompatResources.getDrawable(it, R.drawable.ic_s_ico_15)!! }
        )

        // Tied to viewLifecycleOwner, so the observer stops when the view is destroyed; if the
        // LiveData already holds a value it is delivered at once and builds the first list.
        server.appSpace.gScenes.observe(viewLifecycleOwner, Observer {

            setupScenes(it)
        })
    }

    /**
     * Weights red, green and blue by 0.299, 0.587 and 0.114 and calls darkness under 0.5 light;
     * pure red gives 1 - 0.299 = 0.701, so dark, while grey 128 gives about 0.498, so light.
     */
    private fun isColorLight(@ColorInt color: Int): Boolean {
        val darkness: Double = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return darkness < 0.5
    }

    /**
     * Clears the content container first so repeated emissions replace the tiles instead of
     * stacking them; if the view is gone, content is null and every add is skipped.
     */
    fun setupScenes(list: List<Scene>) {

        val inflater = LayoutInflater.from(getContext())
        val content = view?.findViewById<ViewGroup>(R.id.content)
        content?.removeAllViews()

        // Fixed "all on" / "all off" items
        val enableAll = inflater.inflate(R.layout.scene_item_on, null)
        val disableAll = inflater.inflate(R.layout.scene_item_off, null)

        // Both fixed tiles call setAllDeviceMode first, then set a PWM level: 100 here, 0 below.
        enableAll.setOnClickListener {
            server.setAllDeviceMode()
            server.setPWM(100)
        }

        disableAll.setOnClickListener {
            server.setAllDeviceMode()
            server.setPWM(0)
        }

        content?.addView(enableAll)
        content?.addView(disableAll)

        for (i in 0 until list.size) {

            val el = list[i]

            val itm = inflater.inflate(R.layout.scene_item_template, null)
            val img = itm.findViewById<ImageView>(R.id.img)

            itm.findViewById<TextView>(R.id.title).text = el.name

            img.setImageDrawable(icons[el.icon])

            // Dark backgrounds get a white tint over the icon; light ones keep the drawable's own
            // colours.
            if (!isColorLight(el.iconBackground)) {
                img.setColorFilter(Color.WHITE)
            }

            img.background = ColorDrawable(el.iconBackground)

            // Applies a scene in a fixed order: all-device mode, then the scene's group, then
            // volume, colour temperature and colour in one combined call.
            itm.setOnClickListener {
                server.setAllDeviceMode()
                server.selectGroup(el.group)

                server.callMultipleCommands(
                        el.pVolume,
                        el.pColorTemperature,
                        el.pColor)
            }
            content?.addView(itm)
        }
    }

    /**
     * Names keep list order, so a spinner position equals the list index handed to switchAccount.
     */
    fun setupSpinnerAccounts(list: List<User>, index: Int) {

        val userNames: ArrayList<String> = ArrayList()
        list.forEach { userNames.add(it.name) }

        val spinner = view?.findViewById<Spinner>(R.id.users) as Spinner
        val customAdapter = SpinnerAdapter(getContext() as Context, 0, userNames)
        spinner.adapter = customAdapter
        spinner.setSelection(index)

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                println("SELECT_ACCOUNT $position")

                server.appSpace.switchAccount(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    /**
     * Multiplies by densityDpi over DENSITY_DEFAULT (160); 16 dp at 480 dpi gives 16 * 3 = 48 px.
     */
    fun convertDpToPixel(dp: Float): Float {
        return dp * (resources
                .displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    companion object {
        fun newInstance(): FragmentScene {
            return FragmentScene()
        }
    }
}
