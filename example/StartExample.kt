/*
 * Walks the app through a device's day in order: a token is saved, a widget placed, the scheduled
 * poll run and a push delivered. After each step it prints the setup status, the widget's three
 * lines and every notification posted so far.
 */
package com.solritra.trading.widget

import android.app.Notification
import org.junit.Test

/**
 * The start: runs the app here as a device would, with Robolectric as the device (example/run
 * starts the alerts stand-in and points the app at it). Not part of the test run.
 */
class StartExample : AppTest() {

    private fun show(step: String, status: String, widget: Int?) {
        println("== $step")
        println("setup status:  $status")
        println("widget:        ${widget?.let { widgetLines(it).joinToString(" | ") } ?: "(not placed)"}")
        notifications().forEach {
            println("notification:  ${it.extras.getString(Notification.EXTRA_TITLE)} | ${it.extras.getString(Notification.EXTRA_TEXT)}")
        }
    }

    @Test
    fun run() {
        val setup = openSetup()
        setup.save("demo-token")
        // Read lazily, so each step shows the fifth text view on the setup screen (the status
        // line) as it stands at that moment.
        val status = { setup.texts()[4].text.toString() }
        show("1. token typed and saved on the setup screen", status(), null)
        val widget = placeWidget()
        show("2. widget placed on the home screen", status(), widget)

        // Done once the widget's third line stops starting with "linked", meaning a fetched alert
        // has replaced the token status.
        runScheduledPoll { !widgetLines(widget)[2].startsWith("linked") }
        show("3. scheduled poll ran against the alerts stand-in (cursor ${Prefs.getCursor(app)})", status(), widget)

        push("title" to "BTC breakout", "body" to "BTC crossed 72k.", "level" to "warning", "id" to "104",
            "ts" to "${nowSec()}")
        show("4. push message delivered", status(), widget)
    }
}
