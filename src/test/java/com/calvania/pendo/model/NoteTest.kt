/*
 * Tests Note's summary and type rules. It also checks that a Note whose thumbnail was loaded from
 * LaDB still survives Java serialization.
 */
package com.calvania.pendo.model

import android.graphics.Bitmap
import com.calvania.pendo.db.LaDB
import com.calvania.pendo.utils.ImageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

@RunWith(RobolectricTestRunner::class)
class NoteTest {

    @Test
    fun summaryIsGivenSummaryElseFirstNonEmptyLine() {
        assertEquals("given", Note.getSummary("given", "text"))
        assertEquals("Hello", Note.getSummary("", "\n\nHello\nWorld"))
        // The first non-empty line wins even when it holds only spaces. Null for both arguments
        // gives an empty string.
        assertEquals("  ", Note.getSummary(null, "\n  \nx"))
        assertEquals("", Note.getSummary(null, null))
    }

    @Test
    fun unknownOrEmptyTypesReadAsNote() {
        val note = Note()
        assertEquals(Note.Type.note, note.noteType)
        note.type = "journal"
        assertEquals(Note.Type.journal, note.noteType)
        // A type name that matches no Note.Type falls back to note.
        note.type = "diary"
        assertEquals(Note.Type.note, note.noteType)
    }

    @Test
    fun aNoteWithItsThumbnailLoadedStillSerializes() {
        val db = LaDB(RuntimeEnvironment.getApplication())
        val image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        val id = db.addNewNote()
        db.addNewMedia("", ImageUtil.bitmapToString(image), 0.0, 0.0, 40.0, 40.0, "image", id)
        val note = db.selectNoteWithId(id)!!
        // getThumb loads the bitmap stored by addNewMedia, so the note holds a thumbnail when it
        // is written out below.
        assertNotNull(note.getThumb(db))

        // The note is written with ObjectOutputStream and read back; the test expects no exception
        // and the media id list kept.
        val copy = ObjectInputStream(ByteArrayInputStream(ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(note) }.toByteArray())).readObject() as Note
        assertEquals(note.mediaIDs, copy.mediaIDs)
    }
}
