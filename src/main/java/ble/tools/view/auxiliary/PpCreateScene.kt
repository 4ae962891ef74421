/*
 * A popup that creates a new scene or, when isEdit is set, edits or removes the scene it was
 * given. onInitView fills the form from that scene in edit mode, builds the group spinner and
 * wires the sliders and the icon picker. The sliders and the picker write into the fields
 * pColorTemperature, pVolume, iconSelected and colorSelected. createScene reads those fields,
 * together with the name and the group bit mask, when save is pressed. Edit mode needs a non-null
 * scene; otherwise onInitView throws NullPointerException.
 */
package ble.tools.view.auxiliary

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import ble.tools.R
import ble.tools.data.redesign.Scene
import ble.tools.data.widget.spiner.StateVO
import ble.tools.utils.gText
import ble.tools.utils.vClick
import ble.tools.view.main.redesign.BasePopup
import ble.tools.view.main.redesign.widget.ColorTempControl
import ble.tools.view.main.redesign.widget.LightControl
import ble.tools.view.main.redesign.widget.adapter.SpinnerCheckBoxAdapter
import ble.tools.view.server.ServerViewModel

class PpCreateScene : BasePopup {

    /**
     * Within this popup only result(false) is sent, from onDismiss; createScene closes the popup
     * without calling result.
     */
    interface  IPpCreateScene{
        fun result(success: Boolean)
    }

    val server: ServerViewModel
    val isEdit: Boolean
    val scene : Scene?
    val parent: ViewGroup
    val event: IPpCreateScene

    constructor(
        isEdit: Boolean,
        scene: Scene?,
        server: ServerViewModel,
        ctx: Context,
        parent: ViewGroup,
        event: IPpCreateScene) : super(ctx, parent,"PpCreateScene"){
        this.isEdit = isEdit
        this.scene = scene
        this.server = server
        this.parent = parent
        this.event = event
    }


    /**
     * Starts true so that any dismissal counts as a cancel; only createScene clears it.
     */
    private var isCancel = true


    override fun onCreateView(inflater: LayoutInflater, view: View): View {
        return inflater.inflate(R.layout.popup_create_scene, null, false)
    }

    override fun onDismiss() {
        if (isCancel) {
            event.result(false)
        }
    }


    /**
     * Defaults until the icon picker reports a choice or edit mode loads the scene's values. The
     * icons are white, so the default colour is the tiles' grey, not white.
     */
    var iconSelected : Int = 0
    var colorSelected : Int = context.getColor(R.color.off)

    override fun onInitView(view: View) {

        if (isEdit) {
            // The throw makes a null scene fail here, and after it scene is smart-cast to non-null
            // for the lines below.
            iconSelected = scene?.icon ?: throw NullPointerException()
            colorSelected = scene.iconBackground
            view.findViewById<TextView>(R.id.title).text = context.getString(R.string.edit_scene)
            view.findViewById<EditText>(R.id.name).setText(scene.name, TextView.BufferType.EDITABLE)
            view.findViewById<View>(R.id.remove).visibility = View.VISIBLE
            // Removes at once and hides with isCancel still true, so onDismiss reports
            // result(false) for a remove too.
            view.vClick(R.id.remove) {
                server.appSpace.removeScene(scene.id)
                hide()
            }
        }

        initAddToGroupAdapter(view)
        view.vClick(R.id.save) {
            createScene()
        }
        view.vClick(R.id.selectIcon) {
            // The picker's choice only updates the two fields; createScene passes them on at save
            // time.
            PpSelectSceneIcon(server, context, parent, object: PpSelectSceneIcon.IPpSelectSceneIcon {
                override fun result(icon: Int, color: Int) {
                    iconSelected = icon
                    colorSelected = color
                }
            }).show()
        }

        initControls(view)
    }
    /**
     * Holds the slider position reported by ColorTempControl, not kelvin; the kelvin figure is
     * computed only for the label.
     */
    var pColorTemperature : Int = 0

    var pColor : Int = Color.BLUE
    /**
     * Percent from the volume slider; stays 100 unless the slider reports a value.
     */
    var pVolume : Int = 100


