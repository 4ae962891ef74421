/*
 * Callbacks delivered to fragments; BaseFragment gives defaults for all three.
 */
package ble.tools.view.base

interface IFragmentCalls {
    fun onRequestAccessResult(success: Boolean)
    fun onFragmentShow()
    fun onBackPress(): Boolean
}
