/*
 * Shows a live back-camera preview and passes each frame's luminance to a ZXing QR reader until
 * one frame decodes, then returns that text as the result and finishes. onCreate asks for camera
 * permission. onResume opens the camera once both the permission and the TextureView surface
 * exist, and onPause closes it so the next onResume opens it again. The camera, the ImageReader
 * listener and the capture session all call back on one background HandlerThread, so decoding runs
 * off the main thread and only delivering the result moves to the UI thread. A missing camera, a
 * camera or session error, or a denied permission finishes the activity without setting a result.
 */
package ble.tools

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.TextureView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import ble.tools.utils.REQUEST_CAMERA_PERMISSION
import ble.tools.view.base.AutoFitTextureView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Shows the back camera and decodes its frames until a QR code is read; the code's text goes back
 * to the caller in the extra "text".
 */
class ActivityScanCode : AppCompatActivity() {

    private lateinit var texture: AutoFitTextureView
    private lateinit var reader: ImageReader
    /**
     * Started while the activity is built so that its looper exists for the Handler below.
     * onDestroy quits it after the reader is closed.
     */
    private val thread = HandlerThread("ActivityScanCode").apply { start() }
    private val handler = Handler(thread.looper)
    private val qr = QRCodeReader()
    /**
     * Non-null while a device is open. openCamera checks it so the camera is not opened twice, and
     * onPause clears it.
     */
    private var camera: CameraDevice? = null
    /**
     * Set on the first decoded code so that frames still queued on the handler thread cannot
     * report a second result.
     */
    private var found = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_code)
        texture = findViewById(R.id.texture)
        // 4:3 frames, shown in portrait by AutoFitTextureView's 3:4 size.
        reader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2)
        // Frames arrive on the background handler, so decoding never blocks the UI. With at most 2
        // images, acquireLatestImage in decode drops the stale ones.
        reader.setOnImageAvailableListener({ decode() }, handler)
        // Without the permission, onResume returns early, so nothing opens until the user answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // When granted, onResume that follows opens the camera.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) finish()
    }

    override fun onResume() {
        super.onResume()
        // Returns without opening while the permission is missing. This also covers an onResume
        // that arrives while the request is still pending.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        // Opening needs the preview surface; when it is not ready, the listener opens the camera
        // as soon as it is. Size changes are ignored, and returning true from
        // onSurfaceTextureDestroyed lets the view release its SurfaceTexture.
        if (texture.isAvailable) openCamera()
        else texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = openCamera()
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
        }
    }

    override fun onPause() {
        // Closing the device also ends its capture session. Clearing camera lets the next onResume
        // open it again.
        camera?.close()
        camera = null
        super.onPause()
    }

    override fun onDestroy() {
        // The reader is closed before its listener's thread stops. quitSafely still runs callbacks
        // that are already due.
        reader.close()
        thread.quitSafely()
        super.onDestroy()
    }

    private fun openCamera() {
        // Guards against a second open when the surface listener and onResume both reach this
        // method.
        if (camera != null) return
        val manager = getSystemService(CAMERA_SERVICE) as CameraManager
        // Prefers the first back-facing camera, falls back to any camera, and finishes when the
        // device has none.
        val id = manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: manager.cameraIdList.firstOrNull() ?: return finish()
        // Reached only after onResume's permission check. onDisconnected only closes the device,
        // while onError also finishes.
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                camera = device
                startPreview(device)
            }
            override fun onDisconnected(device: CameraDevice) = device.close()
            override fun onError(device: CameraDevice, error: Int) {
                device.close()
                finish()
            }
        }, handler)
    }

    private fun startPreview(device: CameraDevice) {
        // Sizes the preview buffer to the reader's 640x480 so both outputs get frames of the same
        // size.
        texture.surfaceTexture?.setDefaultBufferSize(640, 480)
        val preview = Surface(texture.surfaceTexture)
        // Both surfaces must be in the session and also in the request, so that frames reach both
        // the screen and the decoder.
        device.createCaptureSession(listOf(preview, reader.surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                request.addTarget(preview)
                request.addTarget(reader.surface)
                // Continuous autofocus keeps a code held close sharp without a separate focus
                // trigger.
                request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                // Repeats until the device is closed in onPause; no per-frame capture callback is
                // needed.
                session.setRepeatingRequest(request.build(), null, handler)
            }
            // A session that cannot be configured ends the scan.
            override fun onConfigureFailed(session: CameraCaptureSession) = finish()
        }, handler)
    }

    /**
     * Reads the frame's luminance (Y) plane; a frame without a readable code waits for the next.
     */
    private fun decode() {
        // Null when no new frame is waiting, in which case there is nothing to do.
        val image = reader.acquireLatestImage() ?: return
        val plane = image.planes[0]
        // Copies the Y plane out so that the image can be closed before decoding.
        val data = ByteArray(plane.buffer.remaining())
        plane.buffer.get(data)
        // Using rowStride as the data width lets ZXing skip each row's padding. For example, with
        // width 640 and stride 704, row n starts at byte n*704 and only its first 640 bytes are
        // read.
        val source = PlanarYUVLuminanceSource(data, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
        // Closed before decoding, so the reader's two buffers are free for the camera while the
        // frame is decoded.
        image.close()
        // Frames that arrive after a hit are still acquired and closed, so the camera does not
        // stall, but they are not decoded.
        if (found) return
        val result = try {
            // ReaderException covers a code that is not found, a bad checksum and a format
            // failure; in each case the scan just waits for the next frame.
            qr.decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            null
        } finally {
            // Clears the reader's state between frames, whether the decode succeeded or failed.
            qr.reset()
        }
        if (result == null) return
        found = true
        // setResult and finish must run on the main thread; found stops this from being posted
        // twice.
        runOnUiThread {
            setResult(RESULT_OK, Intent().putExtra("text", result.text))
            finish()
        }
    }
}
