/*
 * Checks what TradingAlertWidget draws from the token, the cached alert and Prefs. It also checks
 * that placing a widget schedules polling and that tapping the meta line opens the portal.
 */
package com.solritra.trading.widget

import android.appwidget.AppWidgetManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TradingAlertWidgetTest : AppTest() {

    @Test
    fun placeholdersWithoutToken() {
        // With no token and no cached alert, the widget shows its placeholders.
        assertEquals(listOf("No alerts yet", "Alerts will appear here.", "not linked"),
            widgetLines(placeWidget()))
    }

    @Test
    fun drawsCachedAlertLinkedStatusAndOpensPortal() {
        val id = placeWidget()
        assertEquals(1, pollWork().size)
        Prefs.setToken(app, "tok")
        updateWidget(id)
        // With a token and no cached alert, the status line reads "linked • ready".
        assertEquals("linked • ready", widgetLines(id)[2])

        val ts = System.currentTimeMillis() - 125_000
        LatestCache.set(app, "line", "BTC breakout", null, "warning", ts)
        updateWidget(id)
        // A null body is drawn as a single space, and 125 seconds shows as "2m ago".
        assertEquals(listOf("BTC breakout", " ", "🟠 WARNING • ${clock(ts)} · 2m ago"), widgetLines(id))

        // This prewarn's event time is long past, so the redraw clears the cache and the status
        // line shows the stored account.
        LatestCache.set(app, "line", "CPI soon", "b", "info", ts, """{"kind":"prewarn","event_datetime":"1700000000"}""")
        Prefs.setAccount(app, "desk-7")
        updateWidget(id)
        assertNull(LatestCache.getLevel(app))
        assertEquals("linked • desk-7", widgetLines(id)[2])

        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById<View>(R.id.widgetMeta)!!.performClick()
        assertEquals("https://portal.example/", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun labelPrefersMutedOverQuietHoursAndDropsFutureTime() {
        Prefs.setToken(app, "tok")
        Prefs.setMuted(app, true)
        Prefs.setQuietEnabled(app, true)
        val (start, end) = quietAroundNow()
        Prefs.setQuietStart(app, start); Prefs.setQuietEnd(app, end)
        // Ten minutes in the future, so no clock or age is shown.
        LatestCache.set(app, "line", "T", "B", "critical", System.currentTimeMillis() + 600_000)
        val id = placeWidget()
        // Muted takes precedence over an active quiet window.
        assertEquals("🔴 CRITICAL • muted", widgetLines(id)[2])
        Prefs.setMuted(app, false)
        updateWidget(id)
        assertEquals("🔴 CRITICAL • quiet hours", widgetLines(id)[2])
    }
}
