/*
 * Checks the quiet-window arithmetic and the once-per-id notification guard in Prefs.
 */
package com.solritra.trading.widget

import org.junit.Assert.assertEquals
import org.junit.Test

class PrefsTest : AppTest() {

    @Test
    fun quietWindowCrossesMidnightAndIsEmptyWhenStartEqualsEnd() {
        // 23:00 to 07:00 wraps midnight: 1380 and 30 are inside, 420 is not (the end is
        // exclusive), and 1379 falls just before the start.
        assertEquals(listOf(true, true, false, false),
            listOf(1380, 30, 420, 1379).map { Prefs.inQuietWindow(it, 1380, 420) })
        assertEquals(listOf(true, false, false),
            listOf(540, 720, 539).map { Prefs.inQuietWindow(it, 540, 720) })
        assertEquals(false, Prefs.inQuietWindow(600, 600, 600))
    }

    @Test
    fun notifiesOncePerIdOnlyWhenGuardHolds() {
        assertEquals(false, Prefs.shouldNotify(app, 5, false))
        assertEquals(0L, Prefs.getLastNotifiedId(app))
        // Id 0 is refused while 5 is accepted again after 6, so only a repeat of the last notified
        // id is turned away.
        assertEquals(listOf(true, false, false, true, true),
            listOf(5L, 5L, 0L, 6L, 5L).map { Prefs.shouldNotify(app, it, true) })
    }
}
