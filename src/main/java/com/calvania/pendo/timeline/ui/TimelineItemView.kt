package com.calvania.pendo.timeline.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.support.v4.app.FragmentManager
import android.support.v7.widget.LinearLayoutCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker
import com.calvania.pendo.CreationActivity
import com.calvania.pendo.MainActivity
import com.calvania.pendo.R
import com.calvania.pendo.constant.CommonConstant
import com.calvania.pendo.model.Note
import com.calvania.pendo.todo.TodoCreationActivity
import com.calvania.pendo.todo.TodoItemView
import com.calvania.pendo.todo.TodoUtil

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Date

class TimelineItemView : LinearLayout {

    /**
     * The view fields are assigned in init, which every constructor calls, so the !! dereferences
     * in bindView hold after construction.
     */
    private var mLeftLinearLayout: LinearLayout? = null
    private var mRightLinearLayout: LinearLayout? = null
    private var mLeftTextView: TextView? = null
    private var mRightTextView: TextView? = null
    private var mLeftCircleImageView: CircleImageView? = null
    private var mRightCircleImageView: CircleImageView? = null
    private var metaVerticalLine: View? = null
    private var mMetaImageView: ImageView? = null
    private var mFragmentManager: FragmentManager? = null
    private var mFrameLayout: FrameLayout? = null
    private var mDeleteIcon: ImageView? = null
    private val todoLines = ArrayList<String>()
    private var numOfUnchecked: Int = 0

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        // The layout is inflated directly into this LinearLayout. The row is then sized to full
        // width and content height before its children are looked up.
        LayoutInflater.from(context).inflate(R.layout.timeline_item_view, this)
        layoutParams = LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        mLeftLinearLayout = findViewById(R.id.timeline_item_left) as LinearLayout
        mLeftCircleImageView = findViewById(R.id.timeline_item_left_thumbnail_pic) as CircleImageView
        mLeftTextView = findViewById(R.id.timeline_item_left_text) as TextView
        mRightLinearLayout = findViewById(R.id.timeline_item_right) as LinearLayout
        mRightTextView = findViewById(R.id.timeline_item_right_text) as TextView
        mRightCircleImageView = findViewById(R.id.timeline_item_right_thumbnail_pic) as CircleImageView
        metaVerticalLine = findViewById(R.id.timeline_item_vertical_line) as View
        mMetaImageView = findViewById(R.id.timeline_item_icon) as ImageView
        mFrameLayout = findViewById(R.id.timeline_item_icon_layout) as FrameLayout
        mDeleteIcon = findViewById(R.id.timeline_item_delete) as ImageView
    }

    fun bindView(isLTR: Boolean, note: Note, thumb: Bitmap?, callback: MainActivity.onUpdateItemCallback, fragmentManager: FragmentManager) {
        mLeftLinearLayout!!.removeAllViews()
        mLeftLinearLayout!!.addView(mLeftCircleImageView)
        mLeftLinearLayout!!.addView(mLeftTextView)

        mRightLinearLayout!!.removeAllViews()
        mRightLinearLayout!!.addView(mRightTextView)
        mRightLinearLayout!!.addView(mRightCircleImageView)

        val visible = if (thumb != null && note.noteType !== Note.Type.todo) View.VISIBLE else View.GONE
        var text = note.text
        if (note.noteType === Note.Type.todo) {
            text = note.title
        } else {
            val summary = note.summary
            val title = note.title
            if (summary != null && summary.isNotEmpty()) {
                text = note.summary
            } else if (title != null && title.isNotEmpty()) {
                text = note.title
            }
        }

        // note.date must be non-null epoch milliseconds. It is formatted with the default locale
        // and time zone.
        val date = Date(note.date!!)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val timeFormat = SimpleDateFormat("HH:mm")
        val dateString = dateFormat.format(date)
        val timeString = timeFormat.format(date)
        this.mFragmentManager = fragmentManager

        // In LTR mode the note content goes left and the time goes right. Otherwise the sides
        // swap, and a mirrored icon background is used.
        if (isLTR) {
            // Set left view & bg
            mLeftCircleImageView!!.visibility = visible
            mLeftCircleImageView!!.setImageBitmap(thumb)
            // Set right view
            mRightCircleImageView!!.visibility = View.GONE

            mLeftTextView!!.text = text
            mLeftTextView!!.setTextColor(resources.getColor(android.R.color.primary_text_light))

            mRightTextView!!.text = getTime(dateString, timeString)
            mRightTextView!!.setTextColor(resources.getColor(android.R.color.tertiary_text_light))
            // bg
            mFrameLayout!!.setBackgroundResource(R.drawable.timeline_icon_bg)
            addTodoViews(mLeftLinearLayout!!, note.id, note.text, note.title, note.noteType, callback)
        } else {
            // Set left view
            mLeftCircleImageView!!.visibility = View.GONE
            // Set right view & bg
            mRightCircleImageView!!.visibility = visible

            mRightCircleImageView!!.setImageBitmap(thumb)

            mLeftTextView!!.text = getTime(dateString, timeString)
            mLeftTextView!!.setTextColor(resources.getColor(android.R.color.tertiary_text_light))
            // Set right view & bg
            mRightTextView!!.text = text
            mRightTextView!!.setTextColor(resources.getColor(android.R.color.primary_text_light))
            mFrameLayout!!.setBackgroundResource(R.drawable.timeline_icon_bg_reverse)
            addTodoViews(mRightLinearLayout!!, note.id, note.text, note.title, note.noteType, callback)
        }
        // Notes dated later than now hide the vertical connector line.
        if (date.after(Date())) {
            metaVerticalLine!!.visibility = View.GONE
        } else {
            metaVerticalLine!!.visibility = View.VISIBLE
        }
        mMetaImageView!!.setImageResource(getIconByNoteType(note.noteType))

        // click to open edit page
        mDeleteIcon!!.visibility = View.GONE
        this.setOnClickListener {
            when (note.noteType) {
                Note.Type.todo -> {
                    val intent = Intent(context, TodoCreationActivity::class.java)
                    intent.putExtra(CommonConstant.EXTRA_NOTE_ID, note.id)
                    intent.putExtra(CommonConstant.EXTRA_NOTE_TYPE, note.type)
                    context.startActivity(intent)
                    return@setOnClickListener
                }
                else -> {}
            }
            val intent = Intent(context, CreationActivity::class.java)
            intent.putExtra(CommonConstant.EXTRA_NOTE_ID, note.id)
            intent.putExtra(CommonConstant.EXTRA_NOTE_TYPE, note.type)
            context.startActivity(intent)
        }
    }

    /**
     * The delete icon reports the note id through onDeleteItem. When requested, a picker opens at
     * the note's current date, and the chosen time is sent as milliseconds through
     * onUpdateTimestamp.
     */
    private fun showDeleteButton(alsoShowDatePicker: Boolean, note: Note, callback: MainActivity.onUpdateItemCallback) {
        mDeleteIcon!!.visibility = View.VISIBLE
        mDeleteIcon!!.setOnClickListener { callback.onDeleteItem(note.id) }

        if (alsoShowDatePicker) {
            val dateMilli = note.date!!
            showDatePicker(Date(dateMilli), object : SlideDateTimeListener() {
                override fun onDateTimeSet(date: Date) {
                    callback.onUpdateTimestamp(note.id, date.time)
                }
            })
        }

    }

    /**
     * Builds the time first, then the date on a new line, each with its own text appearance. With
     * HH:mm (5 chars) and yyyy-MM-dd (10 chars), the spans cover [0,5) and [6,16), and the newline
     * sits at index 5. If either string is empty, it is skipped and no newline is added.
     */
    private fun getTime(dateString: String?, timeString: String?): SpannableStringBuilder {
        val time = SpannableStringBuilder()
        if (timeString != null && !timeString.isEmpty()) {
            append(time, timeString, TextAppearanceSpan(context, R.style.TimelineItemTimeString), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        if (dateString != null && !dateString.isEmpty()) {
            if (time.length > 0) {
                time.append("\n")
            }
            append(time, dateString, TextAppearanceSpan(context, R.style.TimelineItemDateString), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return time
    }

    /**
     * The span covers only the newly appended range, from the old length to the new length. With
     * SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the span's start extends it, but text added at
     * its end does not.
     */
    private fun append(spannableStringBuilder: SpannableStringBuilder, text: CharSequence, what: Any?, flags: Int) {
        val start = spannableStringBuilder.length
        spannableStringBuilder.append(text)
        spannableStringBuilder.setSpan(what, start, spannableStringBuilder.length, flags)
    }

    /**
     * Depends on mFragmentManager, which is set only in bindView, so it must run after a bind.
     */
    private fun showDatePicker(date: Date, listener: SlideDateTimeListener) {
        SlideDateTimePicker.Builder(mFragmentManager)
                .setListener(listener)
                .setInitialDate(date)
                .build()
                .show()
    }

    /**
     * Maps each known note type to its drawable; any other type falls back to the note drawable.
     */
    private fun getIconByNoteType(noteType: Note.Type): Int {
        when (noteType) {
            Note.Type.note -> return R.drawable.note
            Note.Type.todo -> return R.drawable.todo
            Note.Type.journal -> return R.drawable.journal
            Note.Type.calendar -> return R.drawable.calendar
            Note.Type.contact -> return R.drawable.contact
            Note.Type.wechat -> return R.drawable.wechat
            Note.Type.weibo -> return R.drawable.weibo
            Note.Type.facebook -> return R.drawable.facebook
            Note.Type.twitter -> return R.drawable.twitter
            Note.Type.email -> return R.drawable.email
            Note.Type.message -> return R.drawable.message
            else -> return R.drawable.note
        }
    }

    private fun addTodoViews(parentView: LinearLayout, noteId: String, text: String?, title: String, noteType: Note.Type, callback: MainActivity.onUpdateItemCallback) {
        if (noteType == Note.Type.todo && text != null && text.isNotEmpty()) {
            parentView.orientation = LinearLayout.VERTICAL
            todoLines.clear()
            numOfUnchecked = 0
            // The first entry returned by parseTodoList is dropped; only the remaining entries
            // become rows.
            val lines = TodoUtil.parseTodoList(text, title).drop(1)
            lines.indices.forEach { i ->
                val todoUpdateCallback = object : TodoCreationActivity.OnUpdateTodoCallback {
                    override fun onUpdateTodo(entryContent: CharSequence, index: Int) {
                        Log.d("", "Timeline todo onUpdateTodo")
                    }

                    override fun onEnterPressed(currentIndex: Int) {
                        Log.d("", "Timeline todo onEnterPressed")
                    }

                    // The toggled entry is removed and reinserted at the boundary of the unchecked
                    // block, then the count is adjusted. For example, with [A unchecked, B
                    // unchecked, C checked] and a count of 2, checking A gives [B, C] and inserts
                    // at min(2,2)=2, which yields [B, C, A'] and a count of 1.
                    override fun onChecked(newType: TodoUtil.TodoType, entryContent: CharSequence, index: Int) {
                        Log.d("", "Timeline todo onChecked")
                        todoLines.removeAt(index)
                        val realIndex = Math.min(numOfUnchecked, todoLines.size)
                        todoLines.add(realIndex, entryContent.toString())
                        when (newType) {
                            TodoUtil.TodoType.CHECKED, TodoUtil.TodoType.CROSSED -> numOfUnchecked--
                            TodoUtil.TodoType.UNCHECKED -> numOfUnchecked++
                        }
                        // The whole list is turned back into note text and passed to onUpdateText,
                        // so the stored note reflects the new order and states.
                        callback.onUpdateText(noteId, TodoUtil.genNoteText(todoLines))
                    }

                    override fun onLongPressed(index: Int) {
                        Log.d("", "Timeline todo onLongPressed")
                    }
                }
                val item = TodoItemView(true, context, todoUpdateCallback)
                val line = lines[i]
                if (!lines.isEmpty()) {
                    item.bindView(line, i, false)
                    parentView.addView(item)
                    todoLines.add(line)
                    // Only entries parsed as UNCHECKED raise the count; this number sets where
                    // onChecked reinserts toggled entries.
                    if (TodoUtil.getChecked(line) == TodoUtil.TodoType.UNCHECKED) numOfUnchecked++
                }
            }
        } else {
            parentView.orientation = LinearLayout.HORIZONTAL
        }
    }
}
