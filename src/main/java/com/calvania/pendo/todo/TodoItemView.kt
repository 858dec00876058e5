package com.calvania.pendo.todo

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.LinearLayoutCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.calvania.pendo.R
import com.calvania.pendo.components.LinedEditText
import com.calvania.pendo.components.SwipeTouchListener

class TodoItemView(private val mIsMiniMode: Boolean, context: Context, private val mOnUpdateTodoCallback: TodoCreationActivity.OnUpdateTodoCallback?) : LinearLayout(context) {
    /**
     * Assigned in init() from the inflated layout, so it is non-null for the rest of the view's
     * life.
     */
    private var mEditText: LinedEditText? = null
    var mCheckBox: ImageView? = null
    /**
     * Null until the first bindView; getDrawableByType throws if it is still null.
     */
    private var mTodoType: TodoUtil.TodoType? = null
    /**
     * Kept in step with the edit field by afterTextChanged; the checkbox ignores taps while this
     * is null or empty.
     */
    private var mContent: String? = null
    private var mIndex: Int = 0

    /**
     * Each text change reports the full text with the UNCHECKED prefix, which matches bindView
     * making only unchecked rows focusable in full mode.
     */
    private val mTextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (mEditText!!.getText() != null && mOnUpdateTodoCallback != null) {
                mOnUpdateTodoCallback.onUpdateTodo(TodoUtil.TodoType.UNCHECKED.todoPrefix() + mEditText!!.getText(), mIndex)
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            mContent = s.toString()
        }
    }

    init {
        init()
    }

    private fun init() {
        val inflater = LayoutInflater.from(getContext())
        if (mIsMiniMode) {
            inflater.inflate(R.layout.todo_item_view_mini, this)
        } else {
            inflater.inflate(R.layout.todo_item_view, this)
        }
        setLayoutParams(LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        mEditText = findViewById(R.id.todo_text)
        mCheckBox = findViewById(R.id.todo_checkbox)
        // A tap toggles the type: CHECKED or CROSSED becomes UNCHECKED, and anything else becomes
        // CHECKED. For example, an unchecked "milk" is reported as onChecked(CHECKED, CHECKED
        // prefix + "milk", index).
        mCheckBox!!.setOnClickListener {
            if (mContent != null && mContent!!.length != 0) {
                if (mOnUpdateTodoCallback != null) {
                    mOnUpdateTodoCallback.onChecked(getNewTodoType(mTodoType), getNewTodoType(mTodoType).todoPrefix() + mEditText!!.getText(), mIndex)
                }
            }
        }
        // Only an Enter key-down is consumed and reported, so the field doesn't handle that Enter
        // itself; all other keys return false and reach the field normally.
        mEditText!!.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                mOnUpdateTodoCallback!!.onEnterPressed(mIndex)
                true
            } else {
                false
            }
        }
        // Mini rows get no swipe handling.
        if (!mIsMiniMode) {
            setTouchListener()
        }

    }

    /**
     * Splits the stored string into its type and its prefix-free text, then refreshes the checkbox
     * image, the text, the focusability and the line drawing.
     */
    fun bindView(todo: String, index: Int, shouldRequestFocus: Boolean) {
        mTodoType = TodoUtil.getChecked(todo)
        mContent = TodoUtil.prefixStripped(todo)
        mIndex = index

        mCheckBox!!.setImageDrawable(getDrawableByType(mTodoType))

        // The watcher is detached while the text is set programmatically, so binding doesn't
        // report a spurious update; it is re-added further down.
        mEditText!!.removeTextChangedListener(mTextWatcher)
        mEditText!!.setText(mContent)
        // Only unchecked rows in full mode can be edited.
        val isFocusAble = !mIsMiniMode && mTodoType == TodoUtil.TodoType.UNCHECKED
        mEditText!!.setFocusableInTouchMode(isFocusAble)
        mEditText!!.setFocusable(isFocusAble)

        if (shouldRequestFocus) {
            // Places the cursor after the last character before taking focus.
            mEditText!!.setSelection(mEditText!!.text.length)
            mEditText!!.requestFocus()
        }
        mEditText!!.addTextChangedListener(mTextWatcher)

        // Drawing is switched on for CHECKED and CROSSED rows, with a colour chosen by type.
        mEditText!!.shouldDraw(mTodoType != TodoUtil.TodoType.UNCHECKED, getDrawColor(mTodoType!!))
    }


    private fun getDrawableByType(todoType: TodoUtil.TodoType?): Drawable {
        if (todoType == null) {
            throw IllegalArgumentException("Unsupported type!")
        }

        when (todoType) {
            TodoUtil.TodoType.CHECKED -> return getContext().getResources().getDrawable(R.drawable.checked)
            TodoUtil.TodoType.UNCHECKED -> return getContext().getResources().getDrawable(R.drawable.unchecked)
            TodoUtil.TodoType.CROSSED -> return getContext().getResources().getDrawable(R.drawable.crossed)
        }
        throw IllegalArgumentException("Unsupported type!")
    }

    /**
     * Returns Android colour resource ids: green for UNCHECKED and CHECKED, red for CROSSED.
     */
    private fun getDrawColor(todoType: TodoUtil.TodoType): Int {
        when (todoType) {
            TodoUtil.TodoType.UNCHECKED, TodoUtil.TodoType.CHECKED -> return android.R.color.holo_green_dark
            TodoUtil.TodoType.CROSSED -> return android.R.color.holo_red_dark
            else -> throw IllegalArgumentException("Unsupported type!")
        }
    }

    /**
     * A null old type maps to CHECKED, like UNCHECKED does.
     */
    private fun getNewTodoType(oldTodoType: TodoUtil.TodoType?): TodoUtil.TodoType {
        when (oldTodoType) {
            TodoUtil.TodoType.CHECKED, TodoUtil.TodoType.CROSSED -> return TodoUtil.TodoType.UNCHECKED
            else -> return TodoUtil.TodoType.CHECKED
        }
    }

    private fun setTouchListener() {
        setOnTouchListener(object : SwipeTouchListener(getContext()) {
            // A left swipe turns UNCHECKED into CROSSED and any other type into UNCHECKED. For
            // example, a CROSSED row swiped left becomes UNCHECKED.
            override fun onSwipeLeft() {
                super.onSwipeLeft()

                if (mEditText!!.getText() != null && mOnUpdateTodoCallback != null) {
                    var todoType = TodoUtil.TodoType.UNCHECKED
                    if (mTodoType == TodoUtil.TodoType.UNCHECKED) {
                        todoType = TodoUtil.TodoType.CROSSED
                    }

                    mOnUpdateTodoCallback.onChecked(todoType, todoType.todoPrefix() + mEditText!!.getText(), mIndex)
                }
            }

            // A right swipe only restores rows to UNCHECKED; an already unchecked row reports
            // nothing.
            override fun onSwipeRight() {
                super.onSwipeRight()

                if (mEditText!!.getText() != null && mOnUpdateTodoCallback != null) {
                    if (mTodoType != TodoUtil.TodoType.UNCHECKED) {
                        val todoType = TodoUtil.TodoType.UNCHECKED
                        mOnUpdateTodoCallback.onChecked(todoType, todoType.todoPrefix() + mEditText!!.getText(), mIndex)
                    }
                }
            }
        })
    }
}
