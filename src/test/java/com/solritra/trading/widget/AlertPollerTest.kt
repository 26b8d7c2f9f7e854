/*
 * Runs AlertPoller through the scheduler and directly, checking what one poll does. It checks the
 * request built from the stored token and cursor, the cached latest line and meta, the redrawn
 * widget, the stored cursor and whether a notification is posted.
 */
package com.solritra.trading.widget

import android.app.Notification
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AlertPollerTest : AppTest() {

    @Test
    fun scheduledPollCachesNewestRedrawsWidgetAndNotifies() {
        val server = alertsServer()
        // Ninety seconds old, which the widget's age rounds down to "1m ago".
        val ts = nowSec() - 90
        server.enqueue(MockResponse().setBody("""{"success":true,"cursor":12,"alerts":[
            {"id":12,"level":"warning","title":"ETH dump","body":"-8%","ts":$ts,"meta":{"pair":"ETHUSDT","window":"1h"}},
            {"id":11,"level":"info","title":"older"}]}"""))
        Prefs.setToken(app, "tok")
        Prefs.setCursor(app, 10)
        val id = placeWidget()

        runScheduledPoll { widgetLines(id)[0] == "ETH dump" }

        assertEquals("/api/alerts/latest.php?since_id=10&limit=20&token=tok", server.takeRequest().path)
        assertEquals(listOf("ETH dump", "-8%", "🟠 WARNING • ${clock(ts * 1000)} · 1m ago"), widgetLines(id))
        // The cached line joins the level emoji, the title and the meta's pair and window.
        assertEquals("🟠 ETH dump • ETHUSDT 1h", LatestCache.getLatest(app))
        assertEquals("1h", LatestCache.getMeta(app)?.getString("window"))
        assertEquals(12L, Prefs.getCursor(app))
        assertEquals("ETH dump", notifications().single().extras.getString(Notification.EXTRA_TITLE))
    }

    /**
     * Runs doWork on this thread without the scheduler, so each call finishes one poll before
     * returning.
     */
    private fun poll() = runBlocking { TestListenableWorkerBuilder<AlertPoller>(app).build().doWork() }

    @Test
    fun pollWithoutTokenFetchesNothingAndEmptyOrInfoBatchesStayQuiet() {
        val server = alertsServer()
        assertEquals(ListenableWorker.Result.success(), poll())
        assertEquals(0, server.requestCount)

        Prefs.setToken(app, "tok")
        Prefs.setCursor(app, 5)
        // An empty batch leaves the cursor at 5 even though the reply names 99.
        server.enqueue(MockResponse().setBody("""{"success":true,"cursor":99,"alerts":[]}"""))
        poll()
        assertEquals(5L, Prefs.getCursor(app))

        // An alert with no level is treated as info: the cursor advances and the line is cached,
        // but nothing is posted.
        server.enqueue(MockResponse().setBody("""{"success":true,"cursor":6,"alerts":[{"id":6,"title":"FYI"}]}"""))
        poll()
        assertEquals(6L, Prefs.getCursor(app))
        assertEquals("🔵 FYI", LatestCache.getLatest(app))
        assertTrue(notifications().isEmpty())
    }
}
