package com.calvania.pendo.utils

import android.graphics.Bitmap
import com.calvania.pendo.db.LaDB
import com.calvania.pendo.model.Media
import com.calvania.pendo.syncer.Record
import com.calvania.pendo.syncer.Syncer

/**
 * Writes media to the local db and tells the sync about each write.
 */
object MediaSaveUtil {

    private val THUMB_SIDE = 80
    private val IMAGE_TYPE = "image"

    fun addNewToDB(db: LaDB, dataFilePath: String, x: Double, y: Double, width: Double, height: Double, bitmap: Bitmap, noteID: String): String {
        val thumb = ImageUtil.bitmapToString(ImageUtil.getScaledBitmap(bitmap, THUMB_SIDE, THUMB_SIDE))
        val id = db.addNewMedia(dataFilePath, thumb, x, y, width, height, IMAGE_TYPE, noteID)
        val media = db.selectMediaWithId(id)
        if (media != null) {
            Syncer.localRecordUpserted(db, Record.makeRecordInfo(noteID, id, false), media.update)
            Syncer.localRecordUpserted(db, Record.makeRecordInfo(noteID, id, true), media.dataUpdate)
        }
        return id
    }

    fun updateMetaToDB(db: LaDB, media: Media, x: Double, y: Double, width: Double, height: Double) {
        media.x = x
        media.y = y
        media.width = width
        media.height = height
        db.upsertMedia(media)
        val saved = db.selectMediaWithId(media.id) ?: return
        Syncer.localRecordUpserted(db, Record.makeRecordInfo(media.noteID, media.id, false), saved.update)
    }

    fun deleteInDB(db: LaDB, mediaId: String, noteId: String) {
        Syncer.localRecordWillDelete(db, Record.makeRecordInfo(noteId, mediaId, false))
        Syncer.localRecordWillDelete(db, Record.makeRecordInfo(noteId, mediaId, true))
        db.deleteMedia(mediaId)
    }
}
