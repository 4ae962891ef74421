/*
 * Settings screen with a language spinner. initView runs after the view is posted, preselects the
 * spinner from the current locale and attaches a listener. On a chosen item, the listener stores
 * "en" or "ru" in Settings and asks MainActivity to restart. The check counter decides which
 * selection callbacks are acted on.
 */
package ble.tools.view.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner

import ble.tools.MainActivity
import ble.tools.R
import ble.tools.view.base.BaseFragment
import ble.tools.view.server.ServerViewModel

class SettingsFragmentV2 : BaseFragment() {

    companion object {
        fun newInstance() =
                SettingsFragmentV2()
    }

    private lateinit var server: ServerViewModel
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
                R.layout.fragment_settings_v2,
                container,
                false
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        server = ActivityModel(ServerViewModel::class.java)
        // Posting defers initView until the view exists, so the spinner lookup through view can
        // succeed.
        view?.post {
            initView()
        }
    }



    override fun onDestroy() {
        super.onDestroy()
    }


    private fun initView() {

        val sp : Spinner = view?.findViewById<View>(R.id.lang) as Spinner


        // get the current locale
        val current = resources.configuration.locale
        // Position 1 is treated as Russian and position 0 as English, the same mapping the
        // listener uses when saving.
        if (current.language == "ru")
        {
            sp.setSelection(1)

        }
        else if (current.language == "en")
        {

            // For a locale other than Russian, check starts at 1, so the first selection callback
            // already raises it past 1 and acts. For Russian it starts at 0, so the first callback
            // is skipped.
            check++
        }
        else
        {

            check++
        }
        sp.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                System.out.println("onItemSelected:"+position)
                check++
                if (check > 1) {
                    if (position == 0) {
                        server.settings.currentLang = "en"
                        (activity as MainActivity).restart()
                    }
                    if (position == 1) {
                        server.settings.currentLang = "ru"
                        (activity as MainActivity).restart()
                    }
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })
    }

    var check = 0

    /**
     * Returns hideBlock's result, which is always true here.
     */
    override fun onBackPress(): Boolean {
        return hideBlock()
    }

    fun hideBlock() : Boolean {
        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }
}
