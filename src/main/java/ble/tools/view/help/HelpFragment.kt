/*
 * A help screen that steps through a fixed series of cards, each with a title, some text and a
 * button that opens a page of MainActivity. The list of cards is built once in onAttach from
 * string resources, before any view exists. Once the view is created, the first card is shown on a
 * later pass of the view's message queue. Each card sets its next button to show the card after
 * it, and the last card hides that button.
 */
package ble.tools.view.help

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ble.tools.MainActivity
import ble.tools.R
import ble.tools.utils.sText
import ble.tools.utils.vClick
import ble.tools.view.base.BaseFragment
import ble.tools.view.server.ServerViewModel

class HelpFragment : BaseFragment() {

    companion object {
        fun newInstance() = HelpFragment()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,  savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_help, container, false)
    /**
     * A back press always gets true from hideBlock.
     */
    override fun onBackPress(): Boolean = hideBlock()
    fun hideBlock(): Boolean {
        return true
    }

    /**
     * pageIndex goes to MainActivity.openPage, and pageButton is the label on the button that
     * opens that page.
     */
    data class helpItem(var title: String, val value: String, val pageIndex: Int, val pageButton: String)

    private lateinit var server: ServerViewModel
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        server = ActivityModel(ServerViewModel::class.java)
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    var currentIndex = 0

    val list = arrayListOf<helpItem>()
    var isInitHelpArray = false

    fun sRes(id: Int): String{
        // This throws a NullPointerException when the fragment has no context, so it only works
        // once the fragment is attached.
        return context?.resources?.getString(id) ?: throw NullPointerException()
    }


    fun initHelpArray(){
        // The flag stops a second onAttach on the same instance from adding every card again.
        if(isInitHelpArray)return
        isInitHelpArray = true
        // The password, account and QR cards open page 3 under the accounts label, lamps open 1,
        // groups 2 and scenes 0.
        val tabAccountIndex = 3
        list.add(helpItem(sRes(R.string.help_item_pass_tile), sRes(R.string.help_item_pass_value), tabAccountIndex, sRes(R.string.accounts)))
        list.add(helpItem(sRes(R.string.help_item_account_tile), sRes(R.string.help_item_account_value), tabAccountIndex, sRes(R.string.accounts)))
        list.add(helpItem(sRes(R.string.help_item_lamps_tile), sRes(R.string.help_item_lamps_value), 1, sRes(R.string.help_item_lamps_tile)))
        list.add(helpItem(sRes(R.string.help_item_groups_tile), sRes(R.string.help_item_groups_value), 2, sRes(R.string.help_item_groups_tile)))
        list.add(helpItem(sRes(R.string.help_item_scenes_tile), sRes(R.string.help_item_scenes_value), 0, sRes(R.string.scenes)))
        list.add(helpItem(sRes(R.string.help_item_qr_tile), sRes(R.string.help_item_qr_value), tabAccountIndex, sRes(R.string.accounts)))
    }

    private fun initView() {
        // post runs this later, once the view is set, so that requireView does not fail.
        view?.post { openHelpElement(0) }
    }

    fun openHelpElement(idx: Int){
        // idx must be a valid index, and onAttach has already filled the list by this point.
        val h = list[idx]
        sText(requireView(), R.id.h_title, h.title)
        sText(requireView(), R.id.h_value, h.value)
        sText(requireView(), R.id.openButton, h.pageButton)

        vClick(requireView(), R.id.openButton) { (activity as MainActivity).openPage(h.pageIndex) }
        // With the six cards, index 5 gives 6 >= 6, so the next button is hidden, while index 4
        // shows it and sets it to open card 5.
        if(idx + 1 >= list.size) view!!.findViewById<TextView>(R.id.nextButton).visibility = View.GONE
        else {
            view!!.findViewById<TextView>(R.id.nextButton).visibility = View.VISIBLE
            vClick(requireView(), R.id.nextButton) { openHelpElement(idx + 1) }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The list is built here because string resources can be read once the fragment has a
        // context.
        initHelpArray()
    }
}
