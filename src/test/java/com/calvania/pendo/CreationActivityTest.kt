package com.calvania.pendo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.MediaStore
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import com.calvania.pendo.components.MoView
import com.calvania.pendo.constant.CommonConstant
import com.calvania.pendo.db.LaDB
import com.calvania.pendo.model.Note
import com.calvania.pendo.todo.TodoCreationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreationActivityTest {
    private lateinit var db: LaDB
    private val day = 24 * 3600 * 1000L
    private val past = System.currentTimeMillis() - 5 * day

    @Before
    fun setUp() {
        AppTestSupport.prepareHost()
        db = LaDB(RuntimeEnvironment.getApplication())
    }

    private fun saveNote(title: String, text: String, type: String) = AppTestSupport.saveNote(db, title, text, past, type)

    private fun open(id: String, type: String): CreationActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CreationActivity::class.java)
            .putExtra(CommonConstant.EXTRA_NOTE_ID, id).putExtra(CommonConstant.EXTRA_NOTE_TYPE, type)
        return Robolectric.buildActivity(CreationActivity::class.java, intent).setup().get()
    }

    private fun jpeg(width: Int, height: Int): File {
        val file = File.createTempFile("picked", ".jpg")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    private fun moViews(activity: CreationActivity): List<MoView> {
        val container = activity.findViewById<FrameLayout>(R.id.creation_container)
        return (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<MoView>()
    }

    private fun touch(view: View, action: Int, x: Float, y: Float, time: Long) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    @Test
    fun plainNoteKeepsItsTitleMergedIntoTheTextWhenSavedByBack() {
        val id = saveNote("Title", "body", Note.Type.note.name)
        val activity = open(id, Note.Type.note.name)
        val text = activity.findViewById<EditText>(R.id.creation_edit)

        assertEquals(View.GONE, activity.findViewById<View>(R.id.creation_title).visibility)
        assertEquals("# Title\nbody", text.text.toString())
        text.append(" more")
        activity.onBackPressed()

        val saved = db.selectNoteWithId(id)!!
        assertEquals("", saved.title)
        assertEquals("# Title\nbody more", saved.text)
        assertTrue(saved.date > past)
    }

    @Test
    fun journalTakesTheHeadingBackAsItsTitleAndKeepsItsDate() {
        val id = saveNote("", "# Heading\nrest", Note.Type.journal.name)
        val activity = open(id, Note.Type.journal.name)
        val title = activity.findViewById<EditText>(R.id.creation_title)

        assertEquals("Heading", title.text.toString())
        assertEquals("rest", activity.findViewById<EditText>(R.id.creation_edit).text.toString())
        title.setText("New heading")
        activity.findViewById<View>(R.id.creation_back).performClick()

        val saved = db.selectNoteWithId(id)!!
        assertEquals("New heading", saved.title)
        assertEquals("rest", saved.text)
        assertEquals(past, saved.date)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingAnEmptyNoteByBackDeletesIt() {
        val id = db.addNewNote()
        open(id, Note.Type.note.name).onBackPressed()
        assertNull(db.selectNoteWithId(id))
    }

    private fun clickOption(activity: Activity, label: String) {
        val grid = activity.findViewById<GridView>(R.id.bottom_menu_grid_view)
        val position = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as com.calvania.pendo.components.CreationBottomOptionsAdapter.Option).label == label }
        grid.performItemClick(grid.adapter.getView(position, null, grid), position, position.toLong())
    }

    @Test
    fun bottomOptionsSwitchTheTypeAndTheNextEditorStoresIt() {
        val id = saveNote("", "buy milk", Note.Type.note.name)
        val activity = open(id, Note.Type.note.name)
        activity.findViewById<View>(R.id.creation_more_options).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_menu_grid_view).visibility)

        clickOption(activity, "Todo")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TodoCreationActivity::class.java.name, intent.component!!.className)
        assertTrue(activity.isFinishing)
        Robolectric.buildActivity(TodoCreationActivity::class.java, intent).setup()

        val saved = db.selectNoteWithId(id)!!
        assertEquals(Note.Type.todo.name, saved.type)
        assertEquals("- [ ] buy milk", saved.text)
    }

    @Test
    fun shareSendsTitleAndTextOrToastsWhenEmpty() {
        val empty = open(db.addNewNote(), Note.Type.journal.name)
        clickOption(empty, "Share")
        assertEquals("Nothing to share", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(empty).nextStartedActivity)

        val activity = open(saveNote("Trip", "pack bags", Note.Type.journal.name), Note.Type.journal.name)
        clickOption(activity, "Share")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Trip\npack bags", send.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(!activity.isFinishing)
    }

    private fun grantAfterRequest(activity: CreationActivity) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(CreationActivity.permissionRequestCode, request.requestCode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
    }

    @Test
    fun pickedAndTakenImagesAreStoredShownMovedViewedAndDeleted() {
        val id = saveNote("", "with pictures", Note.Type.note.name)
        val activity = open(id, Note.Type.note.name)

        // a camera tap whose permission was denied does not take over a later gallery tap
        activity.findViewById<View>(R.id.creation_camera).performClick()
        activity.onRequestPermissionsResult(CreationActivity.permissionRequestCode, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        activity.findViewById<View>(R.id.creation_gallery).performClick()
        grantAfterRequest(activity)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        assertTrue(moViews(activity).isEmpty())
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg(100, 100))))
        val picked = db.selectMediasByNoteId(id).single()
        assertEquals(100.0, picked.x, 0.0)
        assertEquals(100.0, picked.width, 0.0)

        // On a device the public pictures folder lies inside external storage, as the FileProvider paths expect.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!.toPath())
        val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        shadowOf(activity.packageManager).addResolveInfoForIntent(capture, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" }
        })
        activity.findViewById<View>(R.id.creation_camera).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.calvania.pendo.provider", output.authority)
        jpeg(1600, 800).copyTo(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!), true)
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)

        val media = db.selectMediasByNoteId(id).first { it.id != picked.id }
        assertEquals(db.selectNoteWithId(id)!!.mediaIDs.split(",").toSet(), setOf(picked.id, media.id))
        assertEquals(130.0, media.y, 0.0)
        assertEquals(500.0, media.width, 0.0)
        assertEquals(250.0, media.height, 0.0)
        val stored = BitmapFactory.decodeFile(media.dataFilePath)
        assertEquals(1200, stored.width)
        val view = moViews(activity).first { it.getStringId() == media.id }
        view.layout(0, 0, 500, 250)

        val t = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, 200f, 100f, t)
        touch(view, MotionEvent.ACTION_MOVE, 260f, 140f, t + 15)
        touch(view, MotionEvent.ACTION_UP, 260f, 140f, t + 30)
        assertTrue(view.x > 130f)
        // scrolling the text carries the dragged view along, and its place is saved in text coordinates
        val draggedY = view.y
        activity.findViewById<EditText>(R.id.creation_edit).scrollTo(0, 120)
        assertEquals(draggedY - 120, view.y, 0.01f)
        activity.onBackPressed()
        assertEquals(view.x.toDouble(), db.selectMediaWithId(media.id)!!.x, 0.01)
        assertEquals(draggedY.toDouble(), db.selectMediaWithId(media.id)!!.y, 0.01)

        // a pinch scales the view, opens no viewer on release and is saved
        val pinch = { action: Int, t1: Long, xs: List<Float> ->
            val ids = xs.indices.map { MotionEvent.PointerProperties().apply { this.id = it } }.toTypedArray()
            val coords = xs.map { MotionEvent.PointerCoords().apply { x = it; y = 100f } }.toTypedArray()
            view.dispatchTouchEvent(MotionEvent.obtain(t + 40, t1, action, xs.size, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        pinch(MotionEvent.ACTION_DOWN, t + 40, listOf(100f))
        pinch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 45, listOf(100f, 600f))
        pinch(MotionEvent.ACTION_MOVE, t + 50, listOf(100f, 700f))
        pinch(MotionEvent.ACTION_MOVE, t + 55, listOf(100f, 800f))
        pinch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 60, listOf(100f, 800f))
        pinch(MotionEvent.ACTION_UP, t + 65, listOf(100f))
        assertTrue(view.layoutParams.width > 500)
        assertNull(ShadowDialog.getLatestDialog())
        activity.onBackPressed()
        assertEquals(view.layoutParams.width.toDouble(), db.selectMediaWithId(media.id)!!.width, 0.01)

        touch(view, MotionEvent.ACTION_DOWN, 200f, 100f, t + 100)
        touch(view, MotionEvent.ACTION_UP, 200f, 100f, t + 110)
        val viewer = ShadowDialog.getLatestDialog()
        assertTrue(viewer.isShowing)
        val pager = AppTestSupport.find(viewer.window!!.decorView, ViewPager::class.java)!!
        val urls = db.selectNoteWithId(id)!!.getMediaIdToObjs(db, true).values.map { it.id }
        assertEquals(urls.indexOf(media.id), pager.currentItem)

        view.performLongClick()
        assertTrue(activity.onContextItemSelected(RoboMenuItem(CreationActivity.menuIDDelete)))
        assertEquals(listOf(picked.id), moViews(activity).map { it.getStringId() })
        assertNull(db.selectMediaWithId(media.id))
        assertEquals(picked.id, db.selectNoteWithId(id)!!.mediaIDs)
    }

    @Test
    fun addingPastTwelveImagesIsRefused() {
        val id = saveNote("", "many", Note.Type.note.name)
        val file = jpeg(100, 100)
        repeat(CreationActivity.maxPhotos) { db.addNewMedia(file.absolutePath, "", 0.0, 0.0, 100.0, 100.0, "image", id) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = open(id, Note.Type.note.name)
        assertEquals(12, moViews(activity).size)

        activity.findViewById<View>(R.id.creation_gallery).performClick()
        assertEquals("A note holds at most 12 photos", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
