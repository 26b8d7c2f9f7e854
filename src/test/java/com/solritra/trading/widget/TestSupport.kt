package com.solritra.trading.widget

import android.app.Activity
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import java.util.Calendar
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the device's part at process start: WorkManager's test scheduler stands in for the system's. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    val app get() = RuntimeEnvironment.getApplication()
    private var server: MockWebServer? = null

    @Before fun startDevice() { WorkManagerTestInitHelper.initializeTestWorkManager(app) }
    /**
     * Clearing the property keeps a later test without a server from reaching this closed one.
     */
    @After fun stopServer() { server?.shutdown(); System.clearProperty("alerts.base_url") }

    /** A loopback alerts server that the base-URL setting points the app at. */
    fun alertsServer(): MockWebServer = MockWebServer().also {
        server = it
        // The property holds the full endpoint URL on the loopback port.
        System.setProperty("alerts.base_url", it.url("/api/alerts/latest.php").toString())
    }

    fun pollWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AlertPoller.WORK_NAME).get()

    /** Lets the scheduled poll run once, as the system's job scheduler would, and waits until [done]. */
    fun runScheduledPoll(done: () -> Boolean) {
        // single() requires exactly one poll to be scheduled under the unique name.
        val work = pollWork().single().id
        // Marking the constraints and period delay met lets the periodic work run now on
        // WorkManager's own thread, hence the wait below.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(work); setPeriodDelayMet(work) }
        // Gives up after 15 seconds without failing; callers assert afterwards.
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    }

    /** Opens the screen from the launcher's intent, with an optional `token` extra. */
    fun openSetup(token: String? = null): Activity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        token?.let { launch.putExtra("token", it) }
        // setup() takes the activity through its start-up lifecycle so its views exist.
        return Robolectric.buildActivity(SetupActivity::class.java, launch).setup().get()
    }

    fun Activity.save(token: String) {
        // The screen has a single edit field, which single() insists on.
        texts().filterIsInstance<EditText>().single().setText(token)
        view("Save").performClick()
    }

    /**
     * Runs the tasks queued on the main looper, such as broadcast receivers and click handlers.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Creates a widget instance for the provider with its layout and returns its id.
     */
    fun placeWidget(): Int = shadowOf(AppWidgetManager.getInstance(app))
        .createWidget(TradingAlertWidget::class.java, R.layout.widget_trading_alert)

    /** Sends APPWIDGET_UPDATE for [id] as the launcher does. */
    fun updateWidget(id: Int) {
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(app, TradingAlertWidget::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        idle()
    }

    fun widgetLines(id: Int): List<String> {
        val v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
        // Title, body and meta, the widget's three lines, in that order.
        return listOf(R.id.widgetTitle, R.id.widgetBody, R.id.widgetMeta)
            .map { v.findViewById<TextView>(it)!!.text.toString() }
    }

    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    fun notifications() = shadowOf(notificationManager).allNotifications
    fun channels() = notificationManager.notificationChannels

    /** Hands a message to the service as the push service does. */
    fun push(vararg fields: Pair<String, String>) =
        Robolectric.setupService(FcmMessagingService::class.java)
            .onMessageReceived(RemoteMessage(Bundle().apply { fields.forEach { putString(it.first, it.second) } }))

    /** A quiet window from an hour ago to an hour ahead. */
    fun quietAroundNow(): Pair<Int, Int> {
        val c = Calendar.getInstance()
        val now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        // 1380 is 23 hours, so the start falls an hour before now, wrapped to a day. At 00:30 (30)
        // the window is 1410 to 90, that is 23:30 to 01:30.
        return (now + 1380) % 1440 to (now + 60) % 1440
    }

    fun nowSec() = System.currentTimeMillis() / 1000

    /**
     * HH:mm in the default locale and time zone.
     */
    fun clock(ts: Long): String = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(ts)
}

/**
 * Pre-order walk: each view first, then its children depth-first.
 */
fun View.flat(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).flat() } } ?: emptyList())

/**
 * Buttons, switches and edit fields are TextViews too, so every labelled view is included.
 */
fun Activity.texts(): List<TextView> = findViewById<View>(android.R.id.content)!!.flat().filterIsInstance<TextView>()

/**
 * Throws if no text view's text starts with prefix.
 */
fun Activity.view(prefix: String): TextView = texts().first { it.text.startsWith(prefix) }
