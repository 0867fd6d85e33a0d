package com.branevia.tahfiz.data

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.branevia.tahfiz.R
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import java.util.Calendar

/**
 * Local reminders: an inexact daily alarm at hour:00 and an hourly one for each profile's gentle
 * reminder ([GENTLE]) wake [ReminderReceiver].
 */
object Reminder {
    internal const val CHANNEL = "reminder"
    internal const val GENTLE = "com.branevia.tahfiz.GENTLE"
    private const val HOUR = 3_600_000L

    /** A new call replaces the earlier alarms (same PendingIntents). */
    fun schedule(ctx: Context, hour: Int) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val now = System.currentTimeMillis()
        val at = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            if (timeInMillis <= now) add(Calendar.DAY_OF_YEAR, 1)
        }
        fun alarm(code: Int, action: String?, first: Long, interval: Long) =
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, first, interval,
                PendingIntent.getBroadcast(ctx, code, Intent(ctx, ReminderReceiver::class.java).setAction(action),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        alarm(0, null, at.timeInMillis, AlarmManager.INTERVAL_DAY)
        // The gentle reminders: every hour from the next whole one (at is whole); the receiver
        // checks each profile's window.
        alarm(1, GENTLE, (at.timeInMillis - now) % HOUR + now, AlarmManager.INTERVAL_HOUR)
    }

    /**
     * The reminder text for [p], or null when nothing is left: today's goal (a child's daily
     * count, an adult's goal surah) or, for the daily one, due reviews. A [gentle] one only
     * reminds of the goal, and is off when remindEvery is 0, outside remindFrom..remindTo, or
     * within remindEvery hours of lastRemind (less half an hour, as inexact alarms drift).
     */
    internal fun text(p: Profile, gentle: Boolean, now: Long = System.currentTimeMillis()): String? {
        val hour = Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.HOUR_OF_DAY)
        if (gentle && (p.remindEvery <= 0 || hour !in p.remindFrom..p.remindTo ||
                now - p.lastRemind < p.remindEvery * HOUR - HOUR / 2)) return null
        // An adult without a goal surah has no portion, only reviews.
        val done = if (p.isChild) p.today() else if (p.goalSurah > 0) p.goalToday() else p.dailyGoal
        val left = p.dailyGoal - done
        val due = p.dueAyat().size
        return when {
            left > 0 -> trf("🎯 بقي {0} آيات من وِرد اليوم", Quran.toArabicDigits(left))
            due > 0 && !gentle -> trf("🔁 {0} آيات تنتظر المراجعة", Quran.toArabicDigits(due))
            else -> null
        }
    }
}

/** Posts one notification per profile that still has something to do today ([Reminder.GENTLE]: the gentle ones). */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (Store.state.profiles.isEmpty()) Store.init(ctx.applicationContext)
        val nm = NotificationManagerCompat.from(ctx)
        if (!nm.areNotificationsEnabled()) return
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(
            NotificationChannel(Reminder.CHANNEL, tr("تذكير الحفظ"), NotificationManager.IMPORTANCE_DEFAULT))
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?.let { PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        val now = System.currentTimeMillis()
        val gentle = intent.action == Reminder.GENTLE
        Store.state.profiles.forEach { p ->
            val text = Reminder.text(p, gentle, now) ?: return@forEach
            val n = NotificationCompat.Builder(ctx, Reminder.CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("📖 " + p.name).setContentText(text)
                .setContentIntent(open).setAutoCancel(true).build()
            nm.notify(p.id.hashCode(), n)
            if (gentle) Store.updateProfile(p.id) { it.copy(lastRemind = now) }
        }
    }
}
