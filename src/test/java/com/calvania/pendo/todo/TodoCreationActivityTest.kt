package com.calvania.pendo.todo

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import com.calvania.pendo.AppTestSupport
import com.calvania.pendo.R
import com.calvania.pendo.components.LinedEditText
import com.calvania.pendo.constant.CommonConstant
import com.calvania.pendo.db.LaDB
import com.calvania.pendo.model.Note
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TodoCreationActivityTest {
    private lateinit var db: LaDB
    private val date = System.currentTimeMillis() - 24 * 3600 * 1000L

    @Before
    fun setUp() {
        db = LaDB(RuntimeEnvironment.getApplication())
    }

    private fun open(id: String): TodoCreationActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TodoCreationActivity::class.java)
            .putExtra(CommonConstant.EXTRA_NOTE_ID, id)
        return Robolectric.buildActivity(TodoCreationActivity::class.java, intent).setup().get()
    }

    private fun rows(activity: TodoCreationActivity): List<TodoItemView> {
        val list = activity.findViewById<RecyclerView>(R.id.creation_todo_list)
        // The RecyclerView binds view holders only during layout, so it is measured and laid out
        // at 720 by 2000 before rows are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 2000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView as TodoItemView }
    }

    private fun lines(activity: TodoCreationActivity) = rows(activity).map { it.findViewById<EditText>(R.id.todo_text).text.toString() }

    /**
     * Sends down, a midpoint move and up over 100 ms at the same height, so the row's touch
     * listener sees a horizontal swipe of dx.
     */
    private fun swipe(row: TodoItemView, dx: Float) {
        val t = SystemClock.uptimeMillis()
        val listener = shadowOf(row).onTouchListener
        listener.onTouch(row, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 20f, 0))
        listener.onTouch(row, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300f + dx / 2, 20f, 0))
        listener.onTouch(row, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300f + dx, 20f, 0))
    }

    @Test
    fun editsItemsAndSavesThemOnBack() {
        val id = AppTestSupport.saveNote(db, "List", "- [ ] a\n- [v] b", date, Note.Type.todo.name)
        val activity = open(id)

        assertEquals("List", activity.findViewById<EditText>(R.id.creation_todo_title).text.toString())
        // The unchecked a comes first, then an empty row for new input, then the checked b.
        assertEquals(listOf("a", "", "b"), lines(activity))

        // Typing into the empty row turns it into an item, and a new empty row appears after it.
        rows(activity)[1].findViewById<LinedEditText>(R.id.todo_text).setText("c")
        assertEquals(listOf("a", "c", "", "b"), lines(activity))
        // The checkbox on the empty row changes nothing.
        rows(activity)[2].mCheckBox!!.performClick()
        assertEquals(listOf("a", "c", "", "b"), lines(activity))

        // Checking a moves it to the front of the checked items.
        rows(activity)[0].mCheckBox!!.performClick()
        assertEquals(listOf("c", "", "a", "b"), lines(activity))
        // The left swipe moves c one place down, past the empty row, and the right swipe below
        // moves it back up.
        swipe(rows(activity)[0], -300f)
        assertEquals(listOf("", "c", "a", "b"), lines(activity))
        swipe(rows(activity)[1], 300f)
        assertEquals(listOf("c", "", "a", "b"), lines(activity))

        // A long click opens the row's context menu, and its delete item removes a.
        rows(activity)[2].performLongClick()
        activity.onContextItemSelected(RoboMenuItem(TodoItemViewHolder.MENU_DELETE_ID))
        assertEquals(listOf("c", "", "b"), lines(activity))
        rows(activity)[0].performLongClick()
        activity.onContextItemSelected(RoboMenuItem(TodoItemViewHolder.MENU_DELETE_ID))
        // With c deleted the empty row leads, and typing d into it adds a new empty row.
        rows(activity)[0].findViewById<LinedEditText>(R.id.todo_text).setText("d")
        assertEquals(listOf("d", "", "b"), lines(activity))

        activity.findViewById<View>(R.id.creation_copy).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy is the title as a # heading, then one line per item, without the empty row.
        assertEquals("# List\n- [ ] d\n- [v] b", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.creation_date).performClick()
        AppTestSupport.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        AppTestSupport.find(dialog.window!!.decorView, DatePicker::class.java)!!.updateDate(2030, Calendar.MARCH, 4)
        // Confirming the date dialog writes the date to the database at once, before any back
        // press.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
        val chosen = Calendar.getInstance().apply { timeInMillis = db.selectNoteWithId(id)!!.date }
        assertEquals(listOf(2030, Calendar.MARCH, 4), listOf(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH)))

        // Back saves the title and the items as "- [ ]" and "- [v]" lines, again without the empty
        // row.
        activity.findViewById<View>(R.id.creation_back).performClick()
        val saved = db.selectNoteWithId(id)!!
        assertEquals("List", saved.title)
        assertEquals("- [ ] d\n- [v] b", saved.text)
    }

    @Test
    fun anEmptyTodoIsDeletedOnBack() {
        val id = db.addNewNote()
        open(id).onBackPressed()
        assertNull(db.selectNoteWithId(id))
    }
}
