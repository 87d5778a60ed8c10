/*
 * Drives the login screen under Robolectric with the server rule: openLogin builds the splash and
 * follows it to the login activity, and submit chooses a company, types the credentials and taps
 * the button. One test expects a successful sign-in to mark the user row with IS_LOGIN YES and
 * lead through the splash to the main screen's dashboard. The other expects the empty-field toast
 * first, then the server's refusal message with no activity started.
 */
package com.priretor.warehouseapp

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.priretor.warehouseapp.StandInServer.Companion.choose
import com.priretor.warehouseapp.StandInServer.Companion.follow
import com.priretor.warehouseapp.StandInServer.Companion.settle
import com.priretor.warehouseapp.classes.HandlerDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivityLoginTest {
    @get:Rule
    val server = StandInServer()

    private fun openLogin(): Activity {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        return follow(splash)
    }

    private fun submit(login: Activity, company: String, user: String, password: String) {
        // An empty company skips the dropdown, leaving selectedCompany blank, so the login check
        // stops the submit before any request is sent.
        if (company != "") choose(login.findViewById<MaterialAutoCompleteTextView>(R.id.company), company)
        login.findViewById<EditText>(R.id.username).setText(user)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<TextView>(R.id.login_button).performClick()
    }

    @Test
    fun signInOpensTheMainScreenWithTheDashboard() {
        val login = openLogin()
        submit(login, "Priretor Trading", "picker", "picker123")
        // A successful sign-in starts ActivitySplash from the login screen, so following it yields
        // the splash, which in turn starts ActivityMain.
        val splash = follow(login)
        val cursor = HandlerDatabase(login).getAllData("user").apply { moveToFirst() }
        assertEquals("YES", cursor.getString(cursor.getColumnIndexOrThrow("IS_LOGIN")))
        val main = follow(splash) as ActivityMain
        settle { main.fragment is FragmentDashboard }
        assertEquals("Dashboard", main.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun refusedSignInShowsItsMessage() {
        val login = openLogin()
        submit(login, "", "picker", "picker123")
        assertEquals("Please fill in company, user name and password", ShadowToast.getTextOfLatestToast())
        submit(login, "Priretor Trading", "picker", "wrong")
        settle { ShadowToast.getTextOfLatestToast() == "Wrong user name or password" }
        // peekNextStartedActivity leaves the queue untouched and is null when the refused sign-in
        // started nothing.
        assertNull(shadowOf(login).peekNextStartedActivity())
    }
}
