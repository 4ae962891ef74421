/*
 * Holds a context, an anchor view, an optional PopupWindow and an init flag for subclasses.
 */
package ble.tools.view.base

import android.content.Context
import android.view.View
import android.widget.PopupWindow

open class PopupView (var ctx:Context, var parent:View) {
    var window: PopupWindow? = null
    var init = false
}
