/*
 * dbReq runs a block on a new thread; dbRes posts it to the main thread.
 */
package ble.tools.data

import android.os.Handler
import android.os.Looper

fun <R> dbRes(block: () -> R) {
	val handler = Handler(Looper.getMainLooper())
	handler.post {
		block()
	}
}

fun <R>dbReq(block:()->R){
	val thread = Thread {
		block()
	}
	thread.start()
}
