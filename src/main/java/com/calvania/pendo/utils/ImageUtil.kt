package com.calvania.pendo.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Environment
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageUtil {

    private val JPEG_QUALITY = 90

    /**
     * Keeps the ratio, with the longer side at maxSide.
     */
    fun getScaledBitmap(bitmap: Bitmap, maxSide: Double): Bitmap {
        val ratio = maxSide / Math.max(bitmap.width, bitmap.height)
        val width = Math.max(1, Math.round(bitmap.width * ratio).toInt())
        val height = Math.max(1, Math.round(bitmap.height * ratio).toInt())
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    fun getScaledBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap? {
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    fun bitmapToString(bitmap: Bitmap?): String {
        if (bitmap == null) return ""
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    fun stringToBitmap(string: String?): Bitmap? {
        if (string == null || string.isEmpty()) return null
        val bytes = Base64.decode(string, Base64.NO_WRAP)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * The thumb string as the BLOB the db stores.
     */
    fun stringToBytes(string: String?): ByteArray {
        return (string ?: "").toByteArray(Charsets.UTF_8)
    }

    fun bytesToString(bytes: ByteArray?): String {
        return if (bytes == null) "" else String(bytes, Charsets.UTF_8)
    }

    /**
     * Rotates or flips the bitmap as the file's EXIF orientation says, so it shows upright.
     */
    @Throws(IOException::class)
    fun modifyOrientation(bitmap: Bitmap, path: String): Bitmap {
        val orientation = ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.preScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.preScale(1f, -1f)
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    fun imageFileName(uid: String): String {
        return "$uid.jpg"
    }

    /**
     * The file for an image id in the app's own pictures folder.
     */
    fun genImageFile(context: Context, mediaId: String): File? {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return null
        if (!dir.exists() && !dir.mkdirs()) return null
        return File(dir, imageFileName(mediaId))
    }

    /**
     * Writes the bitmap as JPEG and returns its absolute path, or null if writing failed.
     */
    fun storeImage(bitmap: Bitmap, context: Context, uid: String): String? {
        val file = genImageFile(context, uid) ?: return null
        try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        } catch (e: IOException) {
            return null
        }
        return file.absolutePath
    }
}
