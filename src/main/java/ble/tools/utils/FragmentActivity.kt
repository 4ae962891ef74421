/*
 * Creates or fetches a ViewModel of the given class in a fragment's or activity's scope using
 * ViewModelFactory.getInstance(); both functions return Unit and discard it.
 */
package ble.tools.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

fun <T : ViewModel> Fragment.obtainViewModel(viewModelClass: Class<T>) {
    ViewModelProvider(this, ViewModelFactory.getInstance()).get(viewModelClass)
}

fun <T : ViewModel> AppCompatActivity.obtainViewModel(viewModelClass: Class<T>) {
    ViewModelProvider(this, ViewModelFactory.getInstance()).get(viewModelClass)
}
