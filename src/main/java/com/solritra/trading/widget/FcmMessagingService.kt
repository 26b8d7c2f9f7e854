/*
 * Handles Firebase push messages: each one is turned into title, body, level, id and timestamp,
 * written to LatestCache, and followed by a redraw of every TradingAlertWidget. A notification
 * follows when Prefs.shouldNotifyNow allows it, at high priority for warning or critical and
 * default priority for info. A new registration token triggers a fresh subscription to the
 * "alerts" topic.
 */
package com.solritra.trading.widget

import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FcmMessagingService : FirebaseMessagingService() {

    /**
     * Each new registration token resubscribes to the "alerts" topic; a failure is only logged.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Ensure topic subscription exists
        FirebaseMessaging.getInstance().subscribeToTopic("alerts")
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) Log.w("FcmMessagingService", "topic subscribe failed", task.exception)
            }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Prefer data payload fields over notification fields
        val data = message.data
        // Data fields win over the notification block, then fixed text.
        val title = data["title"] ?: message.notification?.title ?: "Trading alert"
        val body = data["body"] ?: message.notification?.body ?: "Check the dashboard."
        val level = data["level"] ?: "info"
        // Null when absent or not a number.
        val id = data["id"]?.toLongOrNull()
        // A missing or non-numeric ts uses the current time; 1 to 9,999,999,999 counts as seconds,
        // so 1,700,000,000 becomes 1,700,000,000,000.
        val ts = data["ts"]?.toLongOrNull().let { if (it == null) System.currentTimeMillis()
        else if (it in 1..9_999_999_999L) it * 1000L else it }

        // Update cache so widget shows new text
        LatestCache.set(
            context = this,
            line = title,
            title = title,
            body = body,
            level = level,
            ts = ts,
            metaJson = data["meta"]
        )

        // Redraw widgets
        redrawWidgets(this)

        // Notification gating
        val wantLoud = (level == "warning" || level == "critical") && Prefs.shouldNotifyNow(this)
        val wantInfo = level == "info" && Prefs.shouldNotifyNow(this)
        // Levels other than info, warning and critical never notify.
        if (!wantLoud && !wantInfo) return

        // Records the id of loud pushes, storing 0 when no id came.
        if (wantLoud) Prefs.setLastNotifiedId(this, id ?: 0L)

        showNotification(this, title, body, level, id, ts)
    }

    private fun redrawWidgets(context: Context) {
        val gm = AppWidgetManager.getInstance(context)
        val ids = gm.getAppWidgetIds(ComponentName(context, TradingAlertWidget::class.java))
        ids.forEach { TradingAlertWidget.updateWidget(context, gm, it) }
    }

    private fun showNotification(
        context: Context,
        title: String,
        body: String,
        level: String,
        id: Long?,
        ts: Long
    ) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = NotificationHelper.channelId(context)
        val priority = if (level == "warning" || level == "critical") NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT
        val full = body + NotificationHelper.timeSuffix(ts)
        val pending = PendingIntent.getActivity(
            context, 0,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://alerts.example/")),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val n = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(full)
            .setStyle(NotificationCompat.BigTextStyle().bigText(full))
            .setPriority(priority)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        // Without an id, the current time in millis, narrowed to Int, becomes the notification id.
        nm.notify((id ?: System.currentTimeMillis()).toInt(), n)
    }
}
