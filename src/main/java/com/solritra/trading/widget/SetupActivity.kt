/*
 * Builds a settings screen in code and writes each choice to Prefs as soon as the user makes it.
 * The token is stored only when Save is pressed with non-blank text; AlertPoller.schedule is then
 * called, and on API 33 and above notification permission is requested. The mute and quiet-hours
 * switches persist on every toggle. Quiet start and end are kept as minutes after midnight and
 * edited through a 24-hour time picker. The sound button opens the system ringtone picker, and
 * onActivityResult turns its answer into a stored value before calling NotificationHelper and
 * refreshing the button label.
 */
package com.solritra.trading.widget

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import java.util.Locale

/** Setup screen: widget token, mute switch, quiet hours and alert sound. */
class SetupActivity : Activity() {
    /**
     * These views are kept as fields because listeners, and onActivityResult, change them after
     * onCreate has returned.
     */
    private var soundBtn: Button? = null
    private var quietRow: LinearLayout? = null
    private var quietStartBtn: Button? = null
    private var quietEndBtn: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setPadding takes raw pixels, so this is 48 px on every side, not density-scaled.
        val pad = 48
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        val title = TextView(this).apply {
            textSize = 18f
            setText(R.string.setup_title)
        }
        val hint = TextView(this).apply {
            text = "Widget token"
            textSize = 14f
        }
        val input = EditText(this).apply {
            this.hint = getString(R.string.setup_token_hint)
            inputType = InputType.TYPE_CLASS_TEXT
            maxLines = 1
        }
        tokenInput = input
        val save = Button(this).apply { setText(R.string.setup_save) }
        val status = TextView(this)
        root.addView(title)
        root.addView(hint)
        root.addView(input)
        root.addView(save)
        root.addView(status)

        val mute = Switch(this).apply {
            text = "Silence alerts entirely"
            isChecked = Prefs.isMuted(this@SetupActivity)
            setOnCheckedChangeListener { _, c -> Prefs.setMuted(this@SetupActivity, c) }
        }
        val quiet = Switch(this).apply {
            text = "Quiet hours (no sound)"
            isChecked = Prefs.isQuietEnabled(this@SetupActivity)
            setOnCheckedChangeListener { _, c ->
                Prefs.setQuietEnabled(this@SetupActivity, c)
                // quietRow is read through the field, which is assigned further down in onCreate
                // before the user can toggle the switch.
                quietRow?.visibility = if (c) View.VISIBLE else View.GONE
            }
        }
        val qs = Button(this)
        val qe = Button(this)
        quietStartBtn = qs; quietEndBtn = qe
        // This local function captures qs and qe so that both picker callbacks redraw both labels
        // from the stored values after each save.
        fun reloadQuiet() {
            qs.text = "Start " + fmt(Prefs.getQuietStart(this@SetupActivity))
            qe.text = "End " + fmt(Prefs.getQuietEnd(this@SetupActivity))
        }
        reloadQuiet()
        qs.setOnClickListener {
            showTimePicker(Prefs.getQuietStart(this)) {
                Prefs.setQuietStart(this, it); reloadQuiet()
            }
        }
        qe.setOnClickListener {
            showTimePicker(Prefs.getQuietEnd(this)) {
                Prefs.setQuietEnd(this, it); reloadQuiet()
            }
        }
        val qRow = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        qRow.addView(qs); qRow.addView(qe)
        // The initial visibility must mirror the stored flag, because the switch listener fires
        // only on later changes.
        qRow.visibility = if (Prefs.isQuietEnabled(this)) View.VISIBLE else View.GONE
        quietRow = qRow

