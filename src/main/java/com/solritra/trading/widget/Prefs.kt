/*
 * Keeps the widget's settings in one private SharedPreferences file, with a typed getter and
 * setter per key; each getter falls back to a fixed default when its key was never written.
 * Setters use apply(), so a later read in the same process sees the new value while the disk write
 * finishes in the background. Quiet hours are stored as minutes of day. shouldNotifyNow combines
 * the mute flag with the quiet window, and shouldNotify drops repeats of the last alert id.
 */
package com.solritra.trading.widget

import android.content.Context
import android.content.SharedPreferences

import java.util.Calendar

object Prefs {

    // ── Keys ──────────────────────────────────────────────────────────────
    const val KEY_TOKEN           = "widget_token"
    const val KEY_INTERVAL_MIN    = "poll_interval_min"
    const val KEY_CURSOR          = "last_cursor"
    const val KEY_MUTED           = "muted"
    const val KEY_NOTIF_SOUND     = "notif_sound_uri"
    /**
     * Stored apart from KEY_NOTIF_SOUND, so the chosen sound and the one last recorded as applied
     * can be compared and can differ.
     */
    const val KEY_NOTIF_SOUND_APPLIED = "notif_sound_applied"
    /** Alert id we last posted a system notification for. */
    const val KEY_LAST_NOTIFIED_ID = "last_notified_id"
    const val KEY_QUIET_ENABLED   = "quiet_enabled"
    const val KEY_QUIET_START     = "quiet_start"
    const val KEY_QUIET_END       = "quiet_end"
    const val KEY_ACCOUNT         = "account"

    // ── Constants ─────────────────────────────────────────────────────────
    const val BASE_URL = "https://alerts.example/api/alerts/latest.php"

    /**
     * Renaming this file makes every getter return its default, because values saved under the old
     * name are no longer read.
     */
    private const val FILE = "widget_prefs"

    // ──────────────────────────────────────────────────────────────────────
    private fun sp(context: Context) =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ── Token ─────────────────────────────────────────────────────────────
    fun getToken(context: Context): String =
        sp(context).getString(KEY_TOKEN, "") ?: ""

    /**
     * The token is trimmed on write, so a pasted value with surrounding spaces or a newline is
     * stored bare.
     */
    fun setToken(context: Context, token: String) =
        sp(context).edit().putString(KEY_TOKEN, token.trim()).apply()

    // ── Poll interval (minutes) ───────────────────────────────────────────
    fun getIntervalMin(context: Context): Long =
        sp(context).getLong(KEY_INTERVAL_MIN, 1L)

    /**
     * No range check here; any Long is stored as given, and an unset value reads back as 1.
     */
    fun setIntervalMin(context: Context, minutes: Long) =
        sp(context).edit().putLong(KEY_INTERVAL_MIN, minutes).apply()

    // ── Cursor ────────────────────────────────────────────────────────────
    fun getCursor(context: Context): Long =
        sp(context).getLong(KEY_CURSOR, 0L)

    fun setCursor(context: Context, cursor: Long) =
        sp(context).edit().putLong(KEY_CURSOR, cursor).apply()

    // ── Account ───────────────────────────────────────────────────────────
    fun getAccount(context: Context): String =
        sp(context).getString(KEY_ACCOUNT, "") ?: ""

    fun setAccount(context: Context, account: String) =
        sp(context).edit().putString(KEY_ACCOUNT, account).apply()

    // ── Mute toggle ───────────────────────────────────────────────────────
    fun isMuted(context: Context): Boolean =
        sp(context).getBoolean(KEY_MUTED, false)

    fun setMuted(context: Context, muted: Boolean) =
        sp(context).edit().putBoolean(KEY_MUTED, muted).apply()

    // ── Quiet hours ───────────────────────────────────────────────────────
    // Stored as minutes-of-day (0..1439) for a simple daily window.
    fun isQuietEnabled(context: Context): Boolean =
        sp(context).getBoolean(KEY_QUIET_ENABLED, false)

    fun setQuietEnabled(context: Context, enabled: Boolean) =
        sp(context).edit().putBoolean(KEY_QUIET_ENABLED, enabled).apply()

