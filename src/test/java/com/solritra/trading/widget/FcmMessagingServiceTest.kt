/*
 * Feeds push messages to FcmMessagingService and checks the cached alert, the redrawn widget, the
 * notification posted and the last notified id, plus the token-refresh callback.
 */
package com.solritra.trading.widget

import android.app.Notification
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class FcmMessagingServiceTest : AppTest() {

    @Test
    fun pushCachesRedrawsAndNotifies() {
        Prefs.setToken(app, "tok")
        val id = placeWidget()
        // Ten seconds old, so the age reads "just now".
        val ts = nowSec() - 10
        push("title" to "SOL alert", "body" to "Breakout", "level" to "critical", "id" to "21", "ts" to "$ts",
            "meta" to """{"pair":"SOLUSDT"}""")
        val suffix = "${clock(ts * 1000)} · just now"
        assertEquals(listOf("SOL alert", "Breakout", "🔴 CRITICAL • $suffix"), widgetLines(id))
        assertEquals("SOLUSDT", LatestCache.getMeta(app)?.getString("pair"))
        val n = notifications().single()
        assertEquals("SOL alert", n.extras.getString(Notification.EXTRA_TITLE))
        // The notification text is the body followed by the same clock-and-age suffix the widget
        // shows.
        assertEquals("Breakout · $suffix", n.extras.getString(Notification.EXTRA_TEXT))
        // The push's id 21 is recorded so the same alert is not notified twice.
        assertEquals(21L, Prefs.getLastNotifiedId(app))
    }

    @Test
    fun notificationFieldsFillInAndOnlyKnownLevelsNotify() {
        Prefs.setToken(app, "tok")
        val id = placeWidget()
        // An unknown level still reaches the widget but posts no notification.
        push("level" to "debug", "title" to "Heartbeat")
        assertEquals("Heartbeat", widgetLines(id)[0])
        assertTrue(notifications().isEmpty())

        // The gcm.n keys give the message a notification payload, and its title is used. Priority
        // stays default, and with no id the last notified id stays 0.
        push("gcm.n.e" to "1", "gcm.n.title" to "From console", "gcm.n.body" to "Body")
        val n = notifications().single()
        assertEquals("From console", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Notification.PRIORITY_DEFAULT, n.priority)
        assertEquals(0L, Prefs.getLastNotifiedId(app))
    }

    @Test
    fun newTokenSubscribesWithoutThrowing() {
        // Firebase is initialised first so onNewToken has an app to work with.
        FirebaseApp.initializeApp(app)
        Robolectric.setupService(FcmMessagingService::class.java).onNewToken("fresh-token")
    }
}
