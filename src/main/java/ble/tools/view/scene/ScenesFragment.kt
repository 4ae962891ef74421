/*
 * Lists the user's scenes from ServerViewModel and opens a PpCreateScene popup, either to edit a
 * tapped scene or to create a new one. onActivityCreated obtains the view model, then posts
 * initView to the view's message queue so that setup runs later on the main thread. initView binds
 * the adapter, observes gScenes so that each emitted list replaces the adapter's items, and
 * registers both click handlers.
 */
package ble.tools.view.scene

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ble.tools.R
import ble.tools.data.redesign.Scene
import ble.tools.utils.vClick
import ble.tools.view.auxiliary.PpCreateScene
import ble.tools.view.base.BaseFragment
import ble.tools.view.server.ServerViewModel

class ScenesFragment : BaseFragment()  {

    companion object{
        fun newInstance(): ScenesFragment { return ScenesFragment() }
    }

    private lateinit var server: ServerViewModel
    private var adapterScenes: ScenesAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_scenes, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        server = ActivityModel(ServerViewModel::class.java)
        // The post runs only if a view exists, and it delays initView until after
        // onActivityCreated returns, which is why requireView inside initView can be called.
        view?.post {
            initView()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun initView(){
        adapterScenes = ScenesAdapter(context as Context)

        val accountRecycler = requireView().findViewById<RecyclerView>(R.id.accountRecycler)
        accountRecycler.layoutManager = LinearLayoutManager(context)
        accountRecycler.adapter = adapterScenes


        val scenesObserver = Observer<List<Scene>> {
            adapterScenes?.setArrayItems(it)
        }

        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed. A
        // new view registers it again through initView.
        server.appSpace.gScenes.observe(viewLifecycleOwner, scenesObserver)


        adapterScenes?.setOnClickListener(object : ScenesAdapter.clickEvent{
            override fun onClickItem(index: Int) {
                val scene = adapterScenes!!.items[index]

                // Edit mode passes true and the tapped scene, while the create button below passes
                // false and null. Both result callbacks ignore success.
                PpCreateScene(true, scene, server, context as Context, view as ViewGroup, object : PpCreateScene.IPpCreateScene{
                    override fun result(success: Boolean) {

                    }
                }).show()
            }
        })



        view?.let {
            it.vClick(R.id.createAccount) {
                PpCreateScene(false, null, server, context as Context, view as ViewGroup, object : PpCreateScene.IPpCreateScene{
                    override fun result(success: Boolean) {

                    }
                }).show()
            }
        }
    }

    fun hideBlock() : Boolean {
        return true
    }

    /**
     * hideBlock always returns true, so every back press is reported as handled here.
     */
    override fun onBackPress(): Boolean {
        return hideBlock()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }
}
