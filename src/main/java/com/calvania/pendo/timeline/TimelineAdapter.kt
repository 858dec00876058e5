/*
 * Shows a list of notes as a RecyclerView timeline, with one TimelineItemView row per note. Each
 * bind passes the holder the note, a thumbnail loaded from mLaDB, a flag that alternates the row
 * layout and the update callback. A long press on a row records that row's position and note in
 * menuPosition and menuNote. refreshItems replaces the whole list and redraws every row.
 */
package com.calvania.pendo.timeline

import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.calvania.pendo.MainActivity
import com.calvania.pendo.db.LaDB
import com.calvania.pendo.model.Note
import com.calvania.pendo.timeline.ui.TimelineItemView

/**
 * The interface between the timeline (recyclerView) and the collection of notes.
 */
class TimelineAdapter(
        private val mLaDB: LaDB, private var mNotes: List<Note>?,
        private val mOnUpdateItemCallback: MainActivity.onUpdateItemCallback,
        private val mFragmentManager: FragmentManager)
    : RecyclerView.Adapter<TimelineItemViewHolder>() {

    /**
     * Set only by the long-press listener and never reset, so they keep the last pressed row until
     * the next long press.
     */
    var menuPosition:Int = 0;
    var menuNote:Note? = null;
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimelineItemViewHolder {

        val view = TimelineItemView(parent.context); // creates the row view
        return TimelineItemViewHolder(view, mFragmentManager)
    }

    override fun onBindViewHolder(holder: TimelineItemViewHolder?, position: Int) {
        if (position < 0 || position >= itemCount) return
        val note = mNotes!![position]

        // Even positions pass true as isLTR and odd positions pass false, so rows alternate; for
        // example, position 3 gives 3 % 2 == 1, which is false.
        holder!!.bindView(position % 2 == 0, note, note.getThumb(mLaDB), mOnUpdateItemCallback)

        holder.itemView.setOnLongClickListener {
            menuPosition = position;
            menuNote = note;
            // Returning false leaves the long press unconsumed, so the view still goes on to open
            // the context menu that the holder registered.
            false;
        }
    }



    override fun onViewRecycled(holder: TimelineItemViewHolder?) {
        // Clears the listener so that a recycled holder drops the lambda capturing its old
        // position and note before it is rebound.
        holder!!.itemView.setOnLongClickListener(null)
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int {
        return mNotes!!.size
    }

    /**
     * Refresh the list of notes in the TimelineAdapter
     */
    fun refreshItems(newNoteItems: List<Note>) {
        // notifyDataSetChanged rebinds every visible row because no per-item diff is computed.
        mNotes = newNoteItems
        notifyDataSetChanged()
    }
}
