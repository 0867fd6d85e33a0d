/*
 * Sets up the app's shared singletons once, when Android creates the Application: language first,
 * then storage and services, then Quran and tajweed data on a background thread, then a reminder
 * at the hour saved in settings.
 */
package com.branevia.tahfiz

import android.app.Application
import android.content.Context
import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.audio.Sound
import com.branevia.tahfiz.audio.Tilawa
import com.branevia.tahfiz.core.I18n
import com.branevia.tahfiz.core.Tajweed
import com.branevia.tahfiz.data.Cloud
import com.branevia.tahfiz.data.DataPack
import com.branevia.tahfiz.data.Farm
import com.branevia.tahfiz.data.Qcf
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Reminder
import com.branevia.tahfiz.data.Remote
import com.branevia.tahfiz.data.Store

/**
 * نقطة التهيئة المشتركة للتطبيق.
 */
class TahfizApp : Application() {
    override fun onCreate() {
        super.onCreate()
        I18n.init(this)
        I18n.refreshCurrent(this)
        Store.init(this)
        Cloud.init(this)
        Remote.init(this)
        DataPack.init(this)
        Farm.init(this)
        Tilawa.init(this)
        Qcf.init(this)
        // A failure in Sound.init is swallowed, so the later setup steps still run.
        runCatching { Sound.init(this) }
        Downloads.init(this)
        // onCreate does not wait for this thread, so the loads may still be running after it
        // returns.
        Thread {
            // Heavy data loads run off the main thread.
            Quran.load(this)
            Tajweed.load(this)
            Sound.refreshDownloaded()
        }.start()
        // Reads Store.state, so it relies on Store.init having run above.
        Reminder.schedule(this, Store.state.settings.reminderHour)
    }
}
