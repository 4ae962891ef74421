/*
 * Runs the top bar: it mirrors the account list in a spinner and passes spinner choices to the
 * view model's account switch. Setup happens in onActivityCreated. There the view model is
 * fetched, and an observer on the users LiveData then refills the spinner on each emission, using
 * the currently selected index. Two buttons call into the hosting MainActivity to show the menu or
 * to open a page.
 */
package ble.tools.view.main

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.Spinner

import androidx.lifecycle.Observer

import ble.tools.MainActivity
import ble.tools.R
import ble.tools.data.redesign.User
import ble.tools.view.base.BaseFragment
import ble.tools.view.main.redesign.widget.adapter.SpinnerAdapter
import ble.tools.view.server.ServerViewModel

class FragmentTopMenu : BaseFragment() {

    /**
     * Set in onActivityCreated before initView, which needs it; as a lateinit, earlier access
     * throws.
     */
    private lateinit var server: ServerViewModel
    val ui: Handler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu_top, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        server = ActivityModel(ServerViewModel::class.java)

        // Add observers and click listeners
        initView()
    }

    override fun onFragmentShow() {
        println("onFragmentShow")
    }

    private fun updateSpinner(list: List<User>, index: Int) {
    }

    private fun initView() {

        // Every users emission rebuilds adapter and selection, reading getSelectedIndex at that
        // moment instead of keeping a copy here.
        server.appSpace.gUsers.observe(viewLifecycleOwner, Observer {

            setupSpinnerAccounts(it, server.appSpace.getSelectedIndex())
        })

        // view!! relies on onActivityCreated running after onCreateView returned a view; the casts
        // throw if the host activity is not MainActivity.
        view!!.findViewById<FrameLayout>(R.id.burgerMenu).setOnClickListener {
            (activity as MainActivity).showMenu()
        }

        view!!.findViewById<FrameLayout>(R.id.openAbout).setOnClickListener {
            (activity as MainActivity).openPage(7)
        }
    }

    fun setupSpinnerAccounts(list: List<User>, index: Int) {

        val userNames: ArrayList<String> = ArrayList()

        // Names keep list order, so a spinner position matches the account index switchAccount
        // receives.
        for (i in 0 until list.size) {
            userNames.add(list[i].name)
        }

        val spinner = view?.findViewById<Spinner>(R.id.users) as Spinner
        val customAdapter = SpinnerAdapter(getContext() as Context, 0, userNames)
        spinner.adapter = customAdapter
        // Spinner can report this initial selection through onItemSelected after layout, so
        // switchAccount may receive the already-selected index. With the current account removed
        // (index -1) the first account is selected; with none left, nothing is.
        if (list.isNotEmpty()) spinner.setSelection(maxOf(index, 0))

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                println("SELECT_ACCOUNT $position")

                server.appSpace.switchAccount(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    /**
     * Multiplies by densityDpi over DENSITY_DEFAULT (160); 10 dp at 320 dpi gives 20 px.
     */
    fun convertDpToPixel(dp: Float): Float {
        return dp * (resources
                .displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    companion object {
        fun newInstance(): FragmentTopMenu {
            return FragmentTopMenu()
        }
    }
}
