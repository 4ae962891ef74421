/*
 * Shows a popup for choosing a scene icon from the children of the icons container and a colour
 * from a hue selector, then returns both to the caller. Each tap marks the tapped child with the
 * shared selection background and clears it from the other child that had it, so at most one icon
 * looks selected. Every colour change overwrites colorSelected. The select button clears isCancel,
 * passes the icon index and colour to the callback and hides the popup.
 */
package ble.tools.view.auxiliary

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ble.tools.R
import ble.tools.utils.vClick
import ble.tools.view.main.redesign.BasePopup
import ble.tools.view.main.redesign.widget.ColorSelectorHUE
import ble.tools.view.server.ServerViewModel

class PpSelectSceneIcon(val serverViewModel: ServerViewModel,ctx: Context,parent: ViewGroup,val event:IPpSelectSceneIcon) :
    BasePopup(ctx,parent,"PpSelectSceneIcon") {


    override fun onCreateView(inflater: LayoutInflater, view: View): View {
        return inflater.inflate(R.layout.popup_select_scene_icon, null, false)
    }

    override fun onDismiss() {

    }

    private var isCancel = true
    /**
     * If the user picks nothing, the defaults are icon 0 and the tiles' grey (the icons are white).
     */
    var iconSelected = 0
    /**
     * A single shared drawable instance. The deselect loop finds the previously selected child by
     * comparing against this exact object.
     */
    val selectBackground = ColorDrawable(0x0F000000)
    /**
     * Default colour, used if the hue selector is never moved.
     */
    var colorSelected = context.getColor(R.color.off)

    override fun onInitView(view: View) {
        val list = view.findViewById<ViewGroup>(R.id.icons)
        for(i in 0 until list.childCount){
            // The icon index is the child's position in the container, so the result follows the
            // layout order.
            val v = list.getChildAt(i)!!
            v.isClickable = true
            v.isFocusable = true
            v.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View?) {
                    v.background = selectBackground
                    iconSelected = i
                    // Stops after the first other child holding the selection background, because
                    // at most one can hold it.
                    for(ii in 0 until list.childCount){
                        val other = list.getChildAt(ii)
                        if(other != v){
                            if((other.background) == selectBackground){
                                other.background = null
                                break
                            }
                        }
                    }
                }
            })
        }
        view.findViewById<ColorSelectorHUE>(R.id.colorSelector).events = object : ColorSelectorHUE.IColorSelectorHUE{
            // Only the latest reported colour is kept. The end-of-drag callback adds nothing.
            override fun onProgressUpdate(rgb: Int) {
                colorSelected = rgb
            }

            override fun onProgressUpdateEnd(rgb: Int) {

            }
        }
        view.vClick(R.id.select) {
            // Marks the choice as confirmed, then hands the index and colour to the caller before
            // closing.
            isCancel = false
            event.result(iconSelected,colorSelected)
            hide()
        }
    }

    interface IPpSelectSceneIcon{
        fun result(iconSelectedIndex:Int,iconColorSelected:Int)
    }
}
