package com.calvania.pendo.utils

import com.calvania.pendo.db.LaDB
import com.calvania.pendo.model.Note
import com.calvania.pendo.syncer.Record
import com.calvania.pendo.syncer.Syncer

/**
 * Writes notes to the local db and tells the sync about each write.
 */
object NoteSaveUtil {

    fun addNewToDB(db: LaDB): String {
        return db.addNewNote()
    }

    fun updateDb(db: LaDB, title: String, text: String, mediaIDs: String, note: Note, hasEdited: Boolean, shouldDeleteOnEmpty: Boolean) {
        if (shouldDeleteOnEmpty && title.isEmpty() && text.isEmpty() && mediaIDs.isEmpty()) {
            deleteInDB(db, note.id)
            return
        }
        if (!hasEdited && title == note.title && text == note.text && mediaIDs == note.mediaIDs) {
            return
        }
        note.title = title
        note.text = text
        note.mediaIDs = mediaIDs
        db.updateNote(note, note.type == Note.Type.note.name)
        notifySyncer(db, note.id)
    }

    fun updateDateToDB(db: LaDB, noteId: String, dateTs: Long) {
        db.updateNoteDateTs(noteId, dateTs)
        notifySyncer(db, noteId)
    }

    fun deleteInDB(db: LaDB, noteId: String) {
        Syncer.localRecordWillDelete(db, Record.makeRecordInfo(noteId, null, false))
        db.selectMediasByNoteId(noteId).forEach { MediaSaveUtil.deleteInDB(db, it.id, noteId) }
        db.deleteNote(noteId)
    }

    private fun notifySyncer(db: LaDB, noteId: String) {
        val saved = db.selectNoteWithId(noteId) ?: return
        Syncer.localRecordUpserted(db, Record.makeRecordInfo(noteId, null, false), saved.update)
    }
}
