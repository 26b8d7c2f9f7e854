/*
 * Drives SetupActivity through its launch, token save, mute switch, quiet-hours pickers and sound
 * picker. Each test checks what is stored in Prefs and how the widget label, notifications and
 * channels follow.
 */
package com.solritra.trading.widget

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SetupActivityTest : AppTest() {

    @Test
    fun opensFromLauncherWithTokenExtra() {
        // Every text view on the screen in tree order, empty ones included; "abc" is the launch
        // intent's token extra, and quiet hours default to 23:00 to 07:00.
        assertEquals(
            listOf("Trading alert widget", "Widget token", "abc", "Save", "", "", "Silence alerts entirely",
                "Quiet hours (no sound)", "Start 23:00", "End 07:00", "", "Alert sound", "Sound: System default"),
            openSetup("abc").texts().map { it.text.toString() })
    }

    @Test
    fun saveStoresTrimmedTokenAndSchedulesPollingButNotWhenBlank() {
        // A whitespace-only token is refused: a prompt is shown, nothing is stored and no poll is
        // scheduled.
        val blank = openSetup()
        blank.save("   ")
        assertTrue(blank.texts().any { it.text.toString() == "Enter the token." })
        assertEquals("", Prefs.getToken(app))
        assertTrue(pollWork().isEmpty())

        val a = openSetup()
        a.save("  tok-1 ")
        assertEquals("tok-1", Prefs.getToken(app))
        // Saving trims the token, schedules exactly one unique poll and asks for the notification
        // permission.
        assertEquals(1, pollWork().size)
        assertTrue(a.texts().any { it.text.toString() == app.getString(R.string.setup_saved) })
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun muteSwitchMarksWidgetAndSilencesNotifications() {
        Prefs.setToken(app, "tok")
        // A cached warning gives the widget a level line whose suffix the mute state replaces.
        LatestCache.set(app, "line", "T", "B", "warning", 0L)
        openSetup().view("Silence alerts").performClick()
        assertTrue(Prefs.isMuted(app))
        assertEquals("🟠 WARNING • muted", widgetLines(placeWidget())[2])
        push("level" to "warning", "id" to "7")
        assertTrue(notifications().isEmpty())
    }

    /**
     * Sets the newest time picker to a minute-of-day value (1380 becomes 23:00), confirms it and
     * drains the main looper so the handler's effects land.
     */
    private fun pickTime(minutes: Int) {
        val d = ShadowDialog.getLatestDialog() as TimePickerDialog
        d.updateTime(minutes / 60, minutes % 60)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun quietHoursPickedTimesMarkWidgetAndSilenceNotifications() {
        Prefs.setToken(app, "tok")
        LatestCache.set(app, "line", "T", "B", "critical", 0L)
        val a = openSetup()
        // The start and end buttons sit in a row that stays hidden until quiet hours are switched
        // on.
        val row = a.view("Start ").parent as View
        assertEquals(View.GONE, row.visibility)
        a.view("Quiet hours").performClick()
        assertEquals(View.VISIBLE, row.visibility)

        // A window around the current time, so the label reads quiet hours and the push is
        // silenced.
        val (start, end) = quietAroundNow()
        a.view("Start ").performClick(); pickTime(start)
        a.view("End ").performClick(); pickTime(end)
        assertEquals(start to end, Prefs.getQuietStart(app) to Prefs.getQuietEnd(app))
        assertEquals("Start %02d:%02d".format(start / 60, start % 60), a.view("Start ").text.toString())
        assertEquals("End %02d:%02d".format(end / 60, end % 60), a.view("End ").text.toString())

        assertEquals("🔴 CRITICAL • quiet hours", widgetLines(placeWidget())[2])
        push("level" to "critical", "id" to "8")
        assertTrue(notifications().isEmpty())

        a.view("Quiet hours").performClick()
        assertEquals(View.GONE, row.visibility)
    }

    @Test
    fun pickedSoundIsStoredWithItsChannel() {
        val a = openSetup()
        a.view("Sound: ").performClick()
        // The sound button starts the ringtone picker for a result, and pick answers that request
        // with the chosen URI.
        val request = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.action)
        fun pick(uri: Uri?) = shadowOf(a).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri))

        val tone = Uri.parse("content://media/internal/audio/media/42")
        pick(tone)
        assertEquals(tone.toString(), Prefs.getNotifSound(app))
        // The only channel is the one for this tone.
        assertEquals(tone, channels().single().sound)
        assertTrue(a.view("Sound: ").text.toString() != "Sound: System default")

        // Picking no sound stores SILENT and creates the soundless channel.
        pick(null)
        assertEquals(NotificationHelper.SILENT, Prefs.getNotifSound(app))
        assertEquals(null, channels().single { it.id == "alerts_silent" }.sound)
        assertEquals("Sound: Silent", a.view("Sound: ").text.toString())

        // Choosing the default notification sound stores an empty string and adds the default
        // channel, making three channels in all.
        pick(Settings.System.DEFAULT_NOTIFICATION_URI)
        assertEquals("", Prefs.getNotifSound(app))
        assertEquals(3, channels().size)
        assertEquals("Sound: System default", a.view("Sound: ").text.toString())
    }
}