    fun createScene(){
        // Builds a bit mask from the checked spinner entries. Entry 0 is the header, so entries 1
        // and 3 checked give 0b101 = 5.
        val name = cView.gText(R.id.name)
        // bit i-1 is set when the i-th spinner entry is checked
        var mGroup :Int = 0
        // Starts at 1 to skip the header entry. Int shl uses only the low five bits of the shift
        // count, so entry 33 would map back onto bit 0.
        for (i in 1 until listVOs.size){
            mGroup = if(listVOs[i].isSelected) mGroup.or( 1.shl(i - 1)) else mGroup
        }
        if (isEdit) {
            // If scene is null in edit mode, nothing is saved, but isCancel is still cleared and
            // the popup closes.
            scene?.let {
                server.appSpace.editScene(it.id,name, pColorTemperature,pColor,pVolume,
                    mGroup, iconSelected, colorSelected)
            }

        }else{

            server.appSpace.createScene(name, pColorTemperature,pColor,pVolume,
                mGroup, iconSelected, colorSelected)
        }
        // Cleared before hide() so the dismiss path does not report the save as cancelled.
        isCancel = false
        hide()
    }

    fun  initControls(view: View){
        val colorTemperatureControl =
            view.findViewById<ColorTempControl>(R.id.colorTemperatureControl)
        val volumeControl =
            view.findViewById<LightControl>(R.id.volumeControl)

        val volumeText: TextView =
            view.findViewById<TextView>(R.id.volumeText)

        val temperatureText: TextView =
            view.findViewById<TextView>(R.id.temperatureText)


        volumeControl.events = object: LightControl.ILightControl{
            override fun onProgressUpdate(prc: Int) {
                volumeText.text = "$prc%"
                pVolume = prc
            }

            override fun onProgressUpdateEnd(prc: Int) {
            }
        }


        // The label gets its own ColorDrawable so the listener can recolour it; the cast below
        // relies on the background still being this drawable.
        temperatureText.background = ColorDrawable(Color.WHITE)

        colorTemperatureControl.events = object : ColorTempControl.ILightControl{
            override fun onProgressUpdate(prc: Int) {
                // Example: prc 0 shows 1000k, prc 50 gives 1000 + 4500 = 5500k, and prc 100 shows
                // 10000k.
                val kelvin = 1000 + (prc * 90)
                temperatureText.text = "${kelvin}k"
                if (temperatureText.background != null){
                    (temperatureText.background as ColorDrawable).setColor(ColorTempControl.getRgb(prc))
                }
                pColorTemperature = prc
            }

            override fun onProgressUpdateEnd(prc: Int) {  }

        }

        if (isEdit){
            // Restores the stored slider positions. This throws if edit mode has no scene; the
            // volume line then relies on the smart cast.
            colorTemperatureControl.setPosition(
                scene?.pColorTemperature ?: throw NullPointerException()
            )
            volumeControl.setPosition(scene.pVolume)

        }
    }


    /**
     * Filled by initAddToGroupAdapter and read by createScene. Entries are only appended, never
     * cleared.
     */
    val listVOs = ArrayList<StateVO>()
    fun initAddToGroupAdapter(view: View) {
        // Index 0 is the prompt entry, so group k appears at index k+1 and uses bit k.
        val groupNames = arrayListOf(context.getString(R.string.add_to_group))
        // The !! below throws if the group list is null when the popup opens.
        var groupDB = server.appSpace.gGroups.value
        val noName = context.getString(R.string.group_noname)
        // Every occurrence of the literal "#{NAME}" in a group name is replaced with the
        // group_noname string.
        groupDB!!.let { for (i in it.indices) groupNames += it[i].name.replace("#{NAME}",noName) }

        val spinner = view.findViewById<Spinner>(R.id.spinnerGroups)

        // A new scene starts with no groups checked.
        val currentGroup = if(isEdit) scene?.group ?:  throw NullPointerException()
        else 0

        // entry i is checked when bit i-1 of the scene's group mask is set
        for (i in groupNames.indices) {
            val state = StateVO()
            state.title = groupNames[i]
            // Example: with mask 5 (0b101), entry 1 tests bit 0 and is checked, entry 2 tests bit
            // 1 and is not, and entry 3 tests bit 2 and is checked. Entry 0 is never checked.
            state.isSelected = i >= 1 && ((1.shl(i - 1)).and(currentGroup)) != 0
            listVOs.add(state)
        }

        // The adapter gets the same list objects that createScene reads at save time.
        spinner.adapter = SpinnerCheckBoxAdapter(context, 0, listVOs)
    }
}
