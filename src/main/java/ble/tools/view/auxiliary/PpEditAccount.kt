/*
 * A popup that shows a user's name and password and either saves edits to them or removes the
 * account through appSpace. The caller gets result(true) from the edit or remove reply, and
 * result(false) when the popup is dismissed while isCancel is still set. An edit closes the popup
 * only after its reply arrives, but a remove closes it at once.
 */
package ble.tools.view.auxiliary

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ble.tools.R
import ble.tools.data.Req
import ble.tools.data.redesign.User
import ble.tools.utils.gText
import ble.tools.utils.vClick
import ble.tools.view.main.redesign.BasePopup
import ble.tools.view.server.ServerViewModel

class PpEditAccount: BasePopup {

    /**
     * Supplies the initial field values and is the account passed to editAccount and
     * removeAccount.
     */
    val user : User
    val serverViewModel: ServerViewModel
    val event : IPpEditAccount

    constructor(
        user : User,
        serverViewModel: ServerViewModel,
        ctx:Context,
        parent: ViewGroup,
        event: IPpEditAccount): super(ctx, parent, "PpEditAccount") {

        this.user = user
        this.serverViewModel = serverViewModel
        this.event = event
    }

    interface  IPpEditAccount{
        fun result(success: Boolean)
    }

    /**
     * Cleared after a successful edit or a remove, so dismissal does not also report false.
     */
    internal var isCancel = true
    override fun onCreateView(inflater: LayoutInflater, view: View): View {
        return inflater.inflate(R.layout.popup_edit_account,null, false)
    }

    override fun onDismiss() {
        if(isCancel){
            event.result(false)
        }

    }

    override fun onInitView(view: View) {

        // Kept because inside the anonymous Req objects below, this refers to the Req, not the
        // popup.
        val popup = this

        val name :TextView = view.findViewById(R.id.name)
        name.text = user.name
        val password :TextView = view.findViewById(R.id.password)
        password.text = user.password

        // If the name or the password is empty, no request is sent and the popup stays open.
        view.vClick(R.id.createAccount) {

            // These read the current edited text and shadow the TextViews of the same names above.
            val name = view.gText(R.id.name)
            val password = view.gText(R.id.password)
            if (name.isNotEmpty() && password.isNotEmpty()){
                // The reply argument is ignored, so any reply counts as success. isCancel is
                // cleared before hide so onDismiss does not also send false.
                serverViewModel.appSpace.editAccount(user,name,password, object: Req {
                    override fun res(res: Any?) {
                        isCancel = false
                        popup.hide()
                        event.result(true)
                    }
                })
            }
        }
        view.vClick(R.id.removeAccount) {
            serverViewModel.appSpace.removeAccount(user.id, object : Req {
                override fun res(res: Any?) {
                    // This can run after the popup has already closed, since hide is called
                    // without waiting for the reply.
                    event.result(true)
                }

            })
            // Hides without waiting for the reply. isCancel is cleared first, so only the callback's
            // result(true) reports the remove.
            isCancel = false
            popup.hide()
        }
    }
}
