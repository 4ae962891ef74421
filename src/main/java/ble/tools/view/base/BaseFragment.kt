/*
 * Base for fragments that need an AppCompatActivity host. onAttach casts and keeps the host, and
 * onDetach clears it. ActivityModel fetches view models scoped to the host activity through the
 * factory from ViewModelFactory.getInstance(), so fragments of one activity share an instance.
 * Default IFragmentCalls behaviour: back press returns true and the other callbacks do nothing.
 */
package ble.tools.view.base

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ble.tools.utils.ViewModelFactory

abstract class BaseFragment : Fragment(), IFragmentCalls {
    companion object {
        const val TAG = "BaseFragment"
    }

    /**
     * Non-null only between onAttach and onDetach.
     */
    var appCompatActivity: AppCompatActivity? = null

    fun <T : ViewModel> ActivityModel(modelClass: Class<T>): T {
        // requireActivity throws IllegalStateException if the fragment is not attached.
        val activity = requireActivity()
        return ViewModelProvider(
            activity,
            ViewModelFactory.getInstance()
        ).get(modelClass)
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that is not an AppCompatActivity fails attachment, and the exception names
            // the required class.
            appCompatActivity = context as AppCompatActivity
        }catch (e: ClassCastException){
            throw ClassCastException("$context must be ${AppCompatActivity::class.qualifiedName}")
        }
    }

    override fun onDetach() {
        appCompatActivity=null
        super.onDetach()
    }

    fun hideSoftKeyboard(view: View) {
        // context is null while detached, so this cast throws outside attachment. Flag 0 means no
        // hide options.
        val imm = (context as Context).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Returns true unless a subclass overrides it.
     */
    override fun onBackPress():Boolean {
        return true
    }

    override fun onFragmentShow() {
        //Empty
    }

    override fun onRequestAccessResult(success: Boolean) {
        // Empty
    }

}
