package com.calvania.pendo.todo

import android.content.Context
import android.util.Log
import com.calvania.pendo.db.LaDB
import com.calvania.pendo.model.Note
import com.calvania.pendo.utils.ModelUtil
import java.util.Date

object TodoUtil {

    val NEWLINE = "\n"
    val SEPARATOR = "-"

    enum class TodoType private constructor(internal var defaultPrefix: String) {
        UNCHECKED("- [ ] "),
        CHECKED("- [v] "),
        CROSSED("- [-] ");

        fun todoPrefix(): String {
            return defaultPrefix
        }
    }

    val PREFIX_LENGTH = 6

    fun rescheduleUpcomingTodoNotif(ctx: Context, notes: List<Note>?) {
        val notifier = Notifier()
        notifier.cancelAlarm(ctx)
        val allNotes: List<Note>? = notes ?: LaDB(ctx).selectNotes()
        if (allNotes == null) {
            assert(false)
            return
        }

        val allUnfinished = upcomingUnfinishedTodos(allNotes)
        if (allUnfinished.isEmpty()) {
            return
        }
        // get the first one
        val note = allUnfinished.first()
        notifier.setAlarm(NotifData(note.id, note.text, note.date, null, null), ctx)
    }

    fun upcomingUnfinishedTodos(notes: List<Note>): List<Note> {
        val upcomingUnfinished = ArrayList<Note>()
        val nowDate = Date().time
        Log.d("", "now:$nowDate")
        for (note in notes) {
            if (note.type != "todo")
                continue
            Log.d("", "note date:" + note.date);
            if (note.date < nowDate)
                break
            if (!isTodoAllMarked(note.text)) {
                upcomingUnfinished.add(note)
            }
        }
        return upcomingUnfinished.reversed()
    }

    /**
     * Empty text counts as unmarked, while text made only of newlines splits to nothing and counts
     * as marked; a line without a known prefix counts as unchecked.
     */
    fun isTodoAllMarked(todoText: String): Boolean {
        if (todoText.isEmpty())
            return false
        for (s in todoText.split(NEWLINE.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
            if (s.isNotEmpty() && getChecked(s) == TodoType.UNCHECKED) {
                return false
            }
        }
        return true
    }

    fun genNoteText(todoLines: List<String>): String {
        val text = StringBuilder()
        var isFirst = true
        for (line in todoLines) {
            val stripped = prefixStripped(line)
            // A line whose text after the first six characters is blank is dropped, so a bare "- [
            // ] " disappears, while kept lines keep their prefix.
            if (stripped.trim().trim { it <= ' ' }.isNotEmpty()) {
                text.append((if (isFirst) "" else NEWLINE) + line)
                isFirst = false
            }
        }
        return text.toString()
    }

    /**
     * The returned list always holds the title, possibly empty, at index 0; when no explicit title
     * is given, ModelUtil may take one from the text and the remaining text is parsed.
     */
    fun parseTodoList(rawText: String, explicitTitle: String): List<String> {
        var text = rawText
        var title = explicitTitle
        val todoList = ArrayList<String>()
        if (title.isEmpty()) {
            val titleText = ModelUtil.extractTitleFromText(text)
            if (titleText.first.isNotEmpty()) {
                title = titleText.first
                text = titleText.second
            }
        }
        todoList.add(title)
        for (td in text.split(NEWLINE.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
            // Only a known todo prefix is stripped; any other line is a plain item.
            val hasPrefix = td.startsWith(TodoType.UNCHECKED.todoPrefix()) || getChecked(td) != TodoType.UNCHECKED
            val td_trim = if (hasPrefix) prefixStripped(td) else td
            if (td_trim.isNotEmpty()) {
                // Lines with a todo prefix are kept unchanged; plain lines get the unchecked prefix.
                todoList.add(if (hasPrefix) td else TodoType.UNCHECKED.todoPrefix() + td)
            }
        }
        return todoList
    }


    /**
     * @return type matching the prefix: "- [ ] " unchecked, "- [v] " or "- [x] " checked, "- [-] " crossed
     * todoItems with any other prefix will be deemed Unchecked
     */
    fun getChecked(todoItem: String): TodoType {
        // Lines shorter than six characters cannot hold a prefix.
        if (todoItem.length < PREFIX_LENGTH) {
            return TodoType.UNCHECKED
        }
        val prefix = todoItem.substring(0, PREFIX_LENGTH)
        return when {
            TodoType.UNCHECKED.todoPrefix() == prefix -> TodoType.UNCHECKED
            TodoType.CHECKED.todoPrefix() == prefix || "- [x] " == prefix -> TodoType.CHECKED
            TodoType.CROSSED.todoPrefix() == prefix -> TodoType.CROSSED
            // once we encounter a todoItem not in any backed in format, then we treat it as no prefixList
            else -> TodoType.UNCHECKED
        }
    }


    /**
     * The first six characters are removed without checking them, e.g. "buy milk" gives "lk";
     * shorter text is returned unchanged.
     */
    fun prefixStripped(todoItem: String): String {
        return if (todoItem.length >= PREFIX_LENGTH) {
            todoItem.substring(PREFIX_LENGTH)
        } else todoItem
    }
}
