package com.calvania.pendo.todo

import com.calvania.pendo.model.Note
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodoUtilTest {

    @Test
    fun parseTakesTheTitleFromAHeadingAndPrefixesPlainLines() {
        // A leading "# " line supplies the title and the empty given title goes unused; blank
        // lines vanish and lines that already carry a box keep it. In the next case no heading
        // exists, so "Given" becomes the title and every plain line gains "- [ ] ".
        assertEquals(listOf("Title", "- [ ] a", "- [v] b"), TodoUtil.parseTodoList("# Title\n- [ ] a\n\n- [v] b\n", ""))
        assertEquals(listOf("Given", "- [ ] ab", "- [ ] buy milk", "- [ ] abcdef"), TodoUtil.parseTodoList("ab\nbuy milk\nabcdef", "Given"))
    }

    @Test
    fun prefixesGiveTheItemType() {
        assertEquals(TodoUtil.TodoType.CHECKED, TodoUtil.getChecked("- [x] done"))
        assertEquals(TodoUtil.TodoType.CHECKED, TodoUtil.getChecked("- [v] done"))
        assertEquals(TodoUtil.TodoType.CROSSED, TodoUtil.getChecked("- [-] gone"))
        assertEquals(TodoUtil.TodoType.UNCHECKED, TodoUtil.getChecked("plain line"))
        // A cut-off prefix such as "- [" counts as unchecked, like any line without a box, rather
        // than failing.
        assertEquals(TodoUtil.TodoType.UNCHECKED, TodoUtil.getChecked("- ["))
    }

    @Test
    fun noteTextDropsEmptyItemsAndAllMarkedNeedsNoUncheckedLine() {
        // Items whose text after the box is empty or only spaces are dropped and the rest are
        // joined with single newlines. isTodoAllMarked skips blank lines, but empty text does not
        // count as all marked.
        assertEquals("- [ ] a\n- [v] b", TodoUtil.genNoteText(listOf("- [ ] a", "- [ ] ", "- [ ]    ", "- [v] b")))
        assertTrue(TodoUtil.isTodoAllMarked("- [v] a\n\n- [-] b"))
        assertFalse(TodoUtil.isTodoAllMarked("- [v] a\n- [ ] b"))
        assertFalse(TodoUtil.isTodoAllMarked(""))
    }

    @Test
    fun upcomingUnfinishedTodosAreTheFutureOnesNearestFirst() {
        val now = System.currentTimeMillis()
        fun todo(id: String, date: Long, text: String, type: String = "todo") =
            Note(id, 0, "", date, "", "", "", text, 0.0, type, "", "", "", 0)
        val notes = listOf(
            todo("far", now + 7200000, "- [ ] x"),
            todo("plain", now + 5000000, "- [ ] x", Note.Type.note.name),
            todo("done", now + 4000000, "- [v] x"),
            todo("near", now + 3600000, "- [ ] x"),
            todo("past", now - 1000, "- [ ] x"),
            todo("older", now + 9000000, "- [ ] x"))
        assertEquals(listOf("near", "far"), TodoUtil.upcomingUnfinishedTodos(notes).map { it.id })
    }
}
