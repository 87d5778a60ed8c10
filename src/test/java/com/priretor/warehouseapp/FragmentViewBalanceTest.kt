package com.priretor.warehouseapp

import android.content.ContentValues
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.priretor.warehouseapp.StandInServer.Companion.choose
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
class FragmentViewBalanceTest {
    @get:Rule
    val server = StandInServer()

    /**
     * Both are set by open(), or directly by a test; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: ActivityMain
    private lateinit var screen: FragmentViewBalance
    /**
     * The getter looks the view up on each read, so after a recreate it finds the list of
     * whichever screen is held at that time.
     */
    private val list get() = screen.requireView().findViewById<RecyclerView>(R.id.recycler_view)
    private val search get() = screen.requireView().findViewById<EditText>(R.id.product_search)

    /**
     * With null no warehouse is chosen, which leaves the list empty until a test picks one itself.
     */
    private fun open(warehouse: String?) {
        main = server.startMain()
        screen = server.open(main, R.id.view_balance) as FragmentViewBalance
        if (warehouse != null) choose(screen.requireView().findViewById(R.id.warehouse), warehouse)
    }

    /**
     * A screen or dialog counts as loaded once its progress indicator is GONE.
     */
    private fun loaded(view: View) = view.findViewById<View>(R.id.progress_indicator).visibility == View.GONE

    private fun searchAll() {
        screen.requireView().findViewById<View>(R.id.search_button).performClick()
        // Four rows is the full result for Main Warehouse in these tests; settle fails with "timed
        // out" if the rows never arrive.
        settle { loaded(screen.requireView()) && list.adapter!!.itemCount == 4 }
    }

    /** Taps the balance in row [position] and returns the batch dialog it opens. */
    private fun detail(position: Int): DialogFragmentStockBalance {
        // rowOf lays the list out first so the row's view holder exists; idle() then lets the
        // dialog's fragment transaction commit before the tag lookup.
        rowOf(list, position).performClick()
        idle()
        return screen.childFragmentManager.findFragmentByTag("DETAIL") as DialogFragmentStockBalance
    }

    @Test
    fun seeTheBalancesOfAWarehouseAndTheBatchesOfOne() {
        open("Main Warehouse")
        searchAll()
        val apples = rowOf(list, 0)
        assertEquals("FF-APL", apples.textOf(R.id.item_code))
        assertEquals("Red Apples 1kg", apples.textOf(R.id.item_name))
        assertEquals("9551000000011", apples.textOf(R.id.item_scan_code))
        assertEquals("180", apples.textOf(R.id.item_total_quantity))
        assertEquals("PCS", apples.textOf(R.id.item_base_uom))

        val dialog = detail(0)
        val batches = dialog.requireView().findViewById<RecyclerView>(R.id.recycle_view)
        settle { loaded(dialog.requireView()) && batches.adapter!!.itemCount == 2 }
        assertEquals("FF-APL", dialog.requireView().textOf(R.id.stock_code))
        // The dialog shows the total and the base unit in one text, here 180 and PCS.
        assertEquals("180 PCS", dialog.requireView().textOf(R.id.total_quantity))
        val second = rowOf(batches, 1)
        assertEquals(listOf("2027-05-31", "4.80", "60", "PCS"),
            listOf(R.id.item_batch, R.id.item_unit_cost, R.id.item_quantity, R.id.item_uom).map { second.textOf(it) })
        dialog.requireView().findViewById<View>(R.id.button_close).performClick()
        idle()
        assertNull(screen.childFragmentManager.findFragmentByTag("DETAIL"))
    }

    @Test
    fun aSearchTappedTwiceAndABatchDialogResumedTwiceListEachOnceAndTheDialogSurvivesARotation() {
        server.startMain()  // signed in, with the master data cached
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        screen = server.open(controller.get(), R.id.view_balance) as FragmentViewBalance
        choose(screen.requireView().findViewById(R.id.warehouse), "Main Warehouse")
        val searchButton = screen.requireView().findViewById<View>(R.id.search_button)
        // Two quick taps send two searches; if both answers were added, the list would hold 8 rows
        // instead of 4.
        searchButton.performClick(); searchButton.performClick()
        settle { loaded(screen.requireView()) }
        // settle returns as soon as the first answer hides the indicator, so the wait lets the
        // second answer arrive before the count is checked.
        Thread.sleep(500); idle()  // both answers are in
        assertEquals(4, list.adapter!!.itemCount)

        val batches = detail(0).requireView().findViewById<RecyclerView>(R.id.recycle_view)
        settle { batches.adapter!!.itemCount == 2 }
        // The user leaves and comes back twice while the server is slow: the dialog reloads twice.
        whileTheServerWaits { controller.pause().resume().pause().resume() }
        settle { batches.adapter!!.itemCount > 0 }
        Thread.sleep(500); idle()  // the second answer is in
        assertEquals(2, batches.adapter!!.itemCount)

        // After the recreate, both the screen and its dialog are fetched again, because the
        // earlier objects belong to the destroyed activity.
        controller.recreate()
        screen = controller.get().supportFragmentManager.findFragmentById(R.id.main_container) as FragmentViewBalance
        val dialog = screen.childFragmentManager.findFragmentByTag("DETAIL") as DialogFragmentStockBalance
        settle { loaded(dialog.requireView()) }
        assertEquals("FF-APL", dialog.requireView().textOf(R.id.stock_code))
        assertEquals(2, dialog.requireView().findViewById<RecyclerView>(R.id.recycle_view).adapter!!.itemCount)
    }

    @Test
    fun theHardwareScannerFillsTheSearchAndTheCameraScanSearches() {
        open(null)
        // Without a warehouse, the scanned code only fills the search field and starts no search.
        hardwareScan(main, "9551000000035")
        assertEquals("9551000000035", search.text.toString())
        assertEquals(0, list.adapter!!.itemCount)

        choose(screen.requireView().findViewById(R.id.warehouse), "Overflow Warehouse")
        screen.requireView().findViewById<View>(R.id.qr_code_button).performClick()
        typeIntoScanner(screen, "9551000000035")
        settle { loaded(screen.requireView()) && list.adapter!!.itemCount == 1 }
        assertEquals("GG-RCE", rowOf(list, 0).textOf(R.id.item_code))
        assertEquals("16", rowOf(list, 0).textOf(R.id.item_total_quantity))
    }

    @Test
    fun aSessionTheServerRejectsSignsOutFromTheBatchDialog() {
        open("Main Warehouse")
        searchAll()
        // With the stored token replaced, the server rejects the batch request that the dialog
        // sends.
        HandlerDatabase(main).updateData(ContentValues().apply { put("TOKEN", "old") }, "user")
        detail(3)
        // The app returns to the splash screen, which the test waits for before checking the toast
        // and the IS_LOGIN flag.
        settle { shadowOf(main).peekNextStartedActivity()?.component?.className == ActivitySplash::class.java.name }
        assertEquals("Your session has ended. Please sign in again.", ShadowToast.getTextOfLatestToast())
        val user = HandlerDatabase(main).getAllData("user").apply { moveToFirst() }
        assertEquals("NO", user.getString(user.getColumnIndexOrThrow("IS_LOGIN")))
    }
}
