/*
 * Shows the light groups as one row per group, built from the shared ServerViewModel's group
 * LiveData, and opens a group control popup when a row or the all-devices control is tapped.
 * onActivityCreated wires things in order: it gets the view model, registers the lamp-list
 * listener, creates the WindowGroup popup over the root layout and builds the views. It then
 * installs a GroupsManager listener that hands loaded groups to adapterGroups, and starts a load.
 * onDestroy detaches both listeners and onDestroyView hides the popup.
 */
package ble.tools.view.groups

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.lifecycle.Observer

import ble.tools.R
import ble.tools.data.groups.GroupNumbers
import ble.tools.models.Device
import ble.tools.utils.sText
import ble.tools.utils.vClick
import ble.tools.view.auxiliary.PpGroupControl
import ble.tools.view.base.BaseFragment
import ble.tools.view.base.IconLayout
import ble.tools.view.base.PopupFragmentWindow
import ble.tools.view.server.GroupsManager
import ble.tools.view.server.ServerViewModel

import java.util.ArrayList

class GroupsFragment : BaseFragment()  {

    private lateinit var server : ServerViewModel

    private lateinit var adapterGroups: AdapterGroups;



    private lateinit var windowGroup : PopupFragmentWindow
    val colorEvents: WindowGroup.IGroup =
            object : WindowGroup.IGroup {
                override fun updateWCRGB(pwm: Int, colorTemperature: Int, r: Int, g: Int, b: Int) {
                }
            }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_groups, container, false)
    }



    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        server = ActivityModel(ServerViewModel::class.java)

        // Removed again in onDestroy, so the view model stops calling this fragment.
        server.events.pushEvent(lampListEvents)

        windowGroup = WindowGroup(context!!, requireView().findViewById<LinearLayout>(R.id.root))

        (windowGroup as WindowGroup).setEvent(colorEvents)


        // initView must run first, because the listener set below writes to the lateinit
        // adapterGroups it creates.
        initView();

        server.groupsManager.events = object :GroupsManager.IGroupManager{
            override fun onGroupLoadCompleate() {
                Log.d(TAG, "onGroupLoadCompleate");
                adapterGroups.setArrayItems(server.groupsManager.groups);
            }
        };
        server.groupsManager.loading();
    }




    /**
     * Every callback is empty; the object exists so it can be added to and removed from
     * server.events.
     */
    var lampListEvents: ServerViewModel.ILampListEvents = object: ServerViewModel.ILampListEvents {
        override fun onDeviceChange(index: Int) {
        }

        override fun onDeviceAdd(index: Int) {
        }

        override fun onUpdateRssiPackCounter(rssi: Int, packCounter: Int) {
        }

        override fun onLoadAllDevices(elements: ArrayList<Device>) {
        }

        override fun onCommandRND(rnd: Int) {
        }

        override fun onValidPasswordStateChange() {

        }
    }


    override fun onDestroy() {
        server.events.remove(lampListEvents);
        // The view model outlives this fragment; its listener holds the fragment's adapter.
        server.groupsManager.events = null
        super.onDestroy()
    }




    private fun initView() {

        adapterGroups = AdapterGroups(context!!);
        var inflater = LayoutInflater.from(context!!);
        // Any "#{NAME}" in a group's name is replaced by this localized text.
        val tpl = requireContext().getString(R.string.group_noname);

        server.appSpace.gGroups.observe(viewLifecycleOwner, Observer { groups ->
            // Renames reach the lamp details' group names (SlideDeviceGroup) too.
            server.groupsManager.loading();



            // Each emission rebuilds the whole list, so old rows are cleared first rather than
            // duplicated.
            requireView().findViewById<IconLayout>(R.id.group_list).removeAllViews();

            var idx = 0;
            for (g in groups) {
                inflater.inflate(R.layout.recycler_group, null, false).apply {
                    sText(this, R.id.name, g.name.replace("#{NAME}", tpl));



                    // The n-th group takes the n-th entry of GroupNumbers.code, so that table
                    // needs at least as many entries as there are groups; gr stays fixed per row
                    // for the click handler.
                    var gr = GroupNumbers.code[idx++].toInt();

                    vClick(this, R.id.item) {
                        // All-device mode is set before the group is selected, then the popup
                        // opens for this group.
                        server.setAllDeviceMode()
                        server.selectGroup(gr);
                        PpGroupControl(false, g, server, this@GroupsFragment.context!!, requireView().findViewById<LinearLayout>(R.id.root)).show();
                    }


                }.also {
                    requireView().findViewById<IconLayout>(R.id.group_list).addView(it);
                }
            }
        })


       requireView().apply {
            vClick(this, R.id.activeAllControl) {
                server.setAllDeviceMode();
                // Unlike group rows, which pass false and their group, this passes true and no
                // group.
                PpGroupControl(true, null, server, this@GroupsFragment.context!!, requireView().findViewById<LinearLayout>(R.id.root)).show();
            }
        }
    }




    override fun onDestroyView() {
        // The popup sits on this view's root layout, so it is hidden before the view is torn down.
        windowGroup.hide()
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }


    companion object {
        fun newInstance(): GroupsFragment = GroupsFragment()
    }
}
