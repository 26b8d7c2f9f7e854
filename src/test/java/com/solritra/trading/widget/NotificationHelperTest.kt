/*
 * Checks that NotificationHelper keeps one channel per chosen sound and builds the clock-and-age
 * suffix for a timestamp.
 */
package com.solritra.trading.widget

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificationHelperTest : AppTest() {

    @Test
    fun oneChannelPerSoundCreatedOnce() {
        assertEquals("alerts", NotificationHelper.channelId(app))
        assertEquals("alerts", NotificationHelper.channelId(app))
        Prefs.setNotifSound(app, NotificationHelper.SILENT)
        assertEquals("alerts_silent", NotificationHelper.channelId(app))
        Prefs.setNotifSound(app, "content://media/1")
        val custom = NotificationHelper.channelId(app)
        Prefs.setNotifSound(app, "content://media/2")
        // A custom sound gets "alerts_" plus hex, and another sound URI gets a different id.
        assertTrue(custom.matches(Regex("alerts_[0-9a-f]+")) && custom != NotificationHelper.channelId(app))

        val byId = channels().associateBy { it.id }
        // Four channels: default, silent and one per custom sound, so repeated calls created no
        // extra channel.
        assertEquals(4, byId.size)
        assertNull(byId.getValue("alerts_silent").sound)
        assertEquals(Uri.parse("content://media/1"), byId.getValue(custom).sound)
    }

    @Test
    fun timeSuffixShowsClockAndAge() {
        // 210 seconds is 3.5 minutes, shown as "3m ago".
        val ts = System.currentTimeMillis() - 210_000
        assertEquals(" · ${clock(ts)} · 3m ago", NotificationHelper.timeSuffix(ts))
        // A zero or future timestamp gives no suffix.
        assertEquals("", NotificationHelper.timeSuffix(0))
        assertEquals("", NotificationHelper.timeSuffix(System.currentTimeMillis() + 60_000))
    }
}
