/*
 * Checks the dashboard's bay list: the second row's code and its completed and total counts. It
 * then checks that two pause-resume cycles while the server is slow, and a later pick of the
 * previous day in a zone west of UTC, still leave three rows, with the date field showing the
 * picked day.
 */
package com.priretor.warehouseapp

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priretor.warehouseapp.StandInServer.Companion.settle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class FragmentDashboardTest {
    @get:Rule
    val server = StandInServer()

    @Test
    fun showsEachBaysSummaryForTheDate() {
        val main = server.startMain()
        val dashboard = server.open(main, R.id.dashboard)
        val list = dashboard.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        settle { list.adapter!!.itemCount == 3 }
        // Measuring and laying the list out by hand makes it bind rows, without which
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val bayB = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("BAY-B", bayB.findViewById<TextView>(R.id.bay_code).text.toString())
        assertEquals("2", bayB.findViewById<TextView>(R.id.summary_completed).text.toString())
        assertEquals("3", bayB.findViewById<TextView>(R.id.summary_total).text.toString())
    }

    @Test
    fun resumingTwiceWhileItLoadsAndADayPickedWestOfUtcShowEachBayOnceForThatDay() {
        server.signIn()
        // Signing in and then building ActivityMain directly skips the splash and keeps the
        // controller for the pause and resume calls below.
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        val dashboard = server.open(controller.get(), R.id.dashboard)
        val view = dashboard.requireView()
        val list = view.findViewById<RecyclerView>(R.id.recycler_view)
        // The user leaves and comes back twice while the server is slow: each resume reloads.
        whileTheServerWaits { controller.pause().resume().pause().resume() }
        settle { view.findViewById<View>(R.id.progress_indicator).visibility == View.GONE }
        Thread.sleep(500); idle()  // every answer is in
        // Three rows is one load's worth, so a reload from either resume that appended instead of
        // replacing would show more.
        assertEquals(3, list.adapter!!.itemCount)

        // On a phone west of UTC the picker still gives midnight UTC of the day typed into it.
        val yesterday = LocalDate.now().minusDays(1)
        pickDayWestOfUtc(dashboard, view.findViewById(R.id.selected_date), yesterday)
        assertEquals(yesterday.toString(), view.findViewById<EditText>(R.id.selected_date).text.toString())
        // The ongoing count of 1 on the first row is what tells the previous day's figures from
        // those shown before.
        settle { list.adapter!!.itemCount == 3 && rowOf(list, 0).textOf(R.id.summary_ongoing) == "1" }
        assertEquals(listOf("BAY-A", "2", "3"), listOf(R.id.bay_code, R.id.summary_completed, R.id.summary_total).map { rowOf(list, 0).textOf(it) })
    }
}
