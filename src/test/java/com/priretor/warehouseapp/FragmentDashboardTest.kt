package com.priretor.warehouseapp

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priretor.warehouseapp.StandInServer.Companion.settle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val bayB = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("BAY-B", bayB.findViewById<TextView>(R.id.bay_code).text.toString())
        assertEquals("2", bayB.findViewById<TextView>(R.id.summary_completed).text.toString())
        assertEquals("3", bayB.findViewById<TextView>(R.id.summary_total).text.toString())
    }
}
