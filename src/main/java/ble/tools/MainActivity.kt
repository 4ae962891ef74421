/*
 * Hosts the app's single screen: a paged view with a top menu fragment, a bottom MenuSelector, a
 * slide-out LeftMenu and an error popup drawn over the rWindow frame. onCreate gets the
 * ServerViewModel, applies the saved language and restores the page index. It also sends init
 * errors to the popup and registers receivers for location-provider and Bluetooth changes, which
 * hide the popup and rerun the view model's pre-start check. Each onStart posts initMainServer,
 * which checks fine-location permission and then either opens the account dialog or starts the
 * lamp server; onStop stops that server.
 */
package ble.tools

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import ble.tools.data.Req
import ble.tools.data.enums.BluetoothError
import ble.tools.server.BLEServer
import ble.tools.utils.ViewModelFactory
import ble.tools.view.MainPagerAdapter
import ble.tools.view.auxiliary.PpCreateAccount
import ble.tools.view.base.IFragmentCalls
import ble.tools.view.base.PopupFragmentDialog
import ble.tools.view.base.control.MenuSelector
import ble.tools.view.base.control.SwipeDisabledViewPager
import ble.tools.view.main.FragmentTopMenu
import ble.tools.view.main.LeftMenu
import ble.tools.view.main.WindowError
import ble.tools.view.server.ServerViewModel
import ble.tools.view.settings.WindowSetPassword
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Shared view model from ViewModelFactory, set in onCreate before any receiver or callback can
     * use it.
     */
    lateinit var serverViewModel: ServerViewModel

    lateinit var viewPager: SwipeDisabledViewPager
    lateinit var mainPagerAdapter: MainPagerAdapter

    /**
     * Page opened by initPager: 0 on a fresh start, or the value saved under
     * "viewPager_currentItem" after recreation.
     */
    var viewPagerPosition = 0


    private var windowSetPassword: WindowSetPassword? = null


    /**
     * Fires when a location provider is toggled. It hides any popup and reruns checkBeforeStart,
     * so the popup reflects the new state. Registered in onCreate after popupWindow is assigned,
     * and unregistered in onDestroy.
     */
    private val gpsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                popupWindow.hideFragment()
                serverViewModel.checkBeforeStart()
            }
        }
    }


    /**
     * Only the settled STATE_OFF and STATE_ON reset the popup and rerun the check; the turning
     * states just log. A missing extra yields ERROR, which matches no branch, so only the final
     * log runs.
     */
    private val bluetoothEvents: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        println("BluetoothAdapter.STATE_OFF")

                        popupWindow.hideFragment()
                        serverViewModel.checkBeforeStart()
                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> println("BluetoothAdapter.STATE_TURNING_OFF")
                    BluetoothAdapter.STATE_ON -> {
                        println("BluetoothAdapter.STATE_ON")

                        popupWindow.hideFragment()
                        serverViewModel.checkBeforeStart()
                    }
                    BluetoothAdapter.STATE_TURNING_ON -> println("BluetoothAdapter.STATE_TURNING_ON")
                }

                println("bluetoothEvents::::::::::::::::::ACTION")
            }
        }
    }


    /**
     * Weighs the 0..255 channels by 0.299/0.587/0.114 and calls the color light when darkness (1 -
     * weighted sum / 255) is below 0.5. Example: #F2F5F6 gives 72.358 + 143.815 + 28.044 =
     * 244.217, and 1 - 244.217/255 ≈ 0.042, so it is light.
     */
    private fun isColorLight(color: Int): Boolean {
        return (1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255) < 0.5
    }


    /**
     * Status and navigation bar use the same color. Flags and colors are applied only on API 26
     * and above, where the light navigation bar flag exists. On 21 to 25 the colors are only
     * parsed and logged.
     */
    private fun setupNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                val colorNavigation = Color.parseColor("#F2F5F6")
                val colorStatus = Color.parseColor("#F2F5F6")

                val isLightNavColor = isColorLight(colorNavigation)
                val isLightStatusColor = isColorLight(colorStatus)

                println("NavigationBarColor:::$colorNavigation")

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Starts from the current flags so other UI bits survive. Each light bit is
                    // then set or cleared, giving dark icons on a light bar and light icons on a
                    // dark one.
                    var flags = window.decorView.systemUiVisibility

                    if (isLightNavColor) {
                        flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    } else {
                        flags = flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                    }
                    if (isLightStatusColor) {
                        flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    } else {
                        flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                    }

                    window.decorView.systemUiVisibility = flags

                    window.navigationBarColor = colorNavigation
                    window.statusBarColor = colorStatus
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Makes the code both the process default and the resources locale. Only resources loaded
     * afterwards pick it up, which is why onCreate calls this before setContentView.
     */
    fun setLocale(activity: MainActivity, languageCode: String?) {
        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        val resources: Resources = activity.getResources()
        val config: Configuration = resources.getConfiguration()
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.getDisplayMetrics())
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupNavigationBar()

        // Must come before the locale step, because the language is read from this view model's
        // settings. An empty value keeps the system language.
        serverViewModel = ViewModelProvider(this, ViewModelFactory.getInstance()).get(ServerViewModel::class.java)


        val lang = serverViewModel.settings.currentLang
        if (lang.isNotEmpty()) {
            setLocale(this, lang)
        }


        // Read before initPager, which opens this page.
        if (savedInstanceState != null) {
            viewPagerPosition = savedInstanceState.getInt("viewPager_currentItem")
        }

        setContentView(R.layout.activity_main)


        // Drops the window background, so only the layout draws behind the content.
        window.setBackgroundDrawable(null)


        // On an init error the scanner is stopped, the code is put into the popup, and showing it
        // is posted to rWindow so it runs from the message queue after pending layout work.
        serverViewModel.setErrorEvents(object : BLEServer.IBLEServer {
            override fun onBLEInitSuccess() {}

            override fun onInitError(code: BluetoothError) {

                serverViewModel.stopScanner()


                (popupWindow as WindowError).setErrorCode(code)


                findViewById<FrameLayout>(R.id.rWindow).post { popupWindow.showFragment() }
            }
        })


        initPager()


        // Added only on a fresh start; after recreation the fragment manager restores it, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.fragment_top_menu, FragmentTopMenu.newInstance(), "FRAGMENTS")
            fragmentTransaction.commit()
        }


        // Created after setContentView and before the receivers are registered, since both
        // receivers call hideFragment on it.
        popupWindow = WindowError(this)


        registerReceiver(gpsReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        registerReceiver(bluetoothEvents, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))


        setupMenu()
    }

    /**
     * Relaunches with the same intent, so onCreate runs again and rereads settings such as the
     * language.
     */
    fun restart() {
        val intent = intent
        finish()
        startActivity(intent)
    }


    /**
     * Pages 0 to 2 have their own selector index. Higher pages pass 10, the same value setupMenu
     * uses for pages 3 to 7.
     */
    fun openPage(pos: Int) {
        viewPager.setCurrentItem(pos)
        if (pos > 2) {
            findViewById<MenuSelector>(R.id.menuSelector).setSelectIndex(10)
        } else {
            findViewById<MenuSelector>(R.id.menuSelector).setSelectIndex(pos)
        }
    }


    fun showMenu() {
        findViewById<LeftMenu>(R.id.leftMenu).show()
    }


    /**
     * Wires eight left-menu entries to pages 0 to 7. Each one switches page, closes the menu and
     * syncs the bottom selector.
     */
    fun setupMenu() {
        findViewById<TextView>(R.id.menu_item_main).setOnClickListener {
            viewPager.setCurrentItem(0)
            findViewById<LeftMenu>(R.id.leftMenu).hide()
            findViewById<MenuSelector>(R.id.menuSelector).setSelectIndex(0)
        }

        findViewById<TextView>(R.id.menu_item_lamps).setOnClickListener {
            viewPager.setCurrentItem(1)
            findViewById<LeftMenu>(R.id.leftMenu).hide()
            findViewById<MenuSelector>(R.id.menuSelector).setSelectIndex(1)
        }

        findViewById<TextView>(R.id.menu_item_groups).setOnClickListener {
            viewPager.setCurrentItem(2)
            findViewById<LeftMenu>(R.id.leftMenu).hide()
            findViewById<MenuSelector>(R.id.menuSelector).setSelectIndex(2)
        }

        findViewById<TextView>(R.id.menu_item_accounts).setOnClickListener {
            viewPager.setCurrentItem(3)
            findViewById<LeftMenu>(R.id.leftMenu).hide()
            findViewById<MenuSelector>(R.id.menuSelector).setSelectIndex(10)
        }

        findViewById<TextView>(R.id.menu_item_scenes).setOnClickListener {
            viewPager.setCurrentItem(4)
            findViewById<LeftMenu>(R.id.leftMenu).hide()
            findViewById<MenuSelector>(R.id.menuSelector).setSelectIndex(10)
        }

        findViewById<TextView>(R.id.menu_item_settings).setOnClickListener {
            viewPager.setCurrentItem(5)
            findViewById<LeftMenu>(R.id.leftMenu).hide()
            findViewById<MenuSelector>(R.id.menuSelector).setSelectIndex(10)
        }

        findViewById<TextView>(R.id.menu_item_help).setOnClickListener {
            viewPager.setCurrentItem(6)
            findViewById<LeftMenu>(R.id.leftMenu).hide()
            findViewById<MenuSelector>(R.id.menuSelector).setSelectIndex(10)
        }
        findViewById<TextView>(R.id.menu_item_about).setOnClickListener {
            viewPager.setCurrentItem(7)
            findViewById<LeftMenu>(R.id.leftMenu).hide()
            findViewById<MenuSelector>(R.id.menuSelector).setSelectIndex(10)
        }
    }


    /**
     * Without fine-location permission it shows the LOCATION_ACCESS error instead. With it, the
     * account query's result must be a Boolean. True opens the account dialog; false starts the
     * server only if checkBeforeStart passes, and otherwise leaves that check to report the
     * problem.
     */
    fun initMainServer() {
        if (checkPermission()) {
            serverViewModel.isAccessGranted = true
            serverViewModel.appSpace.isNeedCreateAccount(object: Req {
                override fun res(res: Any?) {
                    // Stopped on both paths: with no account (the last one removed) nothing is signed.
                    serverViewModel.stopLampServer()
                    if (res as Boolean) {
                        createAccount()
                    } else {
                        if (serverViewModel.checkBeforeStart()) {
                            serverViewModel.serverInit()
                            serverViewModel.startLampServer()
                        }
                    }
                }
            })
        } else {
            (popupWindow as WindowError).setErrorCode(BluetoothError.LOCATION_ACCESS)

            findViewById<FrameLayout>(R.id.rWindow).post { popupWindow.showFragment() }
        }
    }


    /**
     * offscreenPageLimit 3 keeps up to three pages on each side alive. Tapping the selector
     * switches pages, and the selector starts on the restored position.
     */
    fun initPager() {
        viewPager = findViewById(R.id.viewpagerXS)
        mainPagerAdapter = MainPagerAdapter(supportFragmentManager, this)
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = mainPagerAdapter
        viewPager.setCurrentItem(viewPagerPosition)
        findViewById<MenuSelector>(R.id.menuSelector).setSelectIndex(viewPagerPosition)
        findViewById<MenuSelector>(R.id.menuSelector).setOnSelectEvent(object : MenuSelector.Callbacks {
            override fun onItemSelected(pos: Int) {
                viewPager.setCurrentItem(pos)
            }
        })
    }


    /**
     * A failed result reopens the dialog, so the user stays in it until an account exists. Success
     * reruns initMainServer, which asks the account question again before starting the server.
     */
    fun createAccount() {
        PpCreateAccount(
            serverViewModel,
            applicationContext,
            findViewById(R.id.rWindow),
            object : PpCreateAccount.IPpCreateAccount {
                override fun result(success: Boolean) {
                    if (!success) {
                        createAccount()
                    } else {
                        initMainServer()
                    }
                }
            }
        ).show()
    }


    /**
     * Runs on every return to the foreground, pairing with onStop. Posting to rWindow defers it
     * until the layout's pending work has run, since it may show the popup or account dialog
     * there.
     */
    override fun onStart() {
        super.onStart()
        println("ON_START")

        findViewById<FrameLayout>(R.id.rWindow).post {
            initMainServer()
        }
    }


    /**
     * Stops the lamp server before the base class, so it is not left running while the screen is
     * hidden.
     */
    override fun onStop() {
        serverViewModel.stopLampServer()

        super.onStop()
        println("ON_STOP")
    }


    /**
     * Only fine location is checked; no other permission gates the server start.
     */
    fun checkPermission(): Boolean {
        val firstPermissionResult = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
        return firstPermissionResult == PackageManager.PERMISSION_GRANTED
    }


    /**
     * For request code 1, a grant hides the error popup and reruns initMainServer. An empty or
     * denied result leaves the popup showing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    popupWindow.hideFragment()
                    serverViewModel.isAccessGranted = true
                    initMainServer()
                }
                return
            }
        }
    }


    /**
     * Stored before super so the value is part of the bundle that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("viewPager_currentItem", viewPager.currentItem)
        super.onSaveInstanceState(outState)
    }


    override fun onResume() {
        super.onResume()
    }


    /**
     * The current page decides: true lets the activity handle back as usual, false consumes it. A
     * page that doesn't implement IFragmentCalls would make the cast throw.
     */
    override fun onBackPressed() {
        if ((mainPagerAdapter.currentFragment as IFragmentCalls).onBackPress()) {
            super.onBackPressed()
        }
    }


    /**
     * Unregisters exactly the two receivers registered in onCreate.
     */
    override fun onDestroy() {
        popupWindow.hideFragment()
        unregisterReceiver(gpsReceiver)
        unregisterReceiver(bluetoothEvents)

        super.onDestroy()

    }


    /**
     * Set in onCreate to a WindowError; the error paths cast it back to reach setErrorCode.
     */
    private lateinit var popupWindow: PopupFragmentDialog
}