        val soundHdr = TextView(this).apply { text = "Alert sound"; textSize = 14f }
        // also assigns the field before updateSoundButton runs on the next line, since that method
        // labels the button through the field.
        val soundBtn = Button(this).also { this.soundBtn = it }
        updateSoundButton()
        soundBtn.setOnClickListener {
            val i = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Alert sound")
            // An empty stored value means the system default, so in that case the picker opens
            // with the default notification URI preselected.
            val cur = Prefs.getNotifSound(this)
            if (cur.isNotEmpty()) i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(cur))
            else i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI)
            @Suppress("DEPRECATION")
            startActivityForResult(i, REQ_PICK_SOUND)
        }
        // These empty TextViews with top padding only act as spacers between the sections.
        root.addView(TextView(this).apply { text = ""; setPadding(0, 16, 0, 0) })
        root.addView(mute); root.addView(quiet); root.addView(qRow)
        root.addView(TextView(this).apply { text = ""; setPadding(0, 16, 0, 0) })
        root.addView(soundHdr); root.addView(soundBtn)
        setContentView(root)

        // The field is prefilled from a "token" intent extra when one is present. Nothing is
        // persisted until Save is pressed.
        input.setText(intent?.getStringExtra("token").orEmpty())
        save.setOnClickListener {
            // The text is trimmed first, so whitespace-only input counts as empty and leaves Prefs
            // untouched.
            val t = input.text.toString().trim()
            if (t.isEmpty()) {
                status.text = "Enter the token."
                return@setOnClickListener
            }
            Prefs.setToken(this, t)
            AlertPoller.schedule(this)
            status.text = getString(R.string.setup_saved)

            if (Build.VERSION.SDK_INT >= 33) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }
    }

    /**
     * Converts minutes after midnight to HH:mm, e.g. 1325 → 1325/60 = 22, 1325%60 = 5 → "22:05".
     * Locale.US keeps the digits ASCII.
     */
    private fun fmt(min: Int): String {
        val h = min / 60; val m = min % 60
        return "%02d:%02d".format(Locale.US, h, m)
    }
    /**
     * Splits the stored minutes into hour and minute for the 24-hour dialog and hands back
     * hh*60+mm, e.g. 07:30 → 450.
     */
    private fun showTimePicker(currentMin: Int, onSet: (Int) -> Unit) {
        val h = currentMin / 60; val m = currentMin % 60
        TimePickerDialog(this, { _, hh, mm -> onSet(hh * 60 + mm) }, h, m, true).show()
    }

    /**
     * Chooses the label in order: empty means "System default", the SILENT marker means "Silent",
     * otherwise the ringtone's title. A null ringtone or any exception falls back to "Custom".
     */
    private fun currentSoundName(): String {
        val s = Prefs.getNotifSound(this)
        if (s.isEmpty()) return "System default"
        if (s == NotificationHelper.SILENT) return "Silent"
        return try {
            RingtoneManager.getRingtone(this, Uri.parse(s))?.getTitle(this) ?: "Custom"
        } catch (_: Throwable) { "Custom" }
    }

    private fun updateSoundButton() { soundBtn?.text = "Sound: " + currentSoundName() }

    private lateinit var tokenInput: EditText

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker does not match here, so the previous sound choice stays stored.
        if (requestCode == REQ_PICK_SOUND && resultCode == Activity.RESULT_OK) {
            val picked = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            // A null picked URI means silent.
            when {
                // The branches run in order. A null URI stores the SILENT marker. The default
                // notification URI, compared as a string, stores an empty value so the setting
                // follows the system default. Any other URI is stored as its string form.
                picked == null -> Prefs.setNotifSound(this, NotificationHelper.SILENT)
                picked.toString() == Settings.System.DEFAULT_NOTIFICATION_URI.toString() ->
                    Prefs.setNotifSound(this, "")
                else -> Prefs.setNotifSound(this, picked.toString())
            }
            // After any successful pick, the applied state is set to the NEEDS_RECREATE marker and
            // NotificationHelper.channelId is called immediately, before the label refresh.
            Prefs.setNotifSoundApplied(this, "NEEDS_RECREATE")
            NotificationHelper.channelId(this)
            updateSoundButton()
        }
    }

    /**
     * This request code lets onActivityResult recognise the ringtone picker's reply.
     */
    companion object { private const val REQ_PICK_SOUND = 101 }
}
