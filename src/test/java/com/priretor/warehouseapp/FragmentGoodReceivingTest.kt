/*
 * Robolectric tests that drive the goods-receiving screen against the StandInServer rule. Each
 * test opens the screen from the main activity, picks a supplier and waits for its purchase orders
 * to fill the document box, then picks an order and reads its item rows. Received quantities are
 * edited in a dialog opened from each row, and the order is confirmed through an alert. The list
 * and documents getters look their views up again on every read, so they only work after open()
 * has set screen.
 */
package com.priretor.warehouseapp

import android.app.AlertDialog
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.priretor.warehouseapp.StandInServer.Companion.choose
import com.priretor.warehouseapp.StandInServer.Companion.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FragmentGoodReceivingTest {
    @get:Rule
    val server = StandInServer()

    private lateinit var screen: FragmentGoodReceiving
    private val list get() = screen.requireView().findViewById<RecyclerView>(R.id.recycler_view)
    private val documents get() = screen.requireView().findViewById<AutoCompleteTextView>(R.id.document_no)

    private fun open() {
        screen = server.open(server.startMain(), R.id.good_receive) as FragmentGoodReceiving
    }

    /** Picks [supplier] and waits for its [count] purchase orders. */
    private fun pickSupplier(supplier: String, count: Int) {
        choose(screen.requireView().findViewById(R.id.supplier), supplier)
        // The orders are polled for until the adapter holds exactly count entries; the safe call
        // covers an adapter that is not set yet.
        settle { documents.adapter?.count == count }
    }

    private fun confirm() = screen.requireView().findViewById<Button>(R.id.button_check_in).performClick()

    private fun received(position: Int) = rowOf(list, position).textOf(R.id.item_received_quantity)

    @Test
    fun receiveAPurchaseOrderAndConfirmIt() {
        open()
        pickSupplier("Fresh Farms Supply", 2)
        choose(documents, "PO-2001")
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("10 CTN", rowOf(list, 0).textOf(R.id.item_purchase_quantity))
        assertEquals("10 CTN", received(0))  // not received yet: the ordered quantity

        rowOf(list, 0).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val quantity = dialog.findViewById<EditText>(R.id.item_quantity)
        // The quantity dialog starts from the ordered 10, without the unit shown in the row.
        assertEquals("10", quantity.text.toString())
        quantity.setText("8")
        dialog.findViewById<Button>(R.id.button_add).performClick()
        assertEquals("8 CTN", received(0))

        // The check-in button opens an alert whose positive button confirms. The toast and the
        // reloaded order list are then waited for with settle rather than read at once.
        confirm()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        settle { ShadowToast.getTextOfLatestToast() == "Confirm completed" }
        settle { documents.adapter.count == 2 }
        // After a confirm the chosen document and its rows are cleared, yet PO-2001 stays among
        // the supplier's two orders. Reopening it shows the 8 entered, with row 1 still at 6 CTN.
        assertEquals("", documents.text.toString())
        assertEquals(0, list.adapter!!.itemCount)
        choose(documents, "PO-2001")
        assertEquals("8 CTN", received(0))
        assertEquals("6 CTN", received(1))
    }

    @Test
    fun aDocumentIsNeededAQuantityTooAndAnotherSupplierDropsTheDocument() {
        open()
        confirm()
        // Confirm is refused with a toast while no supplier or document has been chosen.
        assertEquals("Please select a document before proceed", ShadowToast.getTextOfLatestToast())

        pickSupplier("Fresh Farms Supply", 2)
        choose(documents, "PO-2001")
        // A batch dated after today is in the primary colour, one dated today or before in red.
        val colour = { position: Int -> rowOf(list, position).findViewById<EditText>(R.id.item_batch).currentTextColor }
        assertEquals(screen.resources.getColor(R.color.primary), colour(0))
        assertEquals(screen.resources.getColor(R.color.red), colour(1))

        rowOf(list, 1).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.item_quantity).setText("")
        dialog.findViewById<Button>(R.id.button_add).performClick()
        // An emptied quantity is rejected and the dialog stays open; Cancel then leaves row 1 at
        // its 6 CTN.
        assertEquals("Please do not keep the quantity field empty", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.button_cancel).performClick()
        assertEquals("6 CTN", received(1))

        // Switching supplier reloads the document box with that supplier's single order and clears
        // the chosen document and its rows, so confirm warns again.
        pickSupplier("Golden Grain Mills", 1)
        assertEquals("PO-2101", documents.adapter.getItem(0).toString())
        assertEquals("", documents.text.toString())
        assertEquals(0, list.adapter!!.itemCount)
        // The toast is reset so the check below sees a new toast and not the one from the first
        // confirm.
        ShadowToast.reset()
        confirm()
        assertEquals("Please select a document before proceed", ShadowToast.getTextOfLatestToast())
    }
}
