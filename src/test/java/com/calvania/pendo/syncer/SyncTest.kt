/*
 * Drives sync end to end through MainActivity's menu in five steps. It logs in, uploads a plain
 * note and an image note with its media and data, restores them after local deletion, pushes a
 * deletion to the cloud, and logs out. Cloud state is read with DroidNubeKit queries, which the
 * answer helper makes blocking by idling until the callback fires. The Meta record lists synced
 * records by name, each with record info, a whole-second update time and a deleted flag, and most
 * waits poll it. tearDown logs out so the next test starts without a session.
 */
package com.calvania.pendo.syncer

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.RecyclerView
import android.view.View
import com.calvania.pendo.AppTestSupport
import com.calvania.pendo.MainActivity
import com.calvania.pendo.R
import com.calvania.pendo.db.LaDB
import com.calvania.pendo.model.Data
import com.calvania.pendo.model.Media
import com.calvania.pendo.model.Meta
import com.calvania.pendo.model.Note
import com.calvania.pendo.timeline.TimelineItemViewHolder
import com.calvania.pendo.utils.ImageUtil
import com.calvania.pendo.utils.MediaSaveUtil
import com.calvania.pendo.utils.NoteSaveUtil
import net.moddity.droidnubekit.DroidNubeKit
import net.moddity.droidnubekit.DroidNubeKitConstants.kDatabaseType
import net.moddity.droidnubekit.objects.DNKObject
import net.moddity.droidnubekit.requests.DNKCallback
import net.moddity.droidnubekit.requests.DNKRecordQueryRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SyncTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        DroidNubeKit.logout()
    }

    /** Runs one request against the cloud stand-in and waits for its answer. */
    private fun <T> answer(request: (DNKCallback<T>) -> Unit): T {
        // failure rethrows, so a cloud error fails the test instead of leaving idleUntil waiting.
        var result: T? = null
        request(object : DNKCallback<T> {
            override fun success(records: T) { result = records }
            override fun failure(t: Throwable) = throw t
        })
        AppTestSupport.idleUntil { result != null }
        return result!!
    }

    private fun <T> stored(type: String): List<T> =
        answer { DroidNubeKit.fetchRecordsByQuery(DNKRecordQueryRequest.queryWithRecordType(type), kDatabaseType.kPrivateDatabase, it) }

    /** The cloud meta record's entries, each as (record info, update, deleted). */
    private fun metaEntries() = stored<Meta>("Meta").single().parseMeta().mapNotNull { Record.parseName(it) }

    private fun storedByName(name: String): DNKObject? =
        answer<List<DNKObject?>> { DroidNubeKit.getRecordByName(listOf(name), kDatabaseType.kPrivateDatabase, it) }[0]

    private fun chooseFromMenu(activity: MainActivity, label: String): List<String> {
        activity.findViewById<FloatingActionButton>(R.id.fab_menu).performClick()
        AppTestSupport.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // All labels are returned, so callers can also check which entries the menu offered.
        val labels = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        val position = labels.indexOf(label)
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        AppTestSupport.idle()
        return labels
    }

    @Test
    fun loginSendsNotesAndImagesUpAndSyncBringsThemBack() {
        AppTestSupport.prepareHost()
        val db = LaDB(app)
        val plainId = NoteSaveUtil.addNewToDB(db)
        NoteSaveUtil.updateDb(db, "", "first note", "", db.selectNoteWithId(plainId)!!, false, false)
        val imageId = NoteSaveUtil.addNewToDB(db)
        val bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        val path = ImageUtil.storeImage(bitmap, app, "picture")!!
        val bytes = File(path).readBytes()
        val mediaId = MediaSaveUtil.addNewToDB(db, path, 100.0, 120.0, 60.0, 30.0, bitmap, imageId)
        NoteSaveUtil.updateDb(db, "", "with image", mediaId, db.selectNoteWithId(imageId)!!, false, false)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppTestSupport.idle()
        // While logged out, the menu offers only Login.
        assertEquals(listOf("Login"), chooseFromMenu(activity, "Login"))
        assertTrue(DroidNubeKit.isLoggedIn())
        // a denied file permission ends the attempt, and the next sync asks again
        val denied = shadowOf(activity).lastRequestedPermission
        // Denying the permission request that follows login must end the attempt and hide the
        // spinner.
        activity.onRequestPermissionsResult(denied.requestCode, denied.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sync_spinner).visibility)
        // Once logged in, the menu offers Sync and Logout, and choosing Sync asks for the
        // permission again.
        assertEquals(listOf("Sync", "Logout"), chooseFromMenu(activity, "Sync"))
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A zero-filled array reports PERMISSION_GRANTED for each requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))

        // Four meta entries are expected: the two notes, plus a Media and a Data record for the
        // image.
        AppTestSupport.idleUntil { stored<Meta>("Meta").singleOrNull()?.parseMeta()?.size == 4 }
        assertEquals(setOf("first note", "with image"), stored<Note>("Note").map { it.text }.toSet())
        assertEquals(mediaId, stored<Media>("Media").single().id)
        assertEquals(30.0, stored<Media>("Media").single().width, 0.0)
        assertEquals(mediaId, stored<Data>("Data").single().id)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sync_spinner).visibility)

        // Removing both notes and the image file locally leaves the cloud as the only source for
        // the next sync.
        db.deleteNote(plainId)
        db.deleteNote(imageId)
        File(path).delete()
        assertEquals(listOf("Sync", "Logout"), chooseFromMenu(activity, "Sync"))
        AppTestSupport.idleUntil { db.selectMediaWithId(mediaId)?.dataFilePath?.let { File(it).exists() } == true && db.selectNotes().size == 2 }
        AppTestSupport.idleUntil { File(db.selectMediaWithId(mediaId)!!.dataFilePath).readBytes().contentEquals(bytes) }
        assertEquals(setOf("first note", "with image"), db.selectNotes().map { it.text }.toSet())
        val media = db.selectMediaWithId(mediaId)!!
        // The restored media keeps its note id, and its file must match the original bytes.
        assertEquals(imageId, media.noteID)
        assertEquals(60.0, media.width, 0.0)
        assertArrayEquals(bytes, File(media.dataFilePath).readBytes())
        AppTestSupport.idleUntil { activity.findViewById<RecyclerView>(R.id.timeline).adapter!!.itemCount == 2 }

        val timeline = activity.findViewById<RecyclerView>(R.id.timeline)
        // The RecyclerView binds rows only during layout, so it is measured and laid out before
        // view holders are looked up.
        timeline.measure(0, 0); timeline.layout(0, 0, 720, 2000)
        // Rows follow selectNotes order, so the image note's row is found by its id.
        val row = (0 until 2).first { db.selectNotes()[it].id == imageId }
        timeline.findViewHolderForAdapterPosition(row)!!.itemView.performLongClick()
        // Deleting from the context menu must remove the image note's note, media and data records
        // from the cloud. It must also add their infos to the meta record with the deleted flag
        // set.
        activity.onContextItemSelected(RoboMenuItem(TimelineItemViewHolder.MENU_DELETE_ID))
        val records = listOf(Record.makeRecordInfo(imageId, null, false), Record.makeRecordInfo(imageId, mediaId, false), Record.makeRecordInfo(imageId, mediaId, true))
        AppTestSupport.idleUntil { records.all { storedByName(it) == null } }
        AppTestSupport.idleUntil { metaEntries().filter { it.third }.map { it.first }.containsAll(records) }
        assertTrue(stored<Media>("Media").isEmpty() && stored<Data>("Data").isEmpty())

        // a later sync round and a local change rewrite the meta record with its deletion marks kept
        val synced = { activity.findViewById<View>(R.id.sync_spinner).visibility == View.GONE }
        AppTestSupport.idleUntil(condition = synced)
        chooseFromMenu(activity, "Sync")
        AppTestSupport.idleUntil(condition = synced)
        Thread.sleep(1000) // the cloud compares whole seconds
        NoteSaveUtil.updateDb(db, "", "first note changed", "", db.selectNoteWithId(plainId)!!, false, false)
        val plainInfo = Record.makeRecordInfo(plainId, null, false)
        // Truncating to whole seconds matches the update time that parseName returns.
        val update = db.selectNoteWithId(plainId)!!.update / 1000 * 1000
        AppTestSupport.idleUntil { metaEntries().any { it.first == plainInfo && it.second == update } }
        // The rewritten meta must still carry the deletion marks for the image note's three
        // records.
        assertTrue(metaEntries().filter { it.third }.map { it.first }.containsAll(records))

        assertEquals(listOf("Sync", "Logout"), chooseFromMenu(activity, "Logout"))
        // Logout from the menu must end the DroidNubeKit session.
        assertFalse(DroidNubeKit.isLoggedIn())
    }
}
