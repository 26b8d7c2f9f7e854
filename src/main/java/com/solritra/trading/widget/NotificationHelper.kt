package com.solritra.trading.widget

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object NotificationHelper {

    private const val CHANNEL_DEFAULT_ID = "alerts"
    private const val CHANNEL_SILENT_ID = "alerts_silent"

    /** Empty URI = system default. This sentinel = silent. */
    const val SILENT = "__silent__"

    /**
     * Returns the channel ID to use for the current notification–sound pref.
     * On Android 8+ sound is locked per-channel, so we create one channel per
     * sound URI choice and route notifications to it.
     *
     * Always re-runs ensureChannel, which does nothing when the channel
     * already exists.
     */
    fun channelId(context: Context): String {
        val uri = Prefs.getNotifSound(context)
        val id = idForSound(uri)
        ensureChannel(context, NotificationManager.IMPORTANCE_HIGH, channelId = id)
        return id
    }

    fun ensureChannel(
        context: Context,
        importance: Int,
        channelId: String = CHANNEL_DEFAULT_ID,
    ) {
        // Channels exist only from Android 8; earlier versions need nothing created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val existing = nm.getNotificationChannel(channelId)
            // An existing channel is never updated, so its sound stays as first created. A new
            // sound choice only takes effect through the different channel ID that idForSound
            // derives.
            if (existing != null) return  // already present

            val uri = Prefs.getNotifSound(context)
            val channel = NotificationChannel(channelId, "Trading alerts", importance)

            if (uri == SILENT) {
                channel.setSound(null, null)
            } else if (uri.isNotEmpty()) {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                channel.setSound(Uri.parse(uri), attrs)
            }
            // empty uri: leave default (system default notification sound)

            nm.createNotificationChannel(channel)
        } catch (t: Throwable) {
            // Failures are logged and swallowed, so channelId still returns the ID even if the
            // channel was not created.
            Log.w("NotificationHelper", "ensureChannel failed", t)
        }
    }

    /** Deterministic, stable channel ID per sound URI choice. */
    private fun idForSound(uri: String): String {
        if (uri.isEmpty()) return CHANNEL_DEFAULT_ID
        if (uri == SILENT) return CHANNEL_SILENT_ID
        // 32-bit FNV-1a over the URI characters — short, stable, valid channel ID.
        var h = 0x811c9dc5L
        // h grows past 32 bits in a Long, but the low 32 bits of each product depend only on the
        // low 32 bits of its inputs. Masking once at the end therefore gives the 32-bit FNV-1a
        // value. Characters are hashed as UTF-16 code units.
        for (c in uri) h = (h xor c.code.toLong()) * 0x01000193L
        return "${CHANNEL_DEFAULT_ID}_" + (h and 0xFFFFFFFFL).toString(16)
    }

    /** " · HH:mm · 3m ago" — `ts` is epoch milliseconds. Returns "" if ts <= 0. */
    fun timeSuffix(ts: Long): String {
        if (ts <= 0) return ""
        val nowMs = System.currentTimeMillis()
        // Reject future timestamps — would render a negative age.
        if (ts > nowMs) return ""
        val clock = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
        val diff = nowMs - ts
        // Integer division truncates, so a diff of 210_000 ms (3.5 min) shows "3m ago". Ages of
        // 24h or more show the date instead.
        val rel = when {
            diff < 60_000L -> "just now"
            diff < 3_600_000L -> "${diff / 60_000L}m ago"
            diff < 86_400_000L -> "${diff / 3_600_000L}h ago"
            else -> SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(ts))
        }
        return " · $clock · $rel"
    }
}
