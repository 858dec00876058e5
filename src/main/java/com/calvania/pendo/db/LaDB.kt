/*
 * Stores notes and their attached media in two SQLite tables and turns rows into Note and Media
 * objects. Reads run queries whose rows genNote and genMedia map to objects by column position, so
 * those indexes must follow the column order of the CREATE TABLE strings. Writes go through
 * upsertNote and upsertMedia, which look the row up by id first and then either update it or
 * insert a new one. Each note keeps a comma-joined list of its media ids in a text column:
 * inserting a media appends to the list, and a hard media delete rebuilds it from the media table.
 * Soft deletes only set a flag, which selectNotes and selectMedias filter out.
 */
package com.calvania.pendo.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.calvania.pendo.model.Media
import com.calvania.pendo.model.Note
import com.calvania.pendo.utils.BaseUtil
import com.calvania.pendo.utils.ImageUtil

/**
 * Opens the database named in the companion at DATABASE_VERSION; SQLiteOpenHelper calls onCreate
 * on first open and onUpgrade when the stored version is lower.
 */
class LaDB(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    private fun genNote(cursor: Cursor): Note {
        // Reads columns 0 to 13 by index, which relies on queries passing a null projection so
        // that every column comes back in NOTES_SQL order; the deleted flag at index 14 is not
        // read into the Note.
        return Note(
            cursor.getString(0),
            cursor.getLong(1),
            cursor.getString(2),
            cursor.getLong(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6),
            cursor.getString(7),
            cursor.getDouble(8),
            cursor.getString(9),
            cursor.getString(10),
            cursor.getString(11),
            cursor.getString(12),
            cursor.getLong(13)
        )
    }

    /**
     * Uses the same positional mapping as genNote, here against MEDIA_SQL; indexes 0 to 13 cover
     * every column except the deleted flag.
     */
    private fun genMedia(cursor: Cursor): Media {
        val id = cursor.getString(0)
        val updateTs = cursor.getLong(1)
        val title = cursor.getString(2)
        val dateTs = cursor.getLong(3)
        val meta = cursor.getString(4)
        val dataFilePath = cursor.getString(5)
        val dataUpdateTs = cursor.getLong(6)
        val x = cursor.getDouble(7)
        val y = cursor.getDouble(8)
        val width = cursor.getDouble(9)
        val height = cursor.getDouble(10)
        val noteID = cursor.getString(11)
        val type = cursor.getString(12)
        val thumbBytes = cursor.getBlob(13)
        // The thumbnail is stored as a blob and turned back into a string here, while upsertMedia
        // applies ImageUtil.stringToBytes on the way in, so the two conversions must stay
        // inverses.
        val thumb = ImageUtil.bytesToString(thumbBytes)
        return Media(
            id,
            updateTs,
            title,
            dateTs,
            meta,
            dataFilePath,
            dataUpdateTs,
            x,
            y,
            width,
            height,
            noteID,
            type,
            thumb
        )
    }

    ///////// NOTES /////////

    fun searchNotes(term: String): List<Note> {
        // Matches the term as a case-insensitive substring of title, text, type or tags, binding
        // the same pattern to all four placeholders. For "cat" the pattern is "%cat%", which also
        // matches a title "Concatenate". No deleted-flag condition is added, so soft-deleted notes
        // are returned too, with the newest date first.
        val db = this.readableDatabase
        val queryString = "%$term%"
        val clause =
            "$NOTE_TITLE LIKE ? COLLATE NOCASE OR $NOTE_TEXT LIKE ? COLLATE NOCASE OR $NOTE_TYPE LIKE ? COLLATE NOCASE OR $NOTE_TAGS LIKE ? COLLATE NOCASE"
        val args = arrayOf(queryString, queryString, queryString, queryString)
        val order = "${NOTE_DATE_TS} DESC"
        val cursor = db.query(NOTE_TABLE_NAME, null, clause, args, null, null, order)
        val ret = ArrayList<Note>(cursor.count)
        while (!cursor.isClosed && cursor.moveToNext()) {
            val note = genNote(cursor)
            ret.add(note)
        }
        cursor.close()
        return ret
    }

    /**
     * Returns only notes whose flag is 0, newest date first. The flag is written through
     * ContentValues as a boolean, which SQLite stores as 1 or 0, so the text argument "0" matches
     * the live rows.
     */
    fun selectNotes(): List<Note> {
        val db = this.readableDatabase
        val clause = "$NOTE_IS_DELETED = ?"
        val args = arrayOf("0")
        val order = "${NOTE_DATE_TS} DESC"
        val cursor = db.query(NOTE_TABLE_NAME, null, clause, args, null, null, order)
        val ret = ArrayList<Note>(cursor.count)
        while (!cursor.isClosed && cursor.moveToNext()) {
            val note = genNote(cursor)
            ret.add(note)
        }
        cursor.close()
        return ret
    }

    /**
     * Keeps the note row and its media rows, and only selectNotes hides the note afterwards.
     * upsertNote writes the flag back as false, so saving the note again makes it visible.
     */
    fun softDeleteNote(noteId: String) {
        val db = this.writableDatabase
        val clause = "$NOTE_ID = ?"
        val args = arrayOf(noteId)
        val cv = ContentValues()
        cv.put(NOTE_IS_DELETED, true)
        db.update(NOTE_TABLE_NAME, cv, clause, args)
    }

    /**
     * Removes the note's media rows first, including soft-deleted ones, and then the note row;
     * only database rows are deleted here.
     */
    fun deleteNote(noteId: String) {
        deleteMediasWithNoteId(noteId)
        val db = this.writableDatabase
        db.delete(NOTE_TABLE_NAME, "$NOTE_ID = ?", arrayOf(noteId))
    }

    /**
     * A null id is logged and returns null without opening the database. Because note_id is the
     * primary key, the query returns at most one row, and the loop stops after the first.
     */
    fun selectNoteWithId(id: String?): Note? {
        var ret: Note? = null
        if (id == null) {
            Log.e("", "selectNoteWithId null")
            return ret
        }
        val db = this.readableDatabase
        val clause = "$NOTE_ID = ?"
        val args = arrayOf(id)
        val cursor = db.query(NOTE_TABLE_NAME, null, clause, args, null, null, null)
        while (!cursor.isClosed && cursor.moveToNext()) {
            val note = genNote(cursor)
            ret = note
            break
        }
        cursor.close()
        return ret
    }

    /**
     * Creates an empty note of type note whose update and date stamps share the same current
     * value. It returns the generated id so the caller can load or edit the note.
     */
    fun addNewNote(): String {
        val id = BaseUtil.genUid()
        val updateTs = BaseUtil.curUpdate()
        upsertNote(
            id,
            updateTs,
            "",
            updateTs,
            "",
            "",
            "",
            "",
            0.0,
            Note.Type.note.name,
            "",
            "",
            "",
            0
        )
        return id
    }

    /**
     * Always stamps a fresh update time, and moves the date to that same time only when
     * shouldUpdateDate is true. The id must be non-null or the !! throws.
     */
    fun updateNote(note: Note, shouldUpdateDate: Boolean): Long {
        val updateTS = BaseUtil.curUpdate()
        val dateTS = if (shouldUpdateDate) updateTS else note.date
        return upsertNote(
            note.id!!,
            updateTS,
            note.title,
            dateTS,
            note.meta,
            note.mediaIDs,
            note.summary,
            note.text,
            note.fontSize,
            note.type,
            note.tags,
            note.repeatRule,
            note.repeatMeta,
            note.endDate
        )
    }

    /**
     * Writes every column, with the deleted flag forced to false. selectNoteWithId decides the
     * path: an existing id is updated and the number of changed rows is returned (1 for a match).
     * A new id is inserted and its row id is returned, or -1 if the insert fails, so the result
     * means different things on each path.
     */
    fun upsertNote(
        id: String,
        update: Long,
        title: String,
        date: Long,
        meta: String,
        mediaIDs: String,
        summary: String,
        text: String,
        fontSize: Double,
        type: String,
        tags: String,
        repeatRule: String,
        repeatMeta: String,
        endDate: Long
    ): Long {
        val newValues = ContentValues()
        newValues.put(NOTE_ID, id)
        newValues.put(NOTE_UPDATE_TS, update)
        newValues.put(NOTE_TITLE, title)
        newValues.put(NOTE_DATE_TS, date)
        newValues.put(NOTE_META, meta)
        newValues.put(NOTE_MEDIA_IDS, mediaIDs)
        newValues.put(NOTE_SUMMARY, summary)
        newValues.put(NOTE_TEXT, text)
        newValues.put(NOTE_FONT_SIZE, fontSize)
        newValues.put(NOTE_TYPE, type)
        newValues.put(NOTE_TAGS, tags)
        newValues.put(NOTE_REPEAT_RULE, repeatRule)
        newValues.put(NOTE_REPEAT_META, repeatMeta)
        newValues.put(NOTE_END_DATE_TS, endDate)
        newValues.put(NOTE_IS_DELETED, false)
        val db = this.writableDatabase
        val oldNote: Note? = this.selectNoteWithId(id)
        return if (oldNote != null) {
            val clause = "$NOTE_ID = ?"
            val args = arrayOf(id)
            db.update(NOTE_TABLE_NAME, newValues, clause, args).toLong()
        } else {
            db.insert(NOTE_TABLE_NAME, null, newValues)
        }
    }

    /**
     * Changes only the date column and leaves the update stamp as it was, unlike updateNote.
     */
    fun updateNoteDateTs(id: String, dateTs: Long) {
        val db = this.writableDatabase
        val clause = "$NOTE_ID = ?"
        val args = arrayOf(id)
        val data = ContentValues()
        data.put(NOTE_DATE_TS, dateTs)
        db.update(NOTE_TABLE_NAME, data, clause, args)
    }

    ///////// MEDIA /////////

    fun selectMedias(): List<Media> {
        // Returns live media only, in no defined order.
        val db = this.readableDatabase
        val clause = "$MEDIA_IS_DELETED = ?"
        val args = arrayOf("0")
        val cursor = db.query(MEDIA_TABLE_NAME, null, clause, args, null, null, null)
        val ret = ArrayList<Media>(cursor.count)
        while (!cursor.isClosed && cursor.moveToNext()) {
            val media = genMedia(cursor)
            ret.add(media)
        }
        cursor.close()
        return ret
    }

    /**
     * Sets the flag only, so the media id stays in its note's comma list; only deleteMedia
     * rebuilds that list.
     */
    fun softDeleteMedia(mediaId: String) {
        val db = this.writableDatabase
        val clause = "$MEDIA_ID = ?"
        val args = arrayOf(mediaId)
        val cv = ContentValues()
        cv.put(MEDIA_IS_DELETED, true)
        db.update(MEDIA_TABLE_NAME, cv, clause, args)
    }

    /**
     * Reads the media before the delete because its note id is needed afterwards and the row is
     * gone once deleted. The note's list is then rebuilt from the rows that remain.
     */
    fun deleteMedia(mediaId: String) {
        val media: Media? = selectMediaWithId(mediaId)
        val db = this.writableDatabase
        db.delete(MEDIA_TABLE_NAME, "$MEDIA_ID = ?", arrayOf(mediaId))
        if (media != null) {
            val noteID = media.noteID
            reloadNoteMediaIDs(noteID)
        }
    }

    /**
     * Deletes every media row of the note, soft-deleted or not, without touching the note's media
     * id list. deleteNote calls this before it removes the note itself.
     */
    fun deleteMediasWithNoteId(noteId: String) {
        val db = this.writableDatabase
        db.delete(MEDIA_TABLE_NAME, "$MEDIA_NOTE_ID = ?", arrayOf(noteId))
    }

    /**
     * media_id is the primary key, so there is at most one row. Returns null when none exists, and
     * returns the row whatever its deleted flag.
     */
    fun selectMediaWithId(id: String): Media? {
        var ret: Media? = null
        val db = this.readableDatabase
        val clause = "$MEDIA_ID = ?"
        val args = arrayOf(id)
        val cursor = db.query(MEDIA_TABLE_NAME, null, clause, args, null, null, null)
        while (!cursor.isClosed && cursor.moveToNext()) {
            val media = genMedia(cursor)
            ret = media
            break
        }
        cursor.close()
        return ret
    }

    /**
     * Has no deleted-flag filter and no ordering, so soft-deleted media are included and rows come
     * in whatever order SQLite returns.
     */
    fun selectMediasByNoteId(noteId: String): List<Media> {
        val db = this.readableDatabase
        val clause = "$MEDIA_NOTE_ID = ?"
        val args = arrayOf(noteId)
        val cursor = db.query(MEDIA_TABLE_NAME, null, clause, args, null, null, null)
        val ret = ArrayList<Media>(cursor.count)
        while (!cursor.isClosed && cursor.moveToNext()) {
            val media = genMedia(cursor)
            ret.add(media)
        }
        cursor.close()
        return ret
    }

    /**
     * Title and meta start empty, and the update, date and data-update stamps share one value. A
     * fresh id always takes upsertMedia's insert path, which also appends the id to the note.
     */
    fun addNewMedia(dataFilePath: String, thumb: String, x: Double, y: Double, width: Double, height: Double, type: String, noteID: String): String {
        val id = BaseUtil.genUid()
        val updateTS = BaseUtil.curUpdate()
        upsertMedia(id, updateTS, "", updateTS, "", dataFilePath, updateTS, x, y, width, height, noteID, type, thumb)
        return id
    }

    /**
     * Refreshes only the update stamp; the date and data-update stamps are kept from the object.
     */
    fun upsertMedia(media: Media): Long {
        val updateTS = BaseUtil.curUpdate()
        return upsertMedia(
            media.id,
            updateTS,
            media.title,
            media.date,
            media.meta,
            media.dataFilePath,
            media.dataUpdate,
            media.x,
            media.y,
            media.width,
            media.height,
            media.noteID,
            media.type,
            media.thumb
        )
    }

    /**
     * As in upsertNote, the deleted flag is reset to false and the id decides between insert and
     * update. Only the insert path appends the id to a note's list; an update never touches any
     * note's list, even when noteID changes.
     */
    fun upsertMedia(id: String, update: Long, title: String, date: Long, meta: String, dataFilePath: String, dataUpdate: Long, x: Double, y: Double, width: Double, height: Double, noteID: String, type: String, thumb: String): Long {
        val newValues = ContentValues()
        newValues.put(MEDIA_ID, id)
        newValues.put(MEDIA_UPDATE_TS, update)
        newValues.put(MEDIA_TITLE, title)
        newValues.put(MEDIA_DATE_TS, date)
        newValues.put(MEDIA_META, meta)
        newValues.put(MEDIA_DATA_FILE_PATH, dataFilePath)
        newValues.put(MEDIA_DATA_UPDATE_TS, dataUpdate)
        newValues.put(MEDIA_X, x)
        newValues.put(MEDIA_Y, y)
        newValues.put(MEDIA_WIDTH, width)
        newValues.put(MEDIA_HEIGHT, height)
        newValues.put(MEDIA_NOTE_ID, noteID)
        newValues.put(MEDIA_TYPE, type)
        newValues.put(MEDIA_THUMB, ImageUtil.stringToBytes(thumb))
        newValues.put(MEDIA_IS_DELETED, false)
        val db = this.writableDatabase
        val oldMedia = this.selectMediaWithId(id)
        return if (oldMedia == null) {
            val ret = db.insert(MEDIA_TABLE_NAME, null, newValues)
            addMediaIDToNote(id, noteID)
            ret
        } else {
            db.update(MEDIA_TABLE_NAME, newValues, "$MEDIA_ID = ?", arrayOf(id)).toLong()
        }
    }

    /**
     * Appends to the comma list, or starts the list when it is null or empty: "a,b" plus "c"
     * becomes "a,b,c", and an empty list becomes "c". For a note of type note, updateNote moves
     * the date to now, while other types keep their date. Nothing happens if no note has that id.
     */
    private fun addMediaIDToNote(mediaID: String, noteID: String) {
        val note: Note? = selectNoteWithId(noteID)
        if (note != null) {
            val IDs = note.mediaIDs
            if (IDs != null && note.mediaIDs!!.isNotEmpty()) {
                note.mediaIDs = note.mediaIDs + "," + mediaID
            } else {
                note.mediaIDs = mediaID
            }
            updateNote(note, note.type == Note.Type.note.name)
        }
    }

    /**
     * Rebuilds the list from the note's media rows, joined by commas with no trailing one: ids a,
     * b and c give "a,b,c", and no rows give "". Soft-deleted media stay in the list because
     * selectMediasByNoteId does not filter them. The date follows the same rule as in
     * addMediaIDToNote.
     */
    private fun reloadNoteMediaIDs(noteID: String) {
        val note: Note? = selectNoteWithId(noteID)
        if (note != null) {
            val medias = selectMediasByNoteId(noteID)
            val builder = StringBuilder()
            for (i in medias.indices) {
                builder.append(medias[i].id)
                if (i < medias.size - 1) builder.append(",")
            }
            note.mediaIDs = builder.toString()
            updateNote(note, note.type == Note.Type.note.name)
        }
    }

    /**
     * IF NOT EXISTS in both statements lets this run again safely from onUpgrade after the tables
     * are dropped.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(NOTES_SQL)
        db.execSQL(MEDIA_SQL)
    }

    /**
     * Any version rise drops both tables and recreates them empty, so every stored note and media
     * row is lost.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $NOTE_TABLE_NAME")
        db.execSQL("DROP TABLE IF EXISTS $MEDIA_TABLE_NAME")
        onCreate(db)
    }

    companion object {
        private val DATABASE_NAME = "Items.db"
        /**
         * Raising this number makes existing installs run onUpgrade, which clears both tables.
         */
        private val DATABASE_VERSION = 9

        //////// DB TABLE NAMES /////////
        private val NOTE_TABLE_NAME = "notes_table"
        private val MEDIA_TABLE_NAME = "media_table"

        //////// NOTE TABLE COLUMNS /////////
        val NOTE_ID = "note_id"
        /**
         * Column names are public so other code can refer to them, but it is their order in
         * NOTES_SQL, not here, that sets the indexes genNote reads.
         */
        val NOTE_UPDATE_TS = "note_update_ts"
        val NOTE_TITLE = "note_title"
        val NOTE_DATE_TS = "note_date_ts"
        val NOTE_META = "note_meta"
        val NOTE_MEDIA_IDS = "note_media_ids"
        val NOTE_SUMMARY = "note_summary"
        val NOTE_TEXT = "note_text"
        val NOTE_FONT_SIZE = "note_font_size"
        val NOTE_TYPE = "note_type"
        val NOTE_TAGS = "note_tags"
        val NOTE_REPEAT_RULE = "note_repeat_rule"
        val NOTE_REPEAT_META = "note_repeat_meta"
        val NOTE_END_DATE_TS = "note_end_date_ts"
        val NOTE_IS_DELETED = "note_is_deleted"

        //////// MEDIA TABLE COLUMNS /////////
        val MEDIA_ID = "media_id"
        /**
         * Likewise, the order in MEDIA_SQL sets the indexes genMedia reads, with the thumbnail at
         * 13 and the deleted flag last.
         */
        val MEDIA_UPDATE_TS = "media_update_ts"
        val MEDIA_TITLE = "media_title"
        val MEDIA_DATE_TS = "media_date_ts"
        val MEDIA_META = "media_meta"
        val MEDIA_DATA_FILE_PATH = "media_data_file_path"
        val MEDIA_DATA_UPDATE_TS = "media_data_update_ts"
        val MEDIA_X = "media_x"
        val MEDIA_Y = "media_y"
        val MEDIA_WIDTH = "media_width"
        val MEDIA_HEIGHT = "media_height"
        val MEDIA_NOTE_ID = "media_note_id"
        val MEDIA_TYPE = "media_type"
        val MEDIA_THUMB = "media_thumb"
        val MEDIA_IS_DELETED = "media_is_deleted"

        //////// CREATE NOTE TABLE SQL /////////
        private val NOTES_SQL = "CREATE TABLE IF NOT EXISTS " + NOTE_TABLE_NAME +
                " (" + NOTE_ID + " text primary key, " +
                NOTE_UPDATE_TS + " INTEGER, " +
                NOTE_TITLE + " text, " +
                NOTE_DATE_TS + " INTEGER, " +
                NOTE_META + " text, " +
                NOTE_MEDIA_IDS + " text, " +
                NOTE_SUMMARY + " text, " +
                NOTE_TEXT + " text, " +
                NOTE_FONT_SIZE + " DOUBLE, " +
                NOTE_TYPE + " text, " +
                NOTE_TAGS + " text, " +
                NOTE_REPEAT_RULE + " text, " +
                NOTE_REPEAT_META + " text, " +
                NOTE_END_DATE_TS + " INTEGER, " +
                NOTE_IS_DELETED + " BOOLEAN" +
                " );"

        ///// CREATE MEDIA TABLE SQL /////////
        private val MEDIA_SQL = "CREATE TABLE IF NOT EXISTS " + MEDIA_TABLE_NAME +
                " (" + MEDIA_ID + " text primary key, " +
                MEDIA_UPDATE_TS + " INTEGER, " +
                MEDIA_TITLE + " text, " +
                MEDIA_DATE_TS + " INTEGER, " +
                MEDIA_META + " text, " +
                MEDIA_DATA_FILE_PATH + " text, " +
                MEDIA_DATA_UPDATE_TS + " INTEGER, " +
                MEDIA_X + " DOUBLE, " +
                MEDIA_Y + " DOUBLE, " +
                MEDIA_WIDTH + " DOUBLE, " +
                MEDIA_HEIGHT + " DOUBLE, " +
                MEDIA_NOTE_ID + " text, " +
                MEDIA_TYPE + " text, " +
                MEDIA_THUMB + " BLOB, " +
                MEDIA_IS_DELETED + " BOOLEAN" +
                " );"
    }
}
