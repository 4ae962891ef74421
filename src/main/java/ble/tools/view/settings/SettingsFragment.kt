/*
 * Settings screen that edits the lamp password and shares group and password data as a QR code.
 * When the screen is shown or the password is saved, updateQRData sizes the image view, builds the
 * payload with createQRData and renders it with textToImage on a worker thread. The bitmap then
 * comes back to the view through the ui Handler. The restore button opens the scanner activity;
 * onActivityResult parses the scanned text, creates the groups, stores the password and refreshes
 * the field. server is set in onActivityCreated, and every later method relies on it.
 */
package ble.tools.view.settings

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import ble.tools.ActivityScanCode
import ble.tools.R
import ble.tools.data.groups.DGroup
import ble.tools.data.lamps.DLamp
import ble.tools.view.base.BaseFragment
import ble.tools.view.server.ServerViewModel

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix

class SettingsFragment : BaseFragment() {



    /**
     * Bound to the looper of the thread that constructs the fragment. Runnables posted through it
     * run there, not on the worker thread.
     */
    val ui: Handler = Handler()

    companion object {
        fun newInstance() =
            SettingsFragment()
    }

    private lateinit var server: ServerViewModel
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        server = ActivityModel(ServerViewModel::class.java)
        initView()
    }

    override fun onFragmentShow() {
        System.out.println("onFragmentShow")
        updateQRData()
        val editText = requireView().findViewById<EditText>(R.id.password)
        editText.setText(server.settings.lampPassword, TextView.BufferType.EDITABLE)

    }

    fun updateQRData() {

        val imageView = requireView().findViewById<ImageView>(R.id.qrImage)
        // post waits until after layout, so getWidth returns the measured width rather than 0.
        imageView.post(Runnable {
            System.out.println("qrImage post")
            val qrImage = requireView().findViewById<ImageView>(R.id.qrImage)
            // Setting the height equal to the width makes the view square, which matches the
            // wh-by-wh bitmap.
            qrImage.setLayoutParams(FrameLayout.LayoutParams(requireView().findViewById<ImageView>(R.id.qrImage).getWidth(),requireView().findViewById<ImageView>(R.id.qrImage).getWidth()))
            // The width is captured here so the worker thread never has to read the view.
            var wh = requireView().findViewById<ImageView>(R.id.qrImage).getWidth()

            // Encoding runs off the UI thread; only the finished bitmap is handed back through ui.
            val thr1: Thread = object : Thread() {
                override fun run() {

                    // x is null when the encoder rejects the arguments or cannot fit the data,
                    // which clears the image.
                    val x: Bitmap? = try { textToImage(createQRData(), wh, wh) } catch (e: WriterException) { null }

                    val r: Runnable = object : Runnable{
                        override fun run()
                        {
                            // view is null if the fragment's view was destroyed before this runs,
                            // and the bitmap is then dropped.
                            view?.findViewById<ImageView>(R.id.qrImage)?.setImageBitmap(x)
                        }
                    }
                    ui.post(r)

                }
            }
            thr1.priority = Thread.MAX_PRIORITY
            thr1.start()
        })
    }

    /**
     * Adds each stored group as its mask string and name, then the saved password, and returns
     * whatever QRBData.compile produces. The !! throws if lampPassword is null.
     */
    fun createQRData() : String? {
        val qr = QRBData()

        for (lamp in server.deviceManager.lamps) {
        }
        //load group data
        for (gr in server.groupsManager.dbgroups) {
            qr.writeGroup(gr.mask.toString(),gr.name)
        }
        //load password for sync
        qr.writePass(server.settings.lampPassword!!)

        return qr.compile()
    }




    private fun initView() {

        requireView().findViewById<EditText>(R.id.password).setText(server.settings.lampPassword, TextView.BufferType.EDITABLE)

        // The password is written to Settings before updatePassword and updateQRData, so both read
        // the new value.
        requireView().findViewById<TextView>(R.id.save_pass).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    server.settings.lampPassword = requireView().findViewById<EditText>(R.id.password).text.toString()
                    server.updatePassword()
                    updateQRData()
                    hideSoftKeyboard(requireView().findViewById<EditText>(R.id.password))
                }
            }
        )

        requireView().findViewById<TextView>(R.id.restore).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    var i = Intent(context, ActivityScanCode::class.java)
                    // 13 is the request code that onActivityResult matches on.
                    startActivityForResult(i, 13)
                }
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is not checked. A null intent or a missing "text" extra returns early, which
        // also skips super.onActivityResult.
        if (requestCode === 13) {
            if (data == null)
            {
                return
            }
            val dataText = data.getStringExtra("text") ?: return
            val qrbData = QRBData()
            // The scanned text passes through encode before parse fills the lamps, groups and pass
            // fields.
            qrbData.parse(qrbData.encode(dataText))
            val llist: MutableList<DLamp> = mutableListOf()
            for (l in qrbData.lamps) {
                llist.add(DLamp(l.MAC,l.name,0,l.id,true))
            }
            val list = ArrayList<DGroup>()
            for (g in qrbData.groups) {
                // toInt throws NumberFormatException if a scanned group id is not numeric.
                list.add(DGroup(g.id.toInt(),g.name,""))
            }
            // Groups are created first; the password is then stored and pushed with
            // updatePassword, and the field is refreshed.
            server.groupsManager.createManyGroups(list)
            server.settings.lampPassword = qrbData.pass
            server.updatePassword()
            requireView().findViewById<EditText>(R.id.password).setText(server.settings.lampPassword, TextView.BufferType.EDITABLE)
            System.out.println("RESULT_ACTIVITY")
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Throws(WriterException::class, NullPointerException::class)
    internal fun textToImage(text: String?, width: Int, height: Int): Bitmap? {
        val bitMatrix: BitMatrix
        try {
            bitMatrix = MultiFormatWriter().encode(
                text,
                BarcodeFormat.QR_CODE,
                width, height, hashMapOf<EncodeHintType, Any>().also {
                    it[EncodeHintType.MARGIN] = 0
                    it[EncodeHintType.CHARACTER_SET] = "UTF-8"
                }
            )
        } catch (e: IllegalArgumentException) {
            return null
        }

        val bitMatrixWidth = bitMatrix.getWidth()
        val bitMatrixHeight = bitMatrix.getHeight()
        val pixels = IntArray(bitMatrixWidth * bitMatrixHeight)
        for (y in 0 until bitMatrixHeight) {
            // Pixels are stored row by row. For example, with a width of 300, module (5, 2) lands
            // at index 2*300+5 = 605.
            val offset = y * bitMatrixWidth
            for (x in 0 until bitMatrixWidth) {
                pixels[offset + x] = if (bitMatrix.get(x, y))
                    // Set modules become opaque black; the others become -0x1, which is
                    // 0xFFFFFFFF, opaque white.
                    0xFF000000.toInt()
                else
                    -0x1
            }
        }
        val bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888)
        // The stride equals the bitmap width because the rows in pixels are packed with no
        // padding.
        bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight)
        return bitmap
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }
}
