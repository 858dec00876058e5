package com.calvania.pendo.todo

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.calvania.pendo.MainActivity
import com.calvania.pendo.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class Notifier() : BroadcastReceiver(){

    fun getRandomId() : Int {
        val time = Date()
        // Converts epoch milliseconds to seconds and takes them modulo Int.MAX_VALUE so the result
        // fits an Int; for example, 1,700,000,000,123 ms becomes 1,700,000,000.
        val short = time.time / 1000 % Int.MAX_VALUE
        return short.toInt();
    }

    override fun onReceive(ctx: Context?, intent: Intent?) {
        // A boot broadcast is only logged, and no alarm is set here.
        if (Intent.ACTION_BOOT_COMPLETED == intent?.action) {
            Log.d("ALARM","BOOT_COMPLETED")
        } else {
            Log.d("ALARM","TRIGGERED")
            // Lets getParcelableExtra find the NotifData class when it unmarshals the extra.
            intent?.setExtrasClassLoader(NotifData::class.java.classLoader)
            val data : NotifData? = intent?.getParcelableExtra<NotifData>("notifData")
            if (ctx == null || data == null) {
                assert(false)
            }else{
                val notifTitle = ctx.getString(R.string.todoApproaching)
                val notifMessage = data.body
                val nMgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                val mainIntent = Intent(ctx, MainActivity::class.java)
                // If MainActivity is already on top, tapping the notification reuses it instead of
                // starting another instance.
                mainIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

                val pendingIntent = PendingIntent.getActivity(ctx, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val mBuilder:NotificationCompat.Builder = NotificationCompat.Builder(ctx)
                        .setSmallIcon(R.drawable.ic_notif_todo)
                        .setContentTitle(notifTitle)
                        .setContentText(notifMessage)
                        .setSound(sound)
                        .setContentIntent(pendingIntent)
                nMgr?.notify(getRandomId(),mBuilder.build())
                Log.d("NOTIFICATION","SENT")
                //alarms are one time only
                if (data.days!= null && data.time != null){
                    setAlarm(data,ctx)
                }else{
                    TodoUtil.rescheduleUpcomingTodoNotif(ctx,null);
                }
            }

        }
    }
    fun cancelAlarm(ctx: Context){
        val intent = Intent(ctx,Notifier::class.java)
        // Intent matching ignores extras, so this matches whatever PendingIntent setAlarm last
        // registered and cancels it.
        val pi = PendingIntent.getBroadcast(ctx,0,intent,PendingIntent.FLAG_UPDATE_CURRENT)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        am?.cancel(pi)
    }
    fun setAlarm(notifData : NotifData,ctx: Context){
        val intent = Intent(ctx,Notifier::class.java)
        intent.putExtra("notifData",notifData)
        val pi = PendingIntent.getBroadcast(ctx,0,intent,PendingIntent.FLAG_UPDATE_CURRENT)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager



        // A fixed timeInMillis takes precedence over the days and time fields.
        if (notifData.timeInMillis != null){
            val curTime = System.currentTimeMillis()
            val notifTime= notifData.timeInMillis
            Log.d("alarm","curTime:"+curTime+" notifTime:"+notifTime)
            am?.setExact(AlarmManager.RTC_WAKEUP,notifData.timeInMillis,pi)
        }else{

            if (notifData.days != null && notifData.time != null) {
                //if we set weekly

                val priorTime = Calendar.getInstance()

                // The time field must match "hh:mm a" in the US locale, for example "09:00 AM",
                // because it is appended to the date.
                val dateFormat = SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US)
                val dateFormat2 = SimpleDateFormat("MM/dd/yyyy", Locale.US)
                priorTime.timeInMillis=System.currentTimeMillis();
                //NOW
                var chosenDate: Calendar? = null;
                // walk forward day by day until a listed weekday has the time still ahead
                while (true) {
                    // Gives US short weekday names such as "Mon", so the entries in days must use
                    // the same form.
                    val curDay = priorTime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
                    if (notifData.days.contains(curDay)) {
                        // Example: at Monday 10:00 with days ["Mon","Wed"] and time "09:00 AM",
                        // Monday's 09:00 is not after now, and Tuesday is not listed. The loop
                        // therefore reaches Wednesday 00:00, where 09:00 is after it, so that day
                        // is chosen.
                        val notifDate = dateFormat.parse(dateFormat2.format(priorTime.time) + ' ' + notifData.time);
                        val notifCalendar = notifDate.toCalendar();
                        if(notifCalendar.after(priorTime)){
                            chosenDate = notifCalendar
                        }
                    }
                    if(chosenDate != null){
                        //we found one
                        break;
                    }
                    priorTime.add(Calendar.DATE, 1);
                    // From the second day on, the time is reset to midnight so that any time on a
                    // later listed day counts as after.
                    priorTime.set(Calendar.HOUR_OF_DAY, 0)
                    priorTime.set(Calendar.MINUTE, 0)
                    priorTime.set(Calendar.SECOND, 0)
                    priorTime.set(Calendar.MILLISECOND, 0)
                }
                Log.d("SETTING ALARM",chosenDate.toString())
                am?.setExact(AlarmManager.RTC_WAKEUP,chosenDate!!.timeInMillis,pi)

            }else{assert(false)};
        }
    }
}
