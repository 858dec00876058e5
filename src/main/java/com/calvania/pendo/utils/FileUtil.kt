package com.calvania.pendo.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

object FileUtil {

    fun genUri(path: String?): Uri? {
        return if (path == null || path.isEmpty()) null else Uri.fromFile(File(path))
    }

    /**
     * The file path behind a picked image: a file Uri's path, or the MediaStore DATA column.
     */
    fun getPath(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        val column = MediaStore.Images.Media.DATA
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(column)
                if (index >= 0) return cursor.getString(index)
            }
        }
        return null
    }
}
