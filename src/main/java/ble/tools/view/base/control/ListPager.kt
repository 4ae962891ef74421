/*
 * Supplies a three-page ViewPager with the main, groups and settings fragments and tracks which
 * one is primary. Each time the pager makes a different page primary, that fragment is cast to
 * IFragmentCalls and told it is shown, so every fragment returned here must implement that
 * interface.
 */
package ble.tools.view.base.control

import android.content.Context
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import ble.tools.view.base.IFragmentCalls
import ble.tools.view.groups.GroupsFragment
import ble.tools.view.main.MainFragment
import ble.tools.view.settings.SettingsFragment

open class ListPager(fm: FragmentManager, var ctx: Context) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Positions 0 to 2 map to the three pages; any other position falls back to a new main
     * fragment.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> MainFragment.newInstance()
            1 -> GroupsFragment.newInstance()
            2 -> SettingsFragment.newInstance()
            else -> MainFragment.newInstance()
        }
    }

    // Returns total number of pages.
    override fun getCount(): Int {
        return 3
    }
    private var mCurrentFragment: Fragment? = null
    open val currentFragment: Fragment?
        get() = mCurrentFragment
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        if (currentFragment != obj) {
            mCurrentFragment = obj as Fragment
            mCurrentFragment?.let {
                (it as IFragmentCalls).onFragmentShow()
            }
        }
        super.setPrimaryItem(container, position, obj)
    }
}
