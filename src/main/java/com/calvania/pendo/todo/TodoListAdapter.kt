package com.calvania.pendo.todo

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.ViewGroup

import java.util.ArrayList

class TodoListAdapter(val onUpdateTodoCallback: TodoCreationActivity.OnUpdateTodoCallback) : RecyclerView.Adapter<TodoItemViewHolder>() {
    var mFocusIndex: Int = 0
    var menuPosition: Int = 0
    /**
     * True only while onBindViewHolder runs, so a reset that arrives during a bind replaces the
     * data without calling notifyDataSetChanged.
     */
    private var mOnBind: Boolean = false
    private val todoLines = ArrayList<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TodoItemViewHolder {
        val view = TodoItemView(false, parent.context, onUpdateTodoCallback)
        return TodoItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: TodoItemViewHolder?, position: Int) {
        if (position < 0 || position >= itemCount) {
            Log.d("", "what")
            return
        }

        mOnBind = true
        holder!!.pos = position
        holder.bindView(todoLines[position], position, mFocusIndex == position)
        // Returning false lets the long press go on to open the context menu after the position is
        // recorded.
        holder.itemView.setOnLongClickListener {
            menuPosition = position
            false
        }

        mOnBind = false
    }


    override fun getItemCount(): Int {
        return todoLines.size
    }

    override fun onViewRecycled(holder: TodoItemViewHolder?) {
        super.onViewRecycled(holder)
    }

    fun resetTodoItems(newTodoLines: List<String>) {
        todoLines.clear()
        todoLines.addAll(newTodoLines)
        if (!mOnBind)
            notifyDataSetChanged()

    }

    /**
     * Doesn't notify the RecyclerView; the caller must refresh it if the rows should change.
     */
    fun silentResetTodoItems(newTodoList: List<String>) {
        todoLines.clear()
        todoLines.addAll(newTodoList)
    }
}
