/*
 * Converts a Date to a Calendar in the default time zone.
 */
@file:JvmName("NotifierKt")

package com.calvania.pendo.todo

import java.util.Calendar
import java.util.Date

fun Date.toCalendar(): Calendar {
    val cal = Calendar.getInstance()
    cal.time = this
    return cal
}
