/*
 * Supplies the eight pages of a ViewPager as fragments and records which page is currently shown.
 * The pager takes the page total from getCount and calls getItem only when it has no fragment for
 * a position yet. Each time it reports a visible page through setPrimaryItem, a newly shown page
 * is told so through onFragmentShow.
 */
package ble.tools.view

import android.content.Context
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import ble.tools.view.about.AboutFragment
import ble.tools.view.account.AccountFragment
import ble.tools.view.base.IFragmentCalls
import ble.tools.view.groups.GroupsFragment
import ble.tools.view.help.HelpFragment
import ble.tools.view.main.FragmentScene
import ble.tools.view.main.MainFragment
import ble.tools.view.scene.ScenesFragment
import ble.tools.view.settings.SettingsFragmentV2

class MainPagerAdapter(fm: FragmentManager, var ctx: Context) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

	var currentFragment: Fragment? = null
		private set

	/**
	 * getCount keeps positions within 0..7, so the else branch, which builds a MainFragment, is
	 * reached only if the two disagree.
	 */
	override fun getItem(position: Int): Fragment {
		return when (position) {
			0 -> FragmentScene.newInstance()
			1 -> MainFragment.newInstance()
			2 -> GroupsFragment.newInstance()
			3 -> AccountFragment.newInstance()
			4 -> ScenesFragment.newInstance()
			5 -> SettingsFragmentV2.newInstance()
			6 -> HelpFragment.newInstance()
			7 -> AboutFragment.newInstance()
			else -> MainFragment.newInstance()
		}
	}

	override fun getCount(): Int {
		return 8
	}

	override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
		// The identity check fires onFragmentShow once per page change rather than on every call,
		// and the cast requires each page fragment to implement IFragmentCalls.
		if (currentFragment !== obj) {
			currentFragment = obj as Fragment
			(currentFragment as IFragmentCalls).onFragmentShow()
		}
		super.setPrimaryItem(container, position, obj)
	}


}
