/*
 * Once the view exists, shows the app's label and its version name, both read from the package
 * manager for this package.
 */
package ble.tools.view.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ble.tools.R
import ble.tools.utils.sText
import ble.tools.view.base.BaseFragment

class AboutFragment : BaseFragment() {

    companion object {
        fun newInstance() = AboutFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_about, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        // Looks up this app itself; flags 0 are enough to read versionName.
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        sText(view, R.id.name, ctx.applicationInfo.loadLabel(ctx.packageManager).toString())
        sText(view, R.id.version, getString(R.string.about_version, info.versionName))
    }
}
