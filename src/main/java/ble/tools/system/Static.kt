/*
 * Shortcut returning the AppDataBase instance obtained for the given context.
 */
package ble.tools.system

import android.content.Context

import ble.tools.data.AppDataBase

fun inDataBase(context: Context) : AppDataBase {
    return AppDataBase.getInstance(context)
}
