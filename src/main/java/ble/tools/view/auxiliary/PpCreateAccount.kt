/*
 * Popup that collects a name and a secret, asks appSpace to create the account and reports the
 * outcome through IPpCreateAccount. The create reply clears isCancel before hiding the popup, so
 * onDismiss reports false only when the popup closes without that reply.
 */
package ble.tools.view.auxiliary

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import ble.tools.R
import ble.tools.data.Req
import ble.tools.utils.gText
import ble.tools.utils.vClick
import ble.tools.view.main.redesign.BasePopup
import ble.tools.view.server.ServerViewModel

class PpCreateAccount(val serverViewModel: ServerViewModel, ctx: Context, parent: ViewGroup, val event: IPpCreateAccount) : BasePopup(ctx, parent, "PpCreateAccount") {

	override fun onCreateView(inflater: LayoutInflater, view: View): View {
		return inflater.inflate(R.layout.popup_start_create_account, null, false)
	}

	override fun onDismiss() {
		if (isCancel)
			event.result(false)
	}

	/**
	 * Starts true, and only the createAccount reply sets it false.
	 */
	internal var isCancel = true
	override fun onInitView(view: View) {
		val popup = this
		view.vClick(R.id.createAccount) {

			var name = view.gText(R.id.name)
			var secret = view.gText(R.id.secret)

			// An empty name or secret leaves the popup open and sends no request.
			if (name.isEmpty())
				return@vClick
			if (secret.isEmpty())
				return@vClick

			serverViewModel.appSpace.createAccount(name, secret, object : Req {
				// The reply's argument is ignored, so any call of res is taken as success.
				override fun res(res: Any?) {
					isCancel = false
					popup.hide()
					event.result(true)
				}

			})


		}
	}

	interface IPpCreateAccount {
		fun result(success: Boolean)
	}

}
