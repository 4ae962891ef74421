/*
 * Stores app settings in one private SharedPreferences file, with each value exposed as a property
 * whose getter reads it and whose setter writes it with apply(). getInstance returns one shared
 * instance built from the application context, so every caller reads and writes the same file.
 */
package ble.tools.view.settings

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.GsonBuilder

class Settings private constructor(var context: Context) {

    private val gson: Gson = Gson()
    private val gsonEx: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(SHARED_DEFAULT, Context.MODE_PRIVATE)

    /**
     * Password to access the lamp system
     */
    var lampPassword: String?
        get() = prefs.getString(PASSWORD, "")
        set(value) {
            // The getter returns an empty string when no password has been saved. Per
            // SharedPreferences, putting null here removes the key.
            prefs.edit().putString(PASSWORD, value).apply()
        }

    /* Is it the first launch? */
    val isFirstLaunch: Boolean
        get() {
            // The key is the property's own name, the same key setFirstLaunch writes. Reading
            // returns true only once, because it stores false straight away; later reads return
            // false.
            val current = prefs.getBoolean(Settings::isFirstLaunch.name, true)
            return if (current) {
                prefs.edit().putBoolean(Settings::isFirstLaunch.name, false).apply()
                true
            }
            else {
                false
            }
        }

    /**
     * Passing true re-arms the flag, so the next read of isFirstLaunch returns true once more.
     */
    fun setFirstLaunch(isFirst : Boolean){
        prefs.edit().putBoolean(Settings::isFirstLaunch.name, isFirst).apply()
    }

    var isNeedShowPasswordWindow: Boolean
        get() = prefs.getBoolean(Settings::isNeedShowPasswordWindow.name, true)
        set(value) {
            prefs.edit().putBoolean(Settings::isNeedShowPasswordWindow.name, value).apply()
        }

    var currentUser: Int
        get() = prefs.getInt(Settings::currentUser.name, 0)
        set(value) {
            prefs.edit().putInt(Settings::currentUser.name, value).apply()
        }

    /**
     * This uses the literal key "lang", not the property name. The !! holds because the default is
     * a non-null empty string.
     */
    var currentLang: String
        get() = prefs.getString("lang", "")!!
        set(value) {
            prefs.edit().putString("lang", value).apply()
        }



    companion object {

        private const val SHARED_DEFAULT = "ble.tools.SETTINGS"
        private const val PASSWORD = "password"

        @Volatile
        private var INSTANCE: Settings? = null

        /**
         * The volatile field is checked first without the lock, and checked again inside it so two
         * racing threads cannot build two instances. Only the first caller's context is used.
         */
        fun getInstance(context: Context): Settings = INSTANCE ?: synchronized(Settings::class) {
            INSTANCE ?: Settings(context.applicationContext).also { INSTANCE = it }
        }
    }
}
