package com.calvania.pendo.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoteTest {

    @Test
    fun summaryIsGivenSummaryElseFirstNonEmptyLine() {
        assertEquals("given", Note.getSummary("given", "text"))
        assertEquals("Hello", Note.getSummary("", "\n\nHello\nWorld"))
        assertEquals("  ", Note.getSummary(null, "\n  \nx"))
        assertEquals("", Note.getSummary(null, null))
    }

    @Test
    fun unknownOrEmptyTypesReadAsNote() {
        val note = Note()
        assertEquals(Note.Type.note, note.noteType)
        note.type = "journal"
        assertEquals(Note.Type.journal, note.noteType)
        note.type = "diary"
        assertEquals(Note.Type.note, note.noteType)
    }
}
