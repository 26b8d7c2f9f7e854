package com.solritra.trading.widget

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

object LatestCache {
    private const val FILE = "latest_cache"

    private const val KEY_LATEST = "latest_line"
    private const val KEY_TITLE  = "latest_title"
    private const val KEY_BODY   = "latest_body"
    private const val KEY_LEVEL  = "latest_level"
    private const val KEY_TS     = "latest_ts"
    private const val KEY_META   = "latest_meta"

    /** meta.kind values marking a forward-looking warning; such an entry expires
     *  once its event_datetime has been reached. */
    private val PREWARN_KINDS = setOf("prewarn", "prewarn-240", "wr-extreme")

    private fun sp(context: Context) =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Save one alert to the cache.
     *
     * @param metaJson raw backend JSON for this alert (parsed lazily by [getMeta]).
     *             Pass null if unavailable; any stored meta is then removed.
     */
    fun set(
        context: Context,
        line: String,
        title: String,
        body: String?,
        level: String,
        ts: Long,
        metaJson: String? = null,
    ) {
        sp(context).edit()
            .putString(KEY_LATEST, line)
            .putString(KEY_TITLE, title)
            .putString(KEY_BODY, body)
            .putString(KEY_LEVEL, level)
            .putLong(KEY_TS, ts)
            .apply { if (metaJson != null) putString(KEY_META, metaJson) else remove(KEY_META) }
            .apply()
    }

    fun getLatest(context: Context): String? = sp(context).getString(KEY_LATEST, null)
    fun getTitle(context: Context): String?  = sp(context).getString(KEY_TITLE, null)
    fun getBody(context: Context): String?   = sp(context).getString(KEY_BODY, null)
    fun getLevel(context: Context): String?  = sp(context).getString(KEY_LEVEL, null)
    fun getTs(context: Context): Long        = sp(context).getLong(KEY_TS, 0L)

    /** Parsed backend meta, or null if absent/unparseable. */
    fun getMeta(context: Context): JSONObject? {
        val raw = sp(context).getString(KEY_META, null) ?: return null
        // Any parse failure, including a corrupt stored string, gives null instead of throwing.
        return try { JSONObject(raw) } catch (_: Throwable) { null }
    }

    /**
     * True if cache is a prewarn whose claimed `event_datetime` is now in the past.
     */
    fun isExpiredPrewarn(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        val m = getMeta(context) ?: return false
        val kind = m.optString("kind", "none")
        if (kind !in PREWARN_KINDS) return false
        // A non-string event_datetime, such as a JSON number, or an unparseable one gives null, so
        // the entry counts as not expired.
        val eventMs = parseUtc(m.opt("event_datetime")) ?: return false
        return eventMs <= nowMs
    }

    /** event_datetime is a string: either all digits (unix seconds, or milliseconds if already
     *  that large) or "yyyy-MM-dd HH:mm:ss" in UTC. Anything else yields null. */
    private fun parseUtc(v: Any?): Long? = when (v) {
        is String -> {
            val s = v.trim()
            if (s.all { it.isDigit() }) {
                // Values 1..9_999_999_999 are taken as seconds, so "1700000000" becomes
                // 1700000000000 ms. Larger values are used as milliseconds as they are. The empty
                // string and digit strings too long for a Long give null.
                s.toLongOrNull()?.let { if (it in 1..9_999_999_999L) it * 1000L else it }
            } else {
                // "yyyy-MM-dd HH:mm:ss" (UTC, no tz); anything after the first 19 chars is ignored.
                runCatching {
                    val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                    // A string shorter than 19 chars throws here, and runCatching turns that into
                    // null.
                    f.parse(s.substring(0, 19))?.time
                }.getOrNull()
            }
        }
        else -> null
    }

    fun clear(context: Context) {
        sp(context).edit()
            .remove(KEY_LATEST)
            .remove(KEY_TITLE)
            .remove(KEY_BODY)
            .remove(KEY_LEVEL)
            .remove(KEY_TS)
            .remove(KEY_META)
            .apply()
    }
}
