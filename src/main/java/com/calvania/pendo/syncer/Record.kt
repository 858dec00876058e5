/*
 * Builds and parses sync record names. makeRecordInfo encodes a note id, an optional media id and
 * a data flag. makeName wraps that in a title, an update time and a deleted marker, using "___".
 * parseName reverses makeName, and Info.getInstance reverses makeRecordInfo. Separator lengths
 * "_", "__" and "___" nest, so each level can be split without breaking the others.
 */
package com.calvania.pendo.syncer

import android.util.Log
import com.calvania.pendo.db.LaDB
import com.calvania.pendo.utils.BaseUtil
import com.calvania.pendo.utils.ModelUtil

object Record {
    private var notePrefix = "note"
    private var mediaPrefix = "media"

    private var lv1 = "_"
    private var lv2 = "__"
    private var lv3 = "___"

    private var dataSuffix = "data"
    private var deletedSuffix = "deleted"

    /**
     * Example: makeName("T", "note_42__media_7_data", update, true) gives
     * "T___note_42__media_7_data___<secs>___deleted", where secs comes from
     * BaseUtil.convertUpdateToSecs.
     */
    fun makeName(title: String, recordInfo: String, update: Long, deleted: Boolean): String {
        val name = java.lang.StringBuilder()
        name.append(title)
        name.append(lv3)
        name.append(recordInfo)
        name.append(lv3)
        name.append(java.lang.Long.toString(BaseUtil.convertUpdateToSecs(update)))

        if (deleted) {
            name.append(lv3)
            name.append(deletedSuffix)
        }

        return name.toString()
    }

    /**
     * Returns recordInfo, the update converted back by BaseUtil.convertUpdateFromSecs, and the
     * deleted flag. The title is dropped. It returns null on a null or empty name or on fewer than
     * three segments.
     */
    fun parseName(name: String?): ModelUtil.Triplet<String, Long, Boolean>? {
        if (name == null || name.isEmpty()) {
            return null
        }

        // The example above splits into ["T", info, secs, "deleted"]. A non-numeric third segment
        // makes parseLong throw NumberFormatException.
        var segments = name.split(lv3.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (segments.size < 3) {
            Log.d("name invalid: ", name)
            return null
        }

        val recordInfo = segments[1]
        val update = BaseUtil.convertUpdateFromSecs(java.lang.Long.parseLong(segments[2]))
        // deleted is true only when a fourth segment exists and equals "deleted" exactly.
        val deleted = segments.size > 3 && deletedSuffix == segments[3]

        return ModelUtil.Triplet<String, Long, Boolean>(recordInfo, update, deleted)
    }

    /**
     * Example: ("42", "7", true) gives "note_42__media_7_data". A null or empty mediaId leaves out
     * the media part.
     */
    fun makeRecordInfo(noteId: String, mediaId: String?, hasData: Boolean): String {
        val recordInfo = StringBuilder(notePrefix)

        recordInfo.append(lv1)
        recordInfo.append(noteId)
        if (mediaId != null && mediaId.isNotEmpty()) {
            recordInfo.append(lv2)
            recordInfo.append(mediaPrefix)
            recordInfo.append(lv1)
            recordInfo.append(mediaId)
        }
        if (hasData) {
            recordInfo.append(lv1)
            recordInfo.append(dataSuffix)
        }

        return recordInfo.toString()
    }

    /**
     * A record that carries a media id deletes only that media. Otherwise the note is deleted.
     */
    fun deleteLocalRecord(laDB: LaDB, recordInfo: String) {
        val info = Info.getInstance(recordInfo)
        if (info.mediaId != null) {
            laDB.deleteMedia(info.mediaId!!)
        } else {
            laDB.deleteNote(info.noteId!!)
        }
    }

    /**
     * Parsed form of a recordInfo string. A failed parse returns an empty Info with null ids and
     * isData false.
     */
    class Info {
        internal var noteId: String? = null
        internal var mediaId: String? = null
        internal var isData: Boolean = false

        private constructor()

        private constructor(noteId: String?, mediaId: String?, isData: Boolean) {
            this.noteId = noteId
            this.mediaId = mediaId
            this.isData = isData
        }

        companion object {
            fun getInstance(recordInfo: String): Info {
                // An empty string leaves no segments after trailing empties are dropped, so it
                // takes the invalid path.
                val segments = recordInfo.split(lv2.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (segments.size < 1) {
                    Log.d("record info invalid: ", recordInfo)
                    return Info()
                }

                val notes = segments[0].split(lv1.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // The note part must be exactly "note" plus one id. A note id that contains "_"
                // splits into more parts and is rejected.
                if (notes.size != 2) {
                    Log.d("note info invalid: ", segments[0])
                    return Info()
                }

                val noteId = notes[1]
                if (noteId.isEmpty()) {
                    Log.d("note id invalid: ", noteId)
                    return Info()
                }

                var mediaId: String? = null
                var isData = false
                if (segments.size > 1) {
                    val medias = segments[1].split(lv1.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // "media_7_data" splits into ["media", "7", "data"], which gives mediaId "7"
                    // and isData true.
                    if (medias.size < 2) {
                        Log.d("media info invalid: ", segments[1])
                        return Info()
                    }

                    mediaId = medias[1]

                    // A third media part is accepted only if it is "data". Anything else rejects
                    // the whole record.
                    if (medias.size > 2) {
                        isData = dataSuffix == medias[2]
                        if (!isData) {
                            Log.d("media info invalid: ", segments[1])
                            return Info()
                        }
                    }
                }

                return Info(noteId, mediaId, isData)
            }

            fun getInstance(noteId: String, mediaId: String, isData: Boolean): Info {
                return Info(noteId, mediaId, isData)
            }
        }
    }
}
