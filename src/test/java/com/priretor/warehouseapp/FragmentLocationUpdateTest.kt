/*
 * Robolectric tests drive the location-update screen through its views: a warehouse is chosen,
 * products are found by typed text or a scanned code, and tapping a result row starts a rack scan.
 * That rack code must be confirmed in an AlertDialog before the move is sent. Each test opens the
 * screen from a freshly started main activity. settle conditions wait for the server rule's
 * answers before the tests assert on rows, the latest dialog and the latest toast.
 */
package com.priretor.warehouseapp

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.priretor.warehouseapp.StandInServer.Companion.choose
import com.priretor.warehouseapp.StandInServer.Companion.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FragmentLocationUpdateTest {
    @get:Rule
    val server = StandInServer()

    private lateinit var screen: FragmentLocationUpdate
    /**
     * A getter, so each use looks the list up again in the screen's current view instead of
     * keeping one view reference.
     */
    private val list get() = screen.requireView().findViewById<RecyclerView>(R.id.recycler_view)
    private val search get() = screen.requireView().findViewById<EditText>(R.id.product_search)

    private fun open() {
        screen = server.open(server.startMain(), R.id.location_update) as FragmentLocationUpdate
    }

    private fun click(id: Int) = screen.requireView().findViewById<View>(id).performClick()

    /**
     * The progress indicator is also GONE before any search has started, as the third test shows,
     * so waits pair this with a row count.
     */
    private fun loaded() = screen.requireView().findViewById<View>(R.id.progress_indicator).visibility == View.GONE

    @Test
    fun moveAnItemToAScannedRack() {
        open()
        choose(screen.requireView().findViewById(R.id.warehouse), "Main Warehouse")
        search.setText("apple")
        click(R.id.search_button)
        settle { loaded() && list.adapter!!.itemCount == 1 }
        assertEquals("R-01-01", rowOf(list, 0).textOf(R.id.item_rack))

        rowOf(list, 0).performClick()
        // idle runs the pending fragment transaction so the scanner can be found by its SCANNING
        // tag.
        idle()
        val scanner = screen.childFragmentManager.findFragmentByTag("SCANNING") as DialogQrScanning
        // The status text tells a rack scan from a product scan, which is how the test knows the
        // row tap chose the rack mode.
        assertEquals("Place Rack Qr Code inside the viewfinder rectangle to scan it",
            scanner.requireView().textOf(R.id.zxing_status_view))
        typeIntoScanner(screen, "R-05-05")
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // Only the positive button sends the move, and the message echoes the scanned rack that is
        // read back after the reload.
        assertEquals("Do you want to update the item to this rack: R-05-05 ?", shadowOf(confirm).message.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Waiting for both the toast and the end of loading makes the rows below show the reloaded
        // item, not the row from before the update.
        settle { ShadowToast.getTextOfLatestToast() == "Rack updated" && loaded() }
        assertEquals("FF-APL", rowOf(list, 0).textOf(R.id.item_code))
        assertEquals("R-05-05", rowOf(list, 0).textOf(R.id.item_rack))
    }

    @Test
    fun aSearchTappedTwiceListsEachItemOnce() {
        open()
        choose(screen.requireView().findViewById(R.id.warehouse), "Main Warehouse")
        search.setText("apple")
        click(R.id.search_button); click(R.id.search_button)
        // loaded() can turn true after the first answer alone, so the sleep and idle below give
        // the second search time to answer before counting.
        settle { loaded() }
        Thread.sleep(500); idle()  // both answers are in
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun aScannedCodeSearchesAndAScannerClosedWithoutACodeLeavesTheRackScanWorking() {
        open()
        // No warehouse picked: neither the search button nor a scan searches.
        click(R.id.search_button)
        // Without a warehouse, the scanned code only fills the search field: no load starts and
        // the list stays empty.
        click(R.id.qr_code_button)
        typeIntoScanner(screen, "9551000000035")
        assertEquals("9551000000035", search.text.toString())
        assertEquals(View.GONE, screen.requireView().findViewById<View>(R.id.progress_indicator).visibility)
        assertEquals(0, list.adapter!!.itemCount)

        choose(screen.requireView().findViewById(R.id.warehouse), "Overflow Warehouse")
        // With a warehouse chosen, the same scan searches by itself, with no tap on the search
        // button.
        click(R.id.qr_code_button)
        typeIntoScanner(screen, "9551000000035")
        settle { loaded() && list.adapter!!.itemCount == 1 }
        assertEquals("GG-RCE", rowOf(list, 0).textOf(R.id.item_code))
        assertEquals("R-10-02", rowOf(list, 0).textOf(R.id.item_rack))

        // The product scanner is left with its exit button: the next scan, from a card, is a rack.
        click(R.id.qr_code_button)
        idle()
        val scanner = screen.childFragmentManager.findFragmentByTag("SCANNING") as DialogQrScanning
        // Exit closes the scanner without sending a code, and the assert below checks the SCANNING
        // fragment is gone.
        scanner.requireView().findViewById<View>(R.id.button_exit).performClick()
        idle()
        assertNull(screen.childFragmentManager.findFragmentByTag("SCANNING"))
        rowOf(list, 0).performClick()
        // The rack code goes to the confirmation dialog, while the search field still holds the
        // product code from before.
        typeIntoScanner(screen, "R-10-09")
        assertEquals("9551000000035", search.text.toString())
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Do you want to update the item to this rack: R-10-09 ?", shadowOf(confirm).message.toString())
    }
}
