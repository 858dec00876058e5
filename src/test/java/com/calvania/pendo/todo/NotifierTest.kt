package com.calvania.pendo.todo

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.support.v4.app.NotificationCompat
import com.calvania.pendo.AppTestSupport
import com.calvania.pendo.constant.CommonConstant
import com.calvania.pendo.db.LaDB
import com.calvania.pendo.model.Note
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NotifierTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = LaDB(app)
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    private fun saveTodo(text: String, date: Long) = AppTestSupport.saveNote(db, "", text, date, Note.Type.todo.name)

    private fun saveFromEditor(id: String) {
        val intent = Intent(app, TodoCreationActivity::class.java).putExtra(CommonConstant.EXTRA_NOTE_ID, id)
        Robolectric.buildActivity(TodoCreationActivity::class.java, intent).setup().get().onBackPressed()
    }

    @Test
    fun savingATodoSetsAnAlarmWhoseNotificationSetsTheNext() {
        val soon = System.currentTimeMillis() + 1500
        val later = System.currentTimeMillis() + 3600 * 1000L
        saveTodo("- [ ] call Ann", soon)
        val laterId = saveTodo("- [ ] pay rent", later)
        saveFromEditor(laterId)

        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(soon, alarm.triggerAtTime)

        Thread.sleep(soon - System.currentTimeMillis() + 100)
        // Sending the alarm's PendingIntent runs what the alarm would trigger.
        alarm.operation!!.send()
        AppTestSupport.idle()

        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Todo approaching", posted.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        assertEquals("- [ ] call Ann", posted.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        assertEquals(later, alarms.nextScheduledAlarm!!.triggerAtTime)
    }

    @Test
    fun reminderDataCrossesAParcelWhateverFieldsAreUnset() {
        for (data in listOf(NotifData("a", "one time", 1234L, null, null), NotifData("b", "weekly", null, listOf("Mon", "Fri"), "09:30 PM"))) {
            val parcel = Parcel.obtain()
            data.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            // assertEquals relies on NotifData's equals, so the null fields are compared too.
            assertEquals(data, NotifData.CREATOR.createFromParcel(parcel))
            parcel.recycle()
        }
    }

    @Test
    fun aWeeklyReminderIsSetUnderANonEnglishLocale() {
        val saved = Locale.getDefault()
        // Day names and PM stay in English while the default locale is Chinese. The old locale is
        // restored in finally so later tests are not affected.
        Locale.setDefault(Locale.CHINA)
        try {
            Notifier().setAlarm(NotifData("w", "weekly", null, listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"), "11:59 PM"), app)
        } finally {
            Locale.setDefault(saved)
        }
        val at = Calendar.getInstance().apply { timeInMillis = alarms.nextScheduledAlarm!!.triggerAtTime }
        // 11:59 PM must become 23:59 in local time.
        assertEquals(listOf(23, 59), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
    }

    @Test
    fun aTodoWithEveryItemCheckedSetsNoAlarm() {
        // Items marked [v] and [-] count as closed, and with none open no alarm is set.
        saveFromEditor(saveTodo("- [v] done\n- [-] dropped", System.currentTimeMillis() + 3600 * 1000L))
        assertNull(alarms.nextScheduledAlarm)
    }
}
