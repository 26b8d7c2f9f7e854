/*
 * Checks AlertApi.fetch against the loopback alerts server: the query it sends, how reply fields
 * map onto Alert values, and that failed or malformed replies fall back to no alerts and the
 * caller's cursor.
 */
package com.solritra.trading.widget

import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test

class AlertApiTest : AppTest() {

    @Test
    fun fetchesAlertsAfterCursorWithSecondsScaledToMillis() {
        val server = alertsServer()
        server.enqueue(MockResponse().setBody("""{"success":true,"cursor":9,"alerts":[
            {"id":9,"level":"critical","title":"BTC","body":"Dump","meta":{"pair":"BTCUSDT"},"ts":1700000000},
            {"id":8,"level":"info","title":"ETH","body":null,"ts":1700000000123}]}"""))
        // The padded token reaches the query trimmed, and the cursor 7 becomes since_id.
        val (alerts, cursor) = AlertApi.fetch(" tok ", 7)
        val req = server.takeRequest()
        assertEquals("GET /api/alerts/latest.php?since_id=7&limit=20&token=tok", "${req.method} ${req.path}")
        assertEquals(9L, cursor)
        // A ts of 1700000000 is read as seconds and scaled to 1700000000000 ms, while
        // 1700000000123 is already in milliseconds and kept; a null body and absent meta stay
        // null.
        assertEquals(listOf("9 critical BTC Dump BTCUSDT 1700000000000", "8 info ETH null null 1700000000123"),
            alerts.map { "${it.id} ${it.level} ${it.title} ${it.body} ${it.meta?.getString("pair")} ${it.ts}" })
    }

    @Test
    fun badRepliesGiveNoAlertsAndKeepCursorWhileMissingFieldsFallBack() {
        val server = alertsServer()
        // A 500 status, success false and an unparseable body each give no alerts and hand back
        // the cursor passed in, 4.
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"success":true,"alerts":[{"id":1}]}"""))
        server.enqueue(MockResponse().setBody("""{"success":false,"alerts":[{"id":1}],"cursor":1}"""))
        server.enqueue(MockResponse().setBody("not json"))
        // An empty alert object still parses, with every field taking its default, and the missing
        // cursor leaves 4.
        server.enqueue(MockResponse().setBody("""{"success":true,"alerts":[{}]}"""))
        repeat(3) { assertEquals(emptyList<Alert>() to 4L, AlertApi.fetch("tok", 4)) }
        val (alerts, cursor) = AlertApi.fetch("tok", 4)
        assertEquals(4L, cursor)
        assertEquals(Alert(0, "info", "", null, null, 0), alerts.single())
    }
}
