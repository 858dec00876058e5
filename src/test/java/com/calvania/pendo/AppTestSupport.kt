package com.calvania.pendo

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import com.calvania.pendo.db.LaDB
import com.calvania.pendo.model.Note
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files
import java.util.Date

/**
 * Shared steps of the app's tests: the host set up as a device would be, and the main looper run.
 */
object AppTestSupport {
    /**
     * Robolectric leaves nativeLibraryDir null, which Fresco's SoLoader needs, and starts its clock
     * at its own epoch; a device sets the one and follows the wall clock with the other.
     */
    fun prepareHost() {
        SystemClock.setCurrentTimeMillis(Date().time)
        val info = RuntimeEnvironment.getApplication().applicationInfo
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = Files.createTempDirectory("native").toFile().absolutePath
        }
    }

    /** Saves a note with its date and update time set to date, as LaDB keeps notes written earlier. */
    fun saveNote(db: LaDB, title: String, text: String, date: Long, type: String = Note.Type.note.name, tags: String = ""): String {
        val id = db.addNewNote()
        db.upsertNote(id, date, title, date, "", "", "", text, 0.0, type, tags, "", "", 0)
        return id
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until the condition holds, for work that comes back from other threads. */
    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $timeoutMs ms")
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    fun texts(view: View): List<String> {
        val found = ArrayList<String>()
        if (view is android.widget.TextView && view.visibility == View.VISIBLE && view.text.isNotEmpty()) found.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) found.addAll(texts(view.getChildAt(i)))
        return found
    }

    fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }
}
