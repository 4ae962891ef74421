/*
 * Lists the user accounts held by the shared ServerViewModel and opens popups to edit or create an
 * account. onActivityCreated fetches the view model first, then posts initView to the view so it
 * runs later on the UI thread with server already set. initView builds the adapter, observes
 * gUsers to refill the list on each change, opens PpEditAccount on a row click and PpCreateAccount
 * from the create button. A successful edit that leaves the session with no users hands control
 * back to MainActivity.initMainServer.
 */
package ble.tools.view.account

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ble.tools.MainActivity
import ble.tools.R
import ble.tools.utils.vClick
import ble.tools.view.auxiliary.PpCreateAccount
import ble.tools.view.auxiliary.PpEditAccount
import ble.tools.view.base.BaseFragment
import ble.tools.view.server.ServerViewModel

class AccountFragment : BaseFragment() {

	companion object {
		fun newInstance(): AccountFragment {
			return AccountFragment()
		}
	}

	private var adapterAccounts: AccountAdapter? = null
	private lateinit var server: ServerViewModel


	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.fragment_accounts, container, false)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// ActivityModel is called with the ServerViewModel class, and the result is stored in
		// server, which initView reads; assigning it before the post keeps that order.
		server = ActivityModel(ServerViewModel::class.java)
		view?.post {
			initView()
		}

	}

	override fun onDestroy() {
		super.onDestroy()
	}

	private fun initView() {

		adapterAccounts = AccountAdapter(context as Context)
		view!!.findViewById<RecyclerView>(R.id.accountRecycler).apply {
			layoutManager = LinearLayoutManager(context)
			adapter = adapterAccounts
		}

		// Observing with viewLifecycleOwner ties the updates to the fragment's view, so they stop
		// once that view is destroyed.
		server.appSpace.gUsers.observe(viewLifecycleOwner, Observer {
			adapterAccounts?.setArrayItems(it)
		})

		// The click callback reads items from the same adapter instance, so the index it receives
		// refers to rows set by the latest setArrayItems call.
		adapterAccounts?.apply {
			setOnClickListener(object : AccountAdapter.clickEvent {
				override fun onClickItem(index: Int) {
					// index is the clicked row in the adapter's items.
					val account = adapterAccounts!!.items[index]


					PpEditAccount(account, server, this@AccountFragment.context as Context, this@AccountFragment.view as ViewGroup, object : PpEditAccount.IPpEditAccount {
						override fun result(success: Boolean) {
							// With the last account removed the app asks for a new one, as at first start.
							if (success && server.appSpace.session.mUsers.isEmpty()) (activity as MainActivity).initMainServer()


						}
					}).show()
				}


			})
		}

		// The create popup's result callback is empty, so a new account shows up only through the
		// gUsers observer.
		view?.vClick(R.id.createAccount) {
			PpCreateAccount(server, context as Context, view as ViewGroup, object : PpCreateAccount.IPpCreateAccount {
				override fun result(success: Boolean) {
				}

			}).show()
		}

	}


	/**
	 * hideBlock always returns true.
	 */
	override fun onBackPress(): Boolean {
		return hideBlock()
	}

	fun hideBlock(): Boolean {
		return true
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
	}


}
