package com.priretor.warehouseapp

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.os.Looper
import android.transition.TransitionManager
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.priretor.warehouseapp.StandInServer.Companion.settle
import com.priretor.warehouseapp.classes.HandlerApi
import com.priretor.warehouseapp.classes.HandlerDatabase
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.Socket
import java.net.URI
import java.time.Duration
import java.util.TimeZone
import java.util.Date
import java.time.ZoneOffset
import java.time.LocalDate
import java.text.DateFormat
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.datepicker.MaterialDatePicker

/**
 * Test helper: runs the stand-in API server (stubs/api/server.py) with a fresh database on the port
 * of the app's own api_url_main setting, for one test.
 */
class StandInServer : ExternalResource() {
    private lateinit var process: Process
    val app = RuntimeEnvironment.getApplication()
    val port = URI(app.getString(R.string.api_url_main)).port

    public override fun before() {
        // The camera permission is granted, as a user of the scanner does once.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        process = ProcessBuilder("python3", "stubs/api/server.py", "--port", port.toString())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
        val until = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < until) {
            try {
                Socket("127.0.0.1", port).close()
                return
            } catch (e: java.io.IOException) {
                Thread.sleep(50)
            }
        }
        fail("the stand-in server did not start")
    }

    /** Stops the server; a test may call it to show the app without its server. */
    public override fun after() {
        process.destroy()
        process.waitFor()
    }

    /** Posts to the server as the app does, at a path below api_url_main. */
    fun post(path: String, body: JSONObject): JSONObject =
        JSONObject(HandlerApi(app, Activity()).httpPostJson(app.getString(R.string.api_url_main) + path, body)[1])

    /** Signs [user] in at the server and stores the session in the app's user row, as ActivityLogin does. */
    fun signIn(user: String = "picker", password: String = "picker123"): JSONObject {
        val login = post("api/v1/login.php", JSONObject().put("company", "PRI").put("username", user).put("password", password))
            .getJSONObject("login")
        HandlerDatabase(app).updateData(ContentValues().apply {
            put("USERID", login.getString("user_id"))
            put("COMPANY", login.getString("company"))
            put("FULLNAME", login.getString("full_name"))
            put("TOKEN", login.getString("session_token"))
            put("IS_LOGIN", "YES")
        }, "user")
        return login
    }

    /**
     * The signed-in start: the splash checks the session and caches the master data, then
     * ActivityMain opens and shows the dashboard.
     */
    fun startMain(): ActivityMain {
        signIn()
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        val main = follow(splash) as ActivityMain
        settle { main.fragment is FragmentDashboard && main.fragment!!.isResumed }
        return main
    }

    /** Opens a drawer item as a tap on it does, and returns the fragment it shows. */
    fun open(main: ActivityMain, itemId: Int): androidx.fragment.app.Fragment {
        main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navi).menu.performIdentifierAction(itemId, 0)
        settle { main.fragment?.isResumed == true }
        return main.fragment!!
    }

    companion object {
        /**
         * Starts the activity that [from] starts, as Android would. Robolectric does not play
         * scene transitions between activities, so the shared-element enter transition that the
         * activity was started with is played here, over its window.
         */
        fun follow(from: Activity): Activity {
            settle { shadowOf(from).peekNextStartedActivityForResult() != null }
            val next = shadowOf(from).nextStartedActivityForResult
            shadowOf(from).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, next.intent, next.options).setup().get()
            if (next.options != null) {
                TransitionManager.beginDelayedTransition(activity.window.decorView as ViewGroup, activity.window.sharedElementEnterTransition)
                activity.window.decorView.requestLayout()
            }
            return activity
        }

        /** Picks the dropdown entry shown as [text], as a tap on it does. */
        fun choose(dropdown: AutoCompleteTextView, text: String) {
            val position = (0 until dropdown.adapter.count).first { dropdown.adapter.getItem(it).toString() == text }
            dropdown.setText(text, false)
            dropdown.onItemClickListener.onItemClick(null, null, position, position.toLong())
        }

        /** Lets the app's background requests and timers run until [condition] holds. */
        fun settle(seconds: Int = 20, condition: () -> Boolean) {
            val until = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                if (condition()) return
                Thread.sleep(10)
            }
            fail("timed out")
        }
    }
}

/**
 * Runs [steps] while the stand-in server answers nothing (its process held, as a slow network keeps
 * requests waiting), then lets it answer every request at once.
 */
fun whileTheServerWaits(steps: () -> Unit) {
    val python = ProcessHandle.current().descendants().filter { "server.py" in it.info().commandLine().orElse("") }.findFirst().get()
    val signal = { name: String -> ProcessBuilder("kill", "-$name", python.pid().toString()).start().waitFor() }
    signal("STOP")
    try {
        steps()
    } finally {
        signal("CONT")
    }
}

/**
 * Taps [field], types [day] into the date picker that [host] shows (it gives midnight UTC of the
 * day) and taps OK, on a phone west of UTC.
 */
fun pickDayWestOfUtc(host: Fragment, field: View, day: LocalDate) {
    val zone = TimeZone.getDefault()
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
    try {
        field.performClick()
        idle()
        val pickerView = host.childFragmentManager.fragments.filterIsInstance<MaterialDatePicker<*>>().single().dialog!!.window!!.decorView
        pickerView.findViewById<View>(R.id.mtrl_picker_header_toggle).performClick()
        idle()
        val typed = DateFormat.getDateInstance(DateFormat.SHORT).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()))
        pickerView.findViewById<TextInputLayout>(R.id.mtrl_picker_text_input_date).editText!!.setText(typed)
        pickerView.findViewById<View>(R.id.confirm_button).performClick()
    } finally {
        TimeZone.setDefault(zone)
    }
}

/** Lets what the main thread has been handed run (e.g. an AlertDialog button's click). */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Types [code] into the scanner that [host] shows (its typed-code dialog), as a user without a
 * camera picture does; returns that dialog.
 */
fun typeIntoScanner(host: Fragment, code: String): Dialog {
    settle { host.childFragmentManager.findFragmentByTag("SCANNING")?.isResumed == true }
    host.childFragmentManager.findFragmentByTag("SCANNING")!!.requireView().findViewById<View>(R.id.button_infrared).performClick()
    val typed = ShadowDialog.getLatestDialog()
    typed.findViewById<EditText>(R.id.infrared_scan).setText(code)
    typed.findViewById<View>(R.id.button_add).performClick()
    idle()
    return typed
}

/** A hardware scanner in keyboard mode types [code] (SHIFT with each capital letter), then ENTER. */
fun hardwareScan(main: ActivityMain, code: String) {
    for (event in KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) main.dispatchKeyEvent(event)
    main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
}

/** The view of row [position] of [list], laid out. */
fun rowOf(list: RecyclerView, position: Int): View {
    list.measure(0, 0); list.layout(0, 0, 1000, 4000)
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

fun View.textOf(id: Int): String = findViewById<TextView>(id).text.toString()
