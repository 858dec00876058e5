/*
 * Tests Syncer's rules without the network: how record names are built and parsed, how local and
 * cloud times pick a winner, and how records marked deleted in the cloud are removed locally. The
 * consolidation test fills Syncer's shared private map by reflection, so it clears that map before
 * and after use.
 */
package com.calvania.pendo.syncer

import android.util.Pair
import com.calvania.pendo.db.LaDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {

    @Test
    fun recordNamesRoundTripAndInvalidOnesAreRefused() {
        val info = Record.makeRecordInfo("n1", "m1", true)
        assertEquals("note_n1__media_m1_data", info)
        // A name built from 12999 parses back as 12000, because times are kept in whole seconds.
        val parsed = Record.parseName(Record.makeName("", info, 12999, true))!!
        assertEquals(info, parsed.first)
        assertEquals(12000L, parsed.second)
        assertTrue(parsed.third)
        assertFalse(Record.parseName(Record.makeName("", "note_n1", 5000, false))!!.third)
        assertNull(Record.parseName("only___two"))
        assertNull(Record.parseName(""))

        val media = Record.Info.getInstance(info)
        assertEquals(listOf("n1", "m1"), listOf(media.noteId, media.mediaId))
        assertTrue(media.isData)
        assertNull(Record.Info.getInstance("note_n1").mediaId)
        assertNull(Record.Info.getInstance("note").noteId)
        // An unknown suffix or a missing media id makes the whole info invalid, shown by a null
        // noteId.
        assertNull(Record.Info.getInstance("note_n1__media_m1_other").noteId)
        assertNull(Record.Info.getInstance("note_n1__media").noteId)
    }

    /**
     * Reads Syncer's private map of record info to (update time, deleted flag), so the test can
     * set what the cloud reported.
     */
    @Suppress("UNCHECKED_CAST")
    private fun cloudUpdates(): MutableMap<String, Pair<Long, Boolean>> =
        Syncer::class.java.getDeclaredField("ckRecordInfoUpdates").apply { isAccessible = true }.get(Syncer) as MutableMap<String, Pair<Long, Boolean>>

    @Test
    fun theCloudWinsOnlyWhenNewerByWholeSecondsOrMissingLocally() {
        val cloud = cloudUpdates()
        cloud.clear()
        // For tie, 12999 and 12001 are both 12 whole seconds, so local is kept. For newer, 14
        // seconds beats 13, so the cloud wins.
        cloud["tie"] = Pair(12999L, false)
        cloud["newer"] = Pair(14000L, false)
        cloud["cloudOnly"] = Pair(1000L, false)
        // The cloud time here is far newer, yet the deleted flag leaves this record to the local
        // side.
        cloud["deleted"] = Pair(99000L, true)
        val local = mapOf("tie" to 12001L, "newer" to 13999L, "localOnly" to 5000L, "deleted" to 1000L)

        val result = Syncer.consolidateRecords(local)
        val providers = result.first
        assertTrue(result.second)
        assertEquals(Syncer.SyncProvider.LOCAL, providers["tie"]!!.second)
        assertEquals(Syncer.SyncProvider.CK, providers["newer"]!!.second)
        assertEquals(Syncer.SyncProvider.CK, providers["cloudOnly"]!!.second)
        assertEquals(Syncer.SyncProvider.LOCAL, providers["localOnly"]!!.second)
        assertEquals(Syncer.SyncProvider.LOCAL, providers["deleted"]!!.second)
        cloud.clear()
        assertFalse(Syncer.consolidateRecords(local).second)
    }

    @Test
    fun recordsMarkedDeletedInTheCloudGoLocally() {
        val db = LaDB(RuntimeEnvironment.getApplication())
        val gone = db.addNewNote()
        val kept = db.addNewNote()
        val local = hashMapOf(Record.makeRecordInfo(gone, null, false) to 1L, Record.makeRecordInfo(kept, null, false) to 1L)
        val deleted = hashSetOf(Record.makeRecordInfo(gone, null, false), Record.makeRecordInfo("other", null, false))

        // With no local records, nothing is deleted and the set is left as it was.
        Syncer.deleteMarkedRecordsOnLocal(db, HashMap<String, Long>(), deleted)
        assertEquals(2, deleted.size)

        Syncer.deleteMarkedRecordsOnLocal(db, local, deleted)
        assertNull(db.selectNoteWithId(gone))
        assertEquals(listOf(kept), db.selectNotes().map { it.id })
        assertEquals(setOf(Record.makeRecordInfo(kept, null, false)), local.keys)
        // The matched note is gone from the database and the local map, and the set ends up empty,
        // including the entry with no local record.
        assertTrue(deleted.isEmpty())
    }
}
