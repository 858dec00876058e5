package com.calvania.pendo.timeline

import android.graphics.Bitmap
import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.ContextMenu
import android.view.View
import com.calvania.pendo.MainActivity
import com.calvania.pendo.R
import com.calvania.pendo.model.Note
import com.calvania.pendo.timeline.ui.TimelineItemView

/**
 * This class is the viewHolder for Recycler View
 * Displays each card of timeline
 */
class TimelineItemViewHolder(private val mTimelineItemView: TimelineItemView, private val mFragmentManager: FragmentManager)
    : RecyclerView.ViewHolder(mTimelineItemView), View.OnCreateContextMenuListener {

    /**
     * Each card opens its own context menu on long-press.
     */
    init {
        mTimelineItemView.setOnCreateContextMenuListener(this)
    }

    /**
     * Given a Note and other params, bind those params to all widgets (views) in the parent TimelineItemView
     */
    fun bindView(isLTR: Boolean, note: Note, thumb: Bitmap?, onUpdateItemCallback: MainActivity.onUpdateItemCallback) {
       mTimelineItemView.bindView(isLTR, note, thumb, onUpdateItemCallback, mFragmentManager)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        // Clear first so items are not added twice if the menu is built again.
        menu.clear()
        // The group numbers keep the two items in separate groups.
        menu.add(0, MENU_CHANGE_DATE_ID, 0, R.string.changeDate)
        menu.add(1, MENU_DELETE_ID, 0, R.string.delete)
    }

    companion object {
        /**
         * These ids tell the selection handler which item was picked, so they must stay distinct.
         */
        val MENU_CHANGE_DATE_ID = 10
        val MENU_DELETE_ID = 11
    }
}
