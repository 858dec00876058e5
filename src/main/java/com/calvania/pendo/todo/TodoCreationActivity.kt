package com.calvania.pendo.todo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.Toast

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker
import com.calvania.pendo.R
import com.calvania.pendo.components.CreationBottomOptionsAdapter
import com.calvania.pendo.components.CreationBottomOptionsHandler
import com.calvania.pendo.constant.CommonConstant
import com.calvania.pendo.db.LaDB
import com.calvania.pendo.model.Note
import com.calvania.pendo.utils.AnimeUtil
import com.calvania.pendo.utils.NoteSaveUtil

import java.util.Date

class TodoCreationActivity : FragmentActivity() {
 
  private var mCreateTitle: EditText? = null
  private var mBackButton: ImageView? = null
  private var mCopyButton: ImageView? = null
  private var mDateButton: ImageView? = null
  private var mRecyclerView: RecyclerView? = null

  private var mAdapter: TodoListAdapter? = null
  private val todoLines = ArrayList<String>()
  private var mLaDB: LaDB? = null
  private var mNote: Note? = null

  // boundary between unchecked items (plus the new-item line) and checked items
  private var numOfUnchecked: Int = 0
  /**
   * Read from the intent; forwarded to NoteSaveUtil.updateDb and cleared after the save that
   * happens on open.
   */
  private var mHasEdited: Boolean = false

