/*
 * Holds small shared helpers: millisecond timestamps with conversion to and from seconds, enum
 * lookup by name, random 16-character ids, a storage permission check, and callback interfaces for
 * asynchronous results.
 */
package com.calvania.pendo.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import java.util.Calendar
import java.util.Random

object BaseUtil {

    fun curUpdate(): Long {
        val calendar = Calendar.getInstance()
        return calendar.timeInMillis
    }

    fun curUpdate(cal: Calendar): Long {
        return cal.timeInMillis
    }

    fun convertUpdateToSecs(update: Long): Long {
        // Integer division drops the sub-second part, so 1999 ms becomes 1 and converts back to
        // 1000.
        return update / 1000
    }

    fun convertUpdateFromSecs(update: Long): Long {
        return update * 1000
    }

    /**
     * Unlike Enum.valueOf, a name with no match gives null instead of throwing; the match is
     * case-sensitive.
     */
    fun <T : Enum<T>> valueOf(values: Array<T>, name: String): T? {
        values.forEach {
            if (it.name == name)
                return it
        }
        return null
    }

    fun genUid(): String {
        val uidSb = StringBuilder()
        var chCount = 0
        val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"
        val random = Random()
        // The post-increment lets the loop run for counts 0 through 15, giving 16 characters;
        // nextFloat stays below 1, so the index stays below 62.
        while (chCount++ < 16) {
            uidSb.append(chars[(random.nextFloat() * chars.length).toInt()])
        }
        return uidSb.toString()
    }

    fun checkFilePermission(context: Context, activity: Activity, requestCode: Int): Boolean {
        // Only write permission is checked; when it is missing, both read and write are requested
        // and false is returned, and the answer reaches the activity's permission callback with
        // requestCode.
        val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    requestCode)
            false
        } else {
            true
        }
    }

    interface Callback {
        fun success()
        fun failure(e:Exception)
    }

    /**
     * The in variance lets a TypedCallback<Any> be passed where a TypedCallback<String> is
     * expected.
     */
    interface TypedCallback<in T> {
        fun success(result: T)
        fun failure(e:Exception)
    }
}
