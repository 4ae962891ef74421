/*
 * Lists the shown window roots, top last, for test lookups; shot draws each, placed by its gravity
 * and offsets, onto one bitmap of the activity's size and writes it as PNG.
 */
package ble.tools.stub

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import java.io.File

/** What the phone's screen shows: the activity's window with the popup windows over it. */
object Screen {
    /** The shown windows, the top one last. */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    /** Writes target/screens/<name>.png. */
    fun shot(activity: Activity, name: String): File {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val at = Rect()
        for (w in windows()) {
            val lp = w.layoutParams as WindowManager.LayoutParams
            Gravity.apply(lp.gravity, w.width, w.height, Rect(0, 0, decor.width, decor.height), lp.x, lp.y, at)
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            w.draw(canvas)
            canvas.restore()
        }
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** The texts a user sees, in every shown window. */
    fun texts(): List<String> = windows().flatMap { texts(it) }

    private fun texts(v: View): List<String> = when {
        !v.isShown || !v.getGlobalVisibleRect(Rect()) -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
