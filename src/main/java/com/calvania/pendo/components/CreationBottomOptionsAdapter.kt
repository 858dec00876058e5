/*
 * Builds the option list for the bottom menu shown while creating a note, and renders each option
 * as a centered TextView with its icon above its label. The note type decides the first two
 * entries, which are the two other creation types, and Share always comes last. The labels are the
 * same strings that CreationBottomOptionsHandler matches on to choose an intent.
 */
package com.calvania.pendo.components

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.calvania.pendo.R
import com.calvania.pendo.model.Note

class CreationBottomOptionsAdapter(noteType: Note.Type, private val mContext: Context) : BaseAdapter() {
    private val mOptionsList = ArrayList<Option>()

    init {
        setupOptionsList(noteType)
    }

    fun setupOptionsList(noteType: Note.Type) {
        mOptionsList.clear()
        if (noteType === Note.Type.journal) {
            mOptionsList.add(Option(R.drawable.note, "Note"))
            mOptionsList.add(Option(R.drawable.todo, "Todo"))
        } else if (noteType === Note.Type.todo) {
            mOptionsList.add(Option(R.drawable.journal, "Journal"))
            mOptionsList.add(Option(R.drawable.note, "Note"))
        } else {
            mOptionsList.add(Option(R.drawable.journal, "Journal"))
            mOptionsList.add(Option(R.drawable.todo, "Todo"))
        }

        mOptionsList.add(Option(R.drawable.share, "Share"))
    }

    override fun getCount(): Int {
        return mOptionsList.size
    }

    override fun getItem(position: Int): Option {
        return mOptionsList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView is assumed to be a TextView. Every property is set again on each
        // call, so a reused view keeps nothing from its previous position.
        val view = convertView as TextView? ?: TextView(mContext)
        view.text = getItem(position).label
        view.gravity = Gravity.CENTER_HORIZONTAL
        view.setTextColor(mContext.resources.getColor(android.R.color.primary_text_light))
        // The size is read in pixels and applied as COMPLEX_UNIT_PX, so it is not scaled a second
        // time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.resources.getDimensionPixelSize(R.dimen.creation_bottom_option_menu_text_size).toFloat())
        // The drawable goes in the top slot, which places the icon above the label.
        view.setCompoundDrawablesWithIntrinsicBounds(0, getItem(position).resId, 0, 0)
        return view
    }

    class Option(var resId: Int, var label: String)
}
