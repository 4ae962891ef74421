/*
 * Common ViewModel parent; onCleared performs no cleanup.
 */
package ble.tools.view.base

import androidx.lifecycle.ViewModel

abstract class BaseViewModel : ViewModel() {
    companion object{
        private const val TAG = "BaseViewModel"
    }
    override fun onCleared() {
    }
}
