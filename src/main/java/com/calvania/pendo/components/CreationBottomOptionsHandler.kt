package com.calvania.pendo.components

import android.content.Context
import android.content.Intent

import com.calvania.pendo.CreationActivity
import com.calvania.pendo.constant.CommonConstant
import com.calvania.pendo.model.Note
import com.calvania.pendo.todo.TodoCreationActivity

object CreationBottomOptionsHandler {
    fun handleOptionClick(label: String, context: Context): Intent {
        return when (label) {
            "Note" -> {
                val noteIntent = Intent(context, CreationActivity::class.java)
                // The type is passed as the enum's name string, not as the enum itself.
                noteIntent.putExtra(CommonConstant.EXTRA_NOTE_TYPE, Note.Type.note.name)
                noteIntent.putExtra(CommonConstant.EXTRA_NOTE_HAS_EDITED, true)
                noteIntent
            }
            "Todo" -> {
                val todoIntent = Intent(context, TodoCreationActivity::class.java)
                todoIntent.putExtra(CommonConstant.EXTRA_NOTE_HAS_EDITED, true)
                todoIntent
            }
            "Share" -> {
                // No text extra is added, so any content to share has to be put on this intent
                // afterwards.
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "text/plain"
                shareIntent
            }
            "Journal" -> {
                val journalIntent = Intent(context, CreationActivity::class.java)
                journalIntent.putExtra(CommonConstant.EXTRA_NOTE_TYPE, Note.Type.journal.name)
                journalIntent.putExtra(CommonConstant.EXTRA_NOTE_HAS_EDITED, true)
                journalIntent
            }
            else -> Intent()
        }
    }
}
