/*
 * Runs as a periodic WorkManager job that pulls new alerts using the saved token and cursor,
 * caches the first returned alert for the widget, and advances the stored cursor. Warning and
 * critical alerts that Prefs allows also get a high-priority notification. Every run that has a
 * token ends by redrawing all placed TradingAlertWidget instances, whether or not anything
 * arrived. schedule registers the job under one unique name, so calling it again changes the
 * existing job instead of starting a second one.
 */
package com.solritra.trading.widget

import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

class AlertPoller(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val token = Prefs.getToken(applicationContext)
        // With no saved token nothing is fetched and widgets are not redrawn; reporting success
        // avoids a retry.
        if (token.isEmpty()) return Result.success()

        val cursor = Prefs.getCursor(applicationContext)
        val (alerts, newCursor) = AlertApi.fetch(token, cursor)
        if (alerts.isNotEmpty()) {
            // The first alert in the response is taken as the newest; the rest are dropped without
            // being shown.
            val newest = alerts.first()
            val line = buildLatestLine(newest)

            LatestCache.set(
                context = applicationContext,
                line = line,
                title = newest.title,
                body = newest.body,
                level = newest.level,
                ts = newest.ts,
                metaJson = newest.meta?.toString()
            )

            // The cursor moves only when alerts arrived, so an empty reply that carries a new
            // cursor leaves the stored one unchanged.
            Prefs.setCursor(applicationContext, newCursor)

            // Info alerts only refresh the cache and widget here; only warning and critical can
            // notify.
            val wantLoud = (newest.level == "warning" || newest.level == "critical")
            if (wantLoud && Prefs.shouldNotify(
                    applicationContext,
                    newest.id,
                    Prefs.shouldNotifyNow(applicationContext)
                )
            ) {
                postNotification(applicationContext, newest)
            }
        }

        // Runs on every pass that has a token, even when no alert arrived.
        val gm = AppWidgetManager.getInstance(applicationContext)
        val ids = gm.getAppWidgetIds(ComponentName(applicationContext, TradingAlertWidget::class.java))
        ids.forEach { TradingAlertWidget.updateWidget(applicationContext, gm, it) }
        return Result.success()
    }

    private fun buildLatestLine(a: Alert): String {
        val prefix = when (a.level) {
            "critical" -> "\uD83D\uDD34 "
            "warning" -> "\uD83D\uDFE0 "
            else -> "\uD83D\uDD35 "
        }
        // Null when meta is missing or the key is absent or JSON null.
        val win = a.meta?.takeIf { !it.isNull("window") }?.optString("window", "")
        val pair = a.meta?.takeIf { !it.isNull("pair") }?.optString("pair", "")
        // A window is shown only together with a pair: pair BTC and window 1h give " • BTC 1h",
        // while a window alone gives no suffix.
        val suffix = when {
            win != null && pair != null -> " \u2022 $pair $win"
            pair != null -> " \u2022 $pair"
            else -> ""
        }
        return "$prefix${a.title}$suffix"
    }

    private fun postNotification(context: Context, a: Alert) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = NotificationHelper.channelId(context)

        val pending = PendingIntent.getActivity(
            context, 0,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://alerts.example/")),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val body = (a.body ?: "Check the dashboard.") + NotificationHelper.timeSuffix(a.ts)

        val notif = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(a.title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        // Reusing the alert id as the notification id lets a repeated id replace the earlier
        // notification.
        nm.notify(a.id.toInt(), notif)
    }

    companion object {
        const val WORK_NAME = "alert_poll"

        fun schedule(context: Context) {
            // A stored 0 becomes 1 minute and a stored 90 becomes 60.
            val minutes = Prefs.getIntervalMin(context).coerceIn(1L, 60L)
            val request = PeriodicWorkRequest.Builder(AlertPoller::class.java, minutes, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            // UPDATE keeps a single job under WORK_NAME and applies the new request to it instead
            // of adding another.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    request
                )
        }
    }
}
