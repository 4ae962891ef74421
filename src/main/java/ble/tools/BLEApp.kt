/*
 * Loads the native library IncoBLE and exposes its JNI functions on the application object. Most
 * of them take command parameters, a target byte array and a signed flag, and return a byte array.
 * INNET_ProcessRawData is the exception: it reports its results through a callback. onCreate
 * stores the running instance in app, so code without a Context can reach these functions. The
 * library must load before any external function is called, and the companion init block makes
 * sure of that.
 */
package ble.tools

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import dorreren.ble.protocol.BLEPackedResponse

class BLEApp : Application() {

	companion object {
		private const val TAG = "BLE"

		const val RESPONSE_TYPE_RF_INFO = 1
		const val RESPONSE_TYPE_COUNTERS = 2
		const val RESPONSE_TYPE_DEBUG = 3

		/**
		 * Reading this before onCreate has run throws UninitializedPropertyAccessException.
		 */
		lateinit var app :BLEApp

		val popupHash = hashMapOf<String, Boolean>()
		/**
		 * Kotlin compiles a companion init block into the outer class's static initializer. The
		 * library is therefore loaded before any BLEApp instance exists, and a missing library
		 * fails here with UnsatisfiedLinkError.
		 */
		init {
			System.loadLibrary("IncoBLE")
		}
	}

	override fun onCreate() {
		super.onCreate()
		app = this
	}

	override fun attachBaseContext(base: Context) {
		super.attachBaseContext(base)
		// This runs before onCreate, so classes in secondary dex files are available when onCreate
		// executes.
		MultiDex.install(this)
	}

	external fun INNET_CreateAdvPWM(pwm:Int, target: ByteArray, group: Int, byGroup:Boolean, isSigned: Boolean): ByteArray
	external fun INNET_CreateAdvRGB(r:Int, g:Int, b:Int, target: ByteArray, group: Int, byGroup:Boolean, isSigned: Boolean): ByteArray
	external fun INNET_CreateAdvGetCounters(target: ByteArray, isSigned: Boolean): ByteArray
	external fun INNET_CreateAdvGetRFInfo(target: ByteArray, isSigned: Boolean): ByteArray
	external fun INNET_CreateAdvGetDebug(target: ByteArray, isSigned: Boolean): ByteArray
	external fun INNET_CreateAdvSetRFPower(power:Int, target: ByteArray, isSigned: Boolean): ByteArray
	external fun INNET_CreateAdvSetRetranslation(enable: Int, target: ByteArray, isSigned: Boolean): ByteArray
	external fun INNET_CreateAdvSetRetranslationTime(time: Int, target: ByteArray, isSigned: Boolean): ByteArray
	external fun INNET_CreateAdvSetPassword(password: String, target: ByteArray, isSigned: Boolean): ByteArray
	external fun INNET_CreateAdvResetPassword(target: ByteArray, isSigned: Boolean): ByteArray
	external fun INNET_CreateAdvSetGroup(group: Int, target: ByteArray, isSigned: Boolean): ByteArray
	external fun INNET_CreateAdvPWM_CT(pwm:Int, target: ByteArray, group: Int, byGroup: Boolean, isSigned: Boolean): ByteArray
	/**
	 * Unlike the builders above, this returns nothing and hands its parsed results to the given
	 * BLEPackedResponse.
	 */
	external fun INNET_ProcessRawData(bytes: ByteArray, function: BLEPackedResponse)
	external fun INNET_AddPassword(password : String)
	external fun INNET_ClearPasswords()


}
