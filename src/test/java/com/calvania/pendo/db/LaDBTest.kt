/*
 * Tests LaDB note listing, including order and soft deletion. It also checks that a note's
 * comma-separated media id list, its date and its media rows follow media being added and deleted.
 */
package com.calvania.pendo.db

import com.calvania.pendo.AppTestSupport
import com.calvania.pendo.model.Note
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaDBTest {
    private val db = LaDB(RuntimeEnvironment.getApplication())

    /**
     * Saves a note with empty title and text at the given date and type.
     */
    private fun note(date: Long, type: String = Note.Type.note.name) = AppTestSupport.saveNote(db, "", "", date, type)

    @Test
    fun selectNotesIsNewestFirstAndLeavesSoftDeletedOutUntilRewritten() {
        val old = note(1000)
        val new = note(3000)
        val mid = note(2000)
        db.softDeleteNote(mid)
        // Listing is newest date first, and the soft-deleted note is skipped.
        assertEquals(listOf(new, old), db.selectNotes().map { it.id })

        // Updating the soft-deleted note through updateNote with false brings it back into the
        // listing.
        db.updateNote(db.selectNoteWithId(mid)!!, false)
        assertEquals(listOf(new, mid, old), db.selectNotes().map { it.id })
    }

    @Test
    fun mediaIdsFollowAddedAndDeletedMedia() {
        val plain = note(1000)
        val journal = note(1000, Note.Type.journal.name)
        val a = db.addNewMedia("/a.jpg", "thumb-a", 1.0, 2.0, 3.0, 4.0, "image", plain)
        val b = db.addNewMedia("/b.jpg", "", 1.0, 2.0, 3.0, 4.0, "image", plain)
        db.addNewMedia("/c.jpg", "", 1.0, 2.0, 3.0, 4.0, "image", journal)

        assertEquals("$a,$b", db.selectNoteWithId(plain)!!.mediaIDs)
        // Adding media moves a plain note's date past 1000, while the journal keeps its date of
        // 1000.
        assertTrue(db.selectNoteWithId(plain)!!.date > 1000)
        assertEquals(1000L, db.selectNoteWithId(journal)!!.date)
        assertEquals("thumb-a", db.selectMediaWithId(a)!!.thumb)

        db.deleteMedia(a)
        assertEquals(b, db.selectNoteWithId(plain)!!.mediaIDs)
        // Deleting a note deletes its media too, so only the journal's media is left.
        db.deleteNote(plain)
        assertNull(db.selectMediaWithId(b))
        assertEquals(1, db.selectMedias().size)
    }
}
