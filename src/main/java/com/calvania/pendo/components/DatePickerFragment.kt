/*
 * Shows a holo-light date picker that opens on today's date and reports the chosen day as epoch
 * milliseconds through an OnDatePickerClicked listener. setOnDatePickerClicked has to be called
 * before a date is picked, because onDateSet dereferences the listener with !!.
 */
package com.calvania.pendo.components

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.DatePicker

import java.util.Calendar

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
    private var mOnDatePickerClicked: OnDatePickerClicked? = null

    interface OnDatePickerClicked {
        fun onSelect(updateTimeStamp: Long)

        fun onCancel()
    }

    fun setOnDatePickerClicked(onDatePickerClicked: OnDatePickerClicked) {
        mOnDatePickerClicked = onDatePickerClicked
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current date as the default date in the picker
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // Create a new instance of DatePickerDialog and return it
        return DatePickerDialog(activity, DatePickerDialog.THEME_HOLO_LIGHT, this, year, month, day)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        val c = Calendar.getInstance()
        // The month is 0-based, as the picker passes it. This overload sets only year, month, day,
        // hour and minute, so the time becomes 00:mm with seconds and milliseconds left as
        // getInstance() returned them.
        c.set(year, month, dayOfMonth, 0, 0)
        mOnDatePickerClicked!!.onSelect(c.timeInMillis)
    }
}
