/*
 * Checks the two ways the splash reaches the login screen. With nobody signed in it opens login
 * with two companies in the dropdown; with a signed-in user after server.after() it shows the
 * reachability toast and still opens login.
 */
package com.priretor.warehouseapp

import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.priretor.warehouseapp.StandInServer.Companion.follow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivitySplashTest {
    @get:Rule
    val server = StandInServer()

    @Test
    fun nobodySignedInOpensLoginWithTheCompanies() {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        val login = follow(splash)
        assertEquals(ActivityLogin::class.java, login.javaClass)
        // A count of 2 means company.json was already written when the login screen's onCreate
        // read it, since retrieveCompany reads the file only there.
        assertEquals(2, login.findViewById<MaterialAutoCompleteTextView>(R.id.company).adapter.count)
    }

    @Test
    fun aSignedInStartWithoutTheServerSaysSoAndOpensLogin() {
        server.signIn()
        server.after()
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        assertEquals(ActivityLogin::class.java, follow(splash).javaClass)
        assertEquals("Unable to reach the server. Please try again.", ShadowToast.getTextOfLatestToast())
    }
}