    fun getQuietStart(context: Context): Int =
        sp(context).getInt(KEY_QUIET_START, 23 * 60)   // default 23:00

    /**
     * The value is clamped to a valid minute of day on write, e.g. 1500 becomes 1439 and -5
     * becomes 0. The getters do not clamp.
     */
    fun setQuietStart(context: Context, minutesOfDay: Int) =
        sp(context).edit().putInt(KEY_QUIET_START, minutesOfDay.coerceIn(0, 1439)).apply()

    fun getQuietEnd(context: Context): Int =
        sp(context).getInt(KEY_QUIET_END, 7 * 60)      // default 07:00

    fun setQuietEnd(context: Context, minutesOfDay: Int) =
        sp(context).edit().putInt(KEY_QUIET_END, minutesOfDay.coerceIn(0, 1439)).apply()

    // ── Notification sound ────────────────────────────────────────────────
    // Stores a sound URI string; empty = system default.
    fun getNotifSound(context: Context): String =
        sp(context).getString(KEY_NOTIF_SOUND, "") ?: ""

    fun setNotifSound(context: Context, uriString: String) =
        sp(context).edit().putString(KEY_NOTIF_SOUND, uriString).apply()

    /** Sound URI last recorded as applied to the notification channel. */
    fun getNotifSoundApplied(context: Context): String =
        sp(context).getString(KEY_NOTIF_SOUND_APPLIED, "") ?: ""

    fun setNotifSoundApplied(context: Context, uriString: String) =
        sp(context).edit().putString(KEY_NOTIF_SOUND_APPLIED, uriString).apply()

    fun getLastNotifiedId(context: Context): Long =
        sp(context).getLong(KEY_LAST_NOTIFIED_ID, 0L)

    fun setLastNotifiedId(context: Context, alertId: Long) =
        sp(context).edit().putLong(KEY_LAST_NOTIFIED_ID, alertId).apply()

    /** Decide whether to fire a notification for `alertId`. Accepts when
     *  `extraGuard` holds, `alertId` is positive and it is not the id we last
     *  notified for. On accept, updates the last-notified marker.
     */
    fun shouldNotify(context: Context, alertId: Long, extraGuard: Boolean): Boolean {
        // Every rejection happens before the marker is written, so a refused call never moves it.
        if (!extraGuard) return false
        if (alertId <= 0L) return false
        // Only the single most recent id is compared. With last = 42, id 42 is refused, id 43 is
        // stored and accepted, and the sequence 5, 6, 5 is accepted all three times.
        if (alertId == getLastNotifiedId(context)) return false
        setLastNotifiedId(context, alertId)
        return true
    }

    private fun minutesOfDayNow(): Int {
        // Calendar.getInstance() uses the device's default time zone, e.g. 23:15 local gives 23*60
        // + 15 = 1395.
        val cal = Calendar.getInstance()
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    }

    /**
     * The default argument is evaluated on each call, so callers get the current minute unless
     * they pass one.
     */
    fun isQuietNow(context: Context, minutesOfDay: Int = minutesOfDayNow()): Boolean {
        if (!isQuietEnabled(context)) return false
        return inQuietWindow(minutesOfDay, getQuietStart(context), getQuietEnd(context))
    }

    /**
     * Should we post a heads-up notification right now?
     * False when user-muted, or inside quiet hours.
     */
    fun shouldNotifyNow(context: Context): Boolean {
        // Mute is checked first. Unlike isQuietNow, this always uses the current clock and gives
        // no way to pass a minute.
        if (isMuted(context)) return false
        if (isQuietEnabled(context)) {
            val now = minutesOfDayNow()
            val s = getQuietStart(context)
            val e = getQuietEnd(context)
            // With the defaults start 1380 and end 420, the window wraps past midnight: 1395 and
            // 300 are quiet, 720 is not. When start equals end the range is empty, because until
            // excludes end.
            if (inQuietWindow(now, s, e)) return false
        }
        return true
    }

    /** start..end where end >= start means normal range; end < start means window
     *  crosses midnight (e.g. 23:00 → 07:00 next day). */
    fun inQuietWindow(minutesOfDay: Int, start: Int, end: Int): Boolean =
        if (start <= end) minutesOfDay in start until end
        else minutesOfDay >= start || minutesOfDay < end
}
