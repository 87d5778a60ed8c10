/*
 * Exercises the main screen started through server.startMain: the dashboard with the welcome
 * toast, the profile email and the master-data lists cached in GENERAL; every drawer item and the
 * title it sets; back closing an open drawer before finishing; a SHIFT press ahead of a hardware
 * scan; sign-out through its confirmation dialog; and a stored token that no longer matches the
 * server's. user() reads one column of the first user row through a fresh HandlerDatabase.
 */
package com.priretor.warehouseapp

import android.app.AlertDialog
import android.view.Gravity
import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.priretor.warehouseapp.StandInServer.Companion.settle
import com.priretor.warehouseapp.classes.HandlerDatabase
import com.priretor.warehouseapp.classes.HandlerFiles
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivityMainTest {
    @get:Rule
    val server = StandInServer()

    private fun user(main: ActivityMain, column: String): String {
        // The user table holds a single row, so moveToFirst lands on it, and the cursor reflects
        // whatever the app last wrote.
        val cursor = HandlerDatabase(main).getAllData("user").apply { moveToFirst() }
        return cursor.getString(cursor.getColumnIndexOrThrow(column))
    }

    @Test
    fun resumeShowsTheDashboardWithTheProfileAndCachesTheMasterData() {
        val main = server.startMain()
        settle { main.fragment is FragmentDashboard }
        assertEquals("Welcome back Aisha Rahman", ShadowToast.getTextOfLatestToast())
        assertEquals("aisha@priretor.test", main.findViewById<TextView>(R.id.profile_email).text.toString())
        val files = HandlerFiles(main, main)
        assertEquals(2, JSONArray(files.readFile("GENERAL", "warehouses.json")).length())
        assertEquals(3, JSONArray(files.readFile("GENERAL", "reason.json")).length())
    }

    @Test
    fun eachDrawerItemOpensItsScreenWithItsTitle() {
        val main = server.startMain()
        // mapOf keeps insertion order, so the loop visits the items as listed and ends back on
        // Dashboard.
        val screens = mapOf(R.id.checking_history to "Checking History", R.id.delivery_picking to "Delivery Picking",
            R.id.good_receive to "Good Receive", R.id.location_update to "Location Update",
            R.id.picking_for_billing to "Confirm Picking For Billing", R.id.picking_history to "Picking History",
            R.id.return_verification to "Return Verification", R.id.stock_out to "Stock Out (Entry)",
            R.id.stock_transfer to "Stock Transfer (Entry)", R.id.view_balance to "View Stock Balance",
            R.id.dashboard to "Dashboard")
        for ((item, title) in screens) {
            server.open(main, item)
            assertEquals(title, main.findViewById<TextView>(R.id.title).text.toString())
        }
    }

    @Test
    fun backClosesTheOpenDrawerThenLeaves() {
        val main = server.startMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer)
        drawer.openDrawer(Gravity.START, false)
        // Each press is sent as a DOWN then an UP event, the pair a physical key produces.
        val back = { action: Int -> main.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK)) }
        back(KeyEvent.ACTION_DOWN); back(KeyEvent.ACTION_UP)
        // The drawer slides shut as it is drawn.
        settle { drawer.computeScroll(); !drawer.isDrawerOpen(Gravity.START) }
        // The first back only closes the drawer, so the activity is still running.
        assertFalse(main.isFinishing)
        back(KeyEvent.ACTION_DOWN); back(KeyEvent.ACTION_UP)
        // With the drawer shut, a second back finishes the activity.
        assertTrue(main.isFinishing)
    }

    @Test
    fun aScannersShiftKeyAddsNothingToTheCode() {
        val main = server.startMain()
        val screen = server.open(main, R.id.view_balance)
        // A scanner in keyboard mode presses SHIFT, a key with no character, before a capital letter.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT))
        hardwareScan(main, "FF-APL")
        assertEquals("FF-APL", screen.requireView().findViewById<EditText>(R.id.product_search).text.toString())
    }

    @Test
    fun signOutBlanksTheUserAndReturnsToTheSplash() {
        val main = server.startMain()
        server.open(main, R.id.dashboard)
        // The menu action is fired directly on the navigation view without opening the drawer, and
        // it raises a confirmation AlertDialog whose positive button signs out.
        main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navi).menu.performIdentifierAction(R.id.logout, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Sign-out resets the same row in place: IS_LOGIN back to NO and TOKEN emptied.
        assertEquals("NO", user(main, "IS_LOGIN"))
        assertEquals("", user(main, "TOKEN"))
        // nextStartedActivity removes the intent it returns, so it is read only once here.
        assertEquals(ActivitySplash::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aSessionTheServerRejectsSignsOut() {
        val main = server.startMain()
        settle { main.fragment is FragmentDashboard }
        server.signIn().getString("session_token")  // the same user signs in elsewhere: the app's token is old
        // The token written here differs from the one just issued, so the dashboard's next request
        // carries a session the test expects the server to refuse.
        HandlerDatabase(main).updateData(android.content.ContentValues().apply { put("TOKEN", "old") }, "user")
        server.open(main, R.id.dashboard)
        // The refusal arrives with a background reply, so the test waits for the splash intent
        // instead of checking at once; peek leaves the intent in the queue.
        settle { shadowOf(main).peekNextStartedActivity()?.component?.className == ActivitySplash::class.java.name }
        assertEquals("Your session has ended. Please sign in again.", ShadowToast.getTextOfLatestToast())
        assertEquals("NO", user(main, "IS_LOGIN"))
    }
}
