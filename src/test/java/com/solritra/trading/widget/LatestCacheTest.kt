/*
 * Checks when a cached alert counts as an expired prewarn, given its meta's kind and event time.
 */
package com.solritra.trading.widget

import org.junit.Assert.assertEquals
import org.junit.Test

class LatestCacheTest : AppTest() {

    /**
     * Replaces the cache with one alert carrying meta, then asks whether it is an expired prewarn
     * at nowMs.
     */
    private fun expired(meta: String, nowMs: Long): Boolean {
        LatestCache.set(app, "line", "T", null, "info", 0L, meta)
        return LatestCache.isExpiredPrewarn(app, nowMs)
    }

    @Test
    fun prewarnExpiresAtItsEventTime() {
        val secs = """{"kind":"prewarn","event_datetime":"1700000000"}"""
        // An event time of 1700000000 seconds expires at exactly 1_700_000_000_000 ms, not one
        // millisecond earlier.
        assertEquals(true to false, expired(secs, 1_700_000_000_000) to expired(secs, 1_699_999_999_999))
        val date = """{"kind":"wr-extreme","event_datetime":"2023-11-14 22:13:20 UTC"}"""
        assertEquals(true to false, expired(date, 1_700_000_000_000) to expired(date, 1_699_999_999_999))
        // A signal kind does not expire, and neither does a numeric rather than string event time.
        assertEquals(false, expired("""{"kind":"signal","event_datetime":"1"}""", 1_700_000_000_000))
        assertEquals(false, expired("""{"kind":"prewarn","event_datetime":1}""", 1_700_000_000_000))
    }
}
