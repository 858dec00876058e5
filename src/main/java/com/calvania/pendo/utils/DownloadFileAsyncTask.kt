/*
 * Copies the first InputStream given to execute into a file on a background thread, then reports
 * the outcome to an optional callback on the main thread. doInBackground streams the data in
 * 1024-byte chunks and returns false on any I/O error, including a failed close of the output.
 * onPostExecute turns that boolean into success or failure on the callback. The task never closes
 * the input stream, so it stays with the caller.
 */
package com.calvania.pendo.utils

import android.os.AsyncTask
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class DownloadFileAsyncTask(outputImageFile: File, internal var callback: BaseUtil.Callback?) : AsyncTask<InputStream, Void, Boolean>() {
    internal var outputImageFile: File? = outputImageFile

    override fun doInBackground(vararg params: InputStream): Boolean? {
        if (outputImageFile == null) {
            Log.e(TAG, "No filePath")
            return false
        }

        // Only the first stream is read; calling execute with no stream makes this index throw.
        val inputStream = params[0]
        var outputStream: OutputStream? = null

        try {
            outputStream = FileOutputStream(outputImageFile!!)

            val buffer = ByteArray(1024)
            var len = inputStream.read(buffer)

            Log.d(TAG, "Attempting to write to...")
            // read returns -1 at end of stream, and len is the number of bytes filled, so a final
            // partial chunk is written exactly.
            while (len != -1) {
                outputStream.write(buffer, 0, len)
                Log.v(TAG, "Writing to buffer to output stream.")
                len = inputStream.read(buffer)
            }
            Log.d(TAG, "Flushing output stream.")
            outputStream.flush()
            Log.d(TAG, "Output flushed.")

        } catch (e: IOException) {
            Log.e(TAG, "IO Exception: " + e.message)
            e.printStackTrace()
            return false
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close()
                    Log.d(TAG, "Output stream closed sucessfully.")
                } else {
                    Log.d(TAG, "Output stream is null")
                }
            } catch (e: IOException) {
                Log.e(TAG, "Couldn't close output stream: " + e.message)
                e.printStackTrace()
                // Returning from finally replaces the result of the try block, so a failed close
                // turns a finished copy into false.
                return false
            }
        }
        return true
    }

    override fun onPostExecute(result: Boolean?) {
        super.onPostExecute(result)

        // doInBackground returns only true or false, so result is never null here.
        Log.d(TAG, "Download success: " + result!!)

        if (callback != null) {
            if (result) {
                callback!!.success()
            } else {
                callback!!.failure(Exception("Download file failed"))
            }
        }
    }

    companion object {
        internal val TAG = "DownloadFileAsyncTask"
    }
}
