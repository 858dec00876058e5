package com.calvania.pendo.todo

import android.support.v7.widget.RecyclerView
import android.view.ContextMenu
import android.view.View

import com.calvania.pendo.R

class TodoItemViewHolder(val view: TodoItemView) : RecyclerView.ViewHolder(view), View.OnCreateContextMenuListener {


    private var mOnBind: Boolean = false
    /**
     * Set by the adapter on every bind.
     */
    var pos: Int = 0

    init {
        view.setOnCreateContextMenuListener(this)
    }

    fun bindView(todoItem: String, index: Int, shouldRequestFocus: Boolean) {
        view.bindView(todoItem, index, shouldRequestFocus)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        // Clearing first keeps the delete entry from appearing twice if the menu is built again.
        menu.clear()
        menu.add(1, MENU_DELETE_ID, 0, R.string.delete)
    }

    companion object {

        /**
         * Readable from anywhere but writable only here.
         */
        var MENU_DELETE_ID = 10
            private set
    }
}
