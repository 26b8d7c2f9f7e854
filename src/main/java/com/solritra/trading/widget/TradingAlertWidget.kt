/*
 * Draws the home-screen widget from Prefs and LatestCache and keeps AlertPoller scheduled.
 * onUpdate redraws every given id and then schedules AlertPoller, onEnabled only schedules, and an
 * options change redraws the one affected widget. updateWidget sits in the companion so it can be
 * called without a provider instance. It picks one of three states: no token, a cached alert, or
 * linked with no alert. In every state it attaches the same launch intent to all three text views.
 */
package com.solritra.trading.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Home-screen trading widget. All entry points catch and log any exception. */
class TradingAlertWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        try {
            // Scheduling runs after the redraws, so an exception in any updateWidget skips the
            // remaining ids and the scheduling; the exception is then logged below.
            for (id in appWidgetIds) updateWidget(context, appWidgetManager, id)
            AlertPoller.schedule(context)
        } catch (t: Throwable) {
            Log.e("TradingAlertWidget", "onUpdate failed", t)
        }
    }

    override fun onEnabled(context: Context) {
        try { AlertPoller.schedule(context) } catch (t: Throwable) { Log.e("TradingAlertWidget", "onEnabled failed", t) }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        try { updateWidget(context, appWidgetManager, appWidgetId) } catch (t: Throwable) { Log.e("TradingAlertWidget", "onAppWidgetOptionsChanged failed", t) }
    }

    companion object {
        fun updateWidget(context: Context, manager: AppWidgetManager, widgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_trading_alert)
            // Without a token, placeholder text is shown and LatestCache is never consulted.
            if (Prefs.getToken(context).isEmpty()) {
                views.setTextViewText(R.id.widgetTitle, context.getString(R.string.widget_placeholder_title))
                views.setTextViewText(R.id.widgetBody, context.getString(R.string.widget_placeholder_body))
                views.setTextViewText(R.id.widgetMeta, context.getString(R.string.widget_placeholder_status))
            } else {
                // The expiry check and clear run before any read, so getLevel and the other
                // getters below see the cleared cache.
                if (LatestCache.isExpiredPrewarn(context)) LatestCache.clear(context) // safety net for stale alerts
                val level = LatestCache.getLevel(context)
                if (level != null) {
                    val title = LatestCache.getTitle(context)
                    // The body falls back to a single space, while the title is passed through as
                    // returned.
                    val body = LatestCache.getBody(context) ?: " "
                    views.setTextViewText(R.id.widgetTitle, title)
                    views.setTextViewText(R.id.widgetBody, body)
                    val lvlLabel = levelLabel(context, level)
                    views.setTextViewText(R.id.widgetMeta, "${lvlLabel}${triggerTimeLabel(LatestCache.getTs(context))}")
                } else {
                    views.setTextViewText(R.id.widgetTitle, context.getString(R.string.widget_placeholder_title))
                    views.setTextViewText(R.id.widgetBody, context.getString(R.string.widget_placeholder_body))
                    // Shows the stored account name, or "ready" when it is empty.
                    views.setTextViewText(R.id.widgetMeta, "linked • ${Prefs.getAccount(context).ifEmpty { "ready" }}")
                }
            }

            val launch = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/"))
            // Using widgetId as the request code gives each widget its own PendingIntent.
            // FLAG_IMMUTABLE satisfies the mutability flag that Android 12 and later require.
            val pending = PendingIntent.getActivity(
                context, widgetId, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.widgetTitle, pending)
            views.setOnClickPendingIntent(R.id.widgetBody, pending)
            views.setOnClickPendingIntent(R.id.widgetMeta, pending)
            manager.updateAppWidget(widgetId, views)
        }

        /**
         * Any level other than "critical" or "warning" falls to INFO. In each branch muted is
         * checked before quiet hours, so a muted device during quiet hours shows only " • muted".
         */
        private fun levelLabel(context: Context, level: String): String =
            when (level) {
                "critical" -> "🔴 CRITICAL" + when {
                    Prefs.isMuted(context) -> " • muted"
                    Prefs.isQuietNow(context) -> " • quiet hours"
                    else -> ""
                }
                "warning" -> "🟠 WARNING" + when {
                    Prefs.isMuted(context) -> " • muted"
                    Prefs.isQuietNow(context) -> " • quiet hours"
                    else -> ""
                }
                else -> "🔵 INFO" + when {
                    Prefs.isMuted(context) -> " • muted"
                    Prefs.isQuietNow(context) -> " • quiet hours"
                    else -> ""
                }
            }

        /**
         * Returns empty for a missing (≤ 0) or future timestamp. For example, ts 8,100,000 ms old
         * gives 8,100,000 / 3,600,000 = 2, so the result is " • HH:mm · 2h ago". From 24 h onward
         * the age becomes a "MMM d" date instead.
         */
        private fun triggerTimeLabel(ts: Long): String {
            if (ts <= 0L) return ""
            val now = System.currentTimeMillis()
            if (ts > now) return ""
            val delta = now - ts
            val age = when {
                delta < 60_000L -> "just now"
                delta < 3_600_000L -> "${delta / 60_000L}m ago"
                delta < 86_400_000L -> "${delta / 3_600_000L}h ago"
                else -> SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(ts))
            }
            val clock = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
            return " • $clock · $age"
        }
    }
}
