package ble.tools.utils

import android.media.Image
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Saves the first plane of an [Image] into the specified [File].
 */
class ImageSaver(
    /**
     * The image to save
     */
    private val image: Image,

    /**
     * The file we save the image into.
     */
    private val file: File
) : Runnable {

    override fun run() {
        // Only plane 0 is written, as raw bytes; other planes of multi-plane formats are left out.
        val byteBuffer = image.planes[0].buffer
        val bytes = ByteArray(byteBuffer.remaining())
        byteBuffer.get(bytes)
        var output: FileOutputStream? = null
        try {
            output = FileOutputStream(file).apply {
                write(bytes)
            }
        } catch (e: IOException) {
            Log.e(TAG, e.toString())
        } finally {
            // The image is closed even when writing fails, so its buffer is released.
            image.close()
            output?.let {
                try {
                    it.close()
                } catch (e: IOException) {
                    Log.e(TAG, e.toString())
                }

            }
        }
    }

    companion object {

        /**
         * Tag for the [Log].
         */
        private val TAG = "ImageSaver"
    }

}