  private var switchButton: ImageView? = null
  private var mBottomOptionsMenu: GridView? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.creation_todo)

    mCreateTitle = findViewById(R.id.creation_todo_title)
    mRecyclerView = findViewById(R.id.creation_todo_list)
    mRecyclerView!!.layoutManager = LinearLayoutManager(this)
    mBackButton = findViewById(R.id.creation_back)
    mCopyButton = findViewById(R.id.creation_copy)
    mDateButton = findViewById(R.id.creation_date)

    switchButton = findViewById(R.id.creation_more_options)
    setupButtons()

    setupRecyclerViewAdapter()

    mLaDB = LaDB(this)

    // ready to receive and draw existing note
    val rawId = intent.getStringExtra(CommonConstant.EXTRA_NOTE_ID)
    mHasEdited = intent.getBooleanExtra(CommonConstant.EXTRA_NOTE_HAS_EDITED, false)

    // A missing or empty id finishes the activity before mNote, the bottom menu or the context
    // menu are set up.
    if (rawId == null || rawId.isEmpty()) {
      Log.d("", "Expect note")
      finish()
    } else {
      mNote = mLaDB!!.selectNoteWithId(rawId)
      mNote!!.type = Note.Type.todo.name
      prefillFromNote()
      setupBottomOptionMenu()
      registerForContextMenu(mRecyclerView)
      if (mHasEdited) {
        // The note arrived already edited, so it is saved right away, with no delete when empty.
        saveNote(false)
        mHasEdited = false
      }
    }
  }

  private fun prefillFromNote() {
    val body = mNote!!.text
    val title = mNote!!.title
    val todoLines = TodoUtil.parseTodoList(body, title)

    mCreateTitle!!.setText(todoLines[0])
    createTodoItems(todoLines.drop(1))
  }

  private fun setupRecyclerViewAdapter() {
    mAdapter = TodoListAdapter(object : OnUpdateTodoCallback {
      override fun onUpdateTodo(entryContent: CharSequence, index: Int) {
        todoLines[index] = entryContent.toString()
        // Typing into the blank line turns it into a real item, so a fresh blank is added below it
        // and the boundary moves. With A, B and a blank at 2, editing index 2 adds a blank at 3
        // and sets numOfUnchecked to 3; focus stays on index 2.
        if (index == numOfUnchecked) {
          todoLines.add(index + 1, TodoUtil.TodoType.UNCHECKED.todoPrefix())
          numOfUnchecked++
          mAdapter!!.mFocusIndex = index
          mAdapter!!.resetTodoItems(todoLines)
        } else {
          mAdapter!!.silentResetTodoItems(todoLines)
        }
      }

      override fun onChecked(newType: TodoUtil.TodoType, entryContent: CharSequence, index: Int) {
        // reset this line
        todoLines.removeAt(index)
        // Reinserts the line at the boundary, capped at the shortened size. With A, B, blank, C
        // and numOfUnchecked 2, checking B gives A, blank, B, C and a count of 1. Unchecking C
        // then gives A, C, blank, B and a count of 2. Other types leave the count alone.
        val bottomDone = Math.min(numOfUnchecked, todoLines.size)
        todoLines.add(bottomDone, entryContent.toString())
        if (newType == TodoUtil.TodoType.CHECKED || newType == TodoUtil.TodoType.CROSSED) {
          numOfUnchecked--
        } else if (newType == TodoUtil.TodoType.UNCHECKED) {
          numOfUnchecked++
        }
        mAdapter!!.resetTodoItems(todoLines)
      }

      override fun onEnterPressed(currentIndex: Int) {
      }

      override fun onLongPressed(index: Int) {

      }
    })
    mRecyclerView!!.adapter = mAdapter
  }

  override fun onContextItemSelected(item: MenuItem): Boolean {
    val menuPosition: Int
    try {
      // The position is read from the adapter; any exception falls back to the default handling
      // instead of crashing.
      menuPosition = mAdapter!!.menuPosition
    } catch (e: Exception) { // Suppress crash
      Log.d("", e.localizedMessage, e)
      return super.onContextItemSelected(item)
    }

    return if (item.itemId == TodoItemViewHolder.MENU_DELETE_ID) {
      if (todoLines.size > menuPosition) {
        // deleting bullet point; an unchecked one also moves the blank line's index up
        todoLines.removeAt(menuPosition)
        // Removing a line above the blank shifts the blank up one, so the boundary must follow it.
        if (menuPosition < numOfUnchecked) numOfUnchecked--
        mAdapter!!.resetTodoItems(todoLines)
        true
      } else super.onContextItemSelected(item)
    } else super.onContextItemSelected(item)
  }

  override fun onBackPressed() {
    // Leaving by back passes true for shouldDeleteOnEmpty, unlike the other saves.
    saveNote(true)
    super.onBackPressed()
  }

  private fun setupButtons() {
    mBackButton!!.setOnClickListener { onBackPressed() }
    switchButton!!.setOnClickListener {
      AnimeUtil.spinView(switchButton!!, true, false, false)
      // mBottomOptionsMenu is only assigned in setupBottomOptionMenu, which runs after this
      // listener is set.
      if (mBottomOptionsMenu!!.visibility == View.GONE) {
        mBottomOptionsMenu!!.visibility = View.VISIBLE
      } else {
        mBottomOptionsMenu!!.visibility = View.GONE
      }
    }
    mCopyButton!!.setOnClickListener { copyContent() }
    mDateButton!!.setOnClickListener { openChangeDateFragment() }
  }

  private fun genNoteTitle(): String {
    return if (mCreateTitle!!.text != null) mCreateTitle!!.text.toString() else ""
  }

  private fun genNoteMediaIDs(): String {
    return mNote!!.mediaIDs
  }

  private fun saveNote(shouldDeleteOnEmpty: Boolean) {
    val title = genNoteTitle()
    val noteTxt = TodoUtil.genNoteText(todoLines)
    val mediaIds = genNoteMediaIDs()
    NoteSaveUtil.updateDb(mLaDB!!, title, noteTxt, mediaIds, mNote!!, mHasEdited, shouldDeleteOnEmpty)
    // Run after every save, so reminders follow the note as it is now stored.
    TodoUtil.rescheduleUpcomingTodoNotif(this, null)
  }

  private fun copyContent() {
    val title = if (mCreateTitle!!.text != null) "# " + mCreateTitle!!.text.toString() else ""

    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("Pendo todo content", title + "\n" + TodoUtil.genNoteText(todoLines))
    clipboard.primaryClip = clip
    Toast.makeText(applicationContext, R.string.copied, Toast.LENGTH_SHORT).show()
  }

  private fun openChangeDateFragment() {
    // The picker opens at the note's current timestamp; choosing a time updates the in-memory note
    // and only the date column in the database.
    SlideDateTimePicker.Builder(supportFragmentManager)
        .setListener(object : SlideDateTimeListener() {
          override fun onDateTimeSet(date: Date) {
            mNote!!.date = date.time
            mLaDB!!.updateNoteDateTs(mNote!!.id, mNote!!.date!!)
          }
        })
        .setInitialDate(Date(mNote!!.date!!))
        .build()
        .show()
  }

  private fun createTodoItems(lines: List<String>) {
    // Counts UNCHECKED lines and inserts the blank at that count. For example, three unchecked
    // lines followed by one checked line give a count of 3 and a blank at index 3.
    todoLines.addAll(lines)

    numOfUnchecked = 0
    for (line in todoLines) {
      if (TodoUtil.getChecked(line) == TodoUtil.TodoType.UNCHECKED) numOfUnchecked++
    }
    todoLines.add(numOfUnchecked, TodoUtil.TodoType.UNCHECKED.todoPrefix())
    mAdapter!!.resetTodoItems(todoLines)
  }

  private fun setupBottomOptionMenu() {
    mBottomOptionsMenu = findViewById(R.id.bottom_menu_grid_view)
    val adapter = CreationBottomOptionsAdapter(mNote!!.noteType, applicationContext)
    mBottomOptionsMenu!!.adapter = adapter
    mBottomOptionsMenu!!.onItemClickListener = object : AdapterView.OnItemClickListener {
      override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The note is saved before leaving, so the target screen loads the current text by id.
        saveNote(false)
        val option = adapter.getItem(position).label
        var intent = CreationBottomOptionsHandler.handleOptionClick(option, applicationContext)
        intent.putExtra(CommonConstant.EXTRA_NOTE_ID, mNote!!.id)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (option == "Share") {
          var noteText = genNoteTitle()
          noteText += if (noteText.isNotEmpty()) TodoUtil.NEWLINE else ""
          noteText += TodoUtil.genNoteText(todoLines)
          if (!noteText.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, noteText)
            intent = Intent.createChooser(intent, getString(R.string.share))
          } else {
            Toast.makeText(this@TodoCreationActivity, R.string.nothingToShare, Toast.LENGTH_SHORT).show()
            return
          }
        }
        startActivity(intent)
        if (option != "Share") {
          finish()
        }
      }
    }
  }

  interface OnUpdateTodoCallback {
    // for updating the todo with new text
    fun onUpdateTodo(entryContent: CharSequence, index: Int)

    // for updating the todo safely with a checked type
    fun onChecked(newType: TodoUtil.TodoType, entryContent: CharSequence, index: Int)

    fun onEnterPressed(currentIndex: Int)
    fun onLongPressed(index: Int)
  }
}
