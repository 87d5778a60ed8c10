/*
 * Robolectric tests drive the return-verification screen, which lists customers with their return
 * documents for a picked date. A verification dialog opens by tap, typed code or hardware scan,
 * and per-item dialogs set quantity, batch and reason before the document is finished. Helpers
 * wait for a list to stop loading with a given row count and lay it out so its rows can be read.
 * Lifecycle tests count list requests from the JSON log tag to prove a reload happens once, and
 * they pause, resume and re-create the activity.
 */
package com.priretor.warehouseapp

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.priretor.warehouseapp.StandInServer.Companion.settle
import com.priretor.warehouseapp.classes.HandlerDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class FragmentReturnVerificationTest {
    @get:Rule
    val server = StandInServer()

    private lateinit var main: ActivityMain
    private lateinit var screen: FragmentReturnVerification

    /** Opens Return Verification from the drawer and waits for today's two customers. */
    private fun openScreen(): RecyclerView {
        main = server.startMain()
        screen = server.open(main, R.id.return_verification) as FragmentReturnVerification
        // Today's list holds two customers.
        return loaded(screen.requireView(), 2)
    }

    /** The list of [view] once its request has answered with [count] rows. */
    private fun loaded(view: View, count: Int): RecyclerView {
        val list = view.findViewById<RecyclerView>(R.id.recycle_view)
        // Loading must have ended and the adapter must hold exactly count rows; an answer with
        // another count keeps the wait going.
        settle { view.findViewById<View>(R.id.progress_indicator).visibility == View.GONE && list.adapter!!.itemCount == count }
        // The layout pass binds view holders so row() finds them; without it every lookup gives
        // null.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return list
    }

    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
    /**
     * group picks the customer row and index picks a document card among its item_holder children.
     */
    private fun document(list: RecyclerView, group: Int, index: Int) = row(list, group).findViewById<LinearLayout>(R.id.item_holder).getChildAt(index)
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The verification dialog once it shows [docNo] and its [items]. */
    private fun verification(docNo: String, items: Int): DialogFragmentReturnVerification {
        // The safe cast keeps the wait going while no dialog with the tag exists yet.
        settle { (screen.childFragmentManager.findFragmentByTag("RETURN_VERIFICATION") as? DialogFragmentReturnVerification)?.isResumed == true }
        val dialog = screen.childFragmentManager.findFragmentByTag("RETURN_VERIFICATION") as DialogFragmentReturnVerification
        assertEquals(docNo, text(dialog.requireView(), R.id.document_no))
        // Also waits for the dialog's own item list to load with the given number of rows.
        loaded(dialog.requireView(), items)
        return dialog
    }

    /** Types [quantity], [batch] and picks [reason] in the item dialog of row [position], then taps Add. */
    private fun verifyItem(dialog: DialogFragmentReturnVerification, position: Int, quantity: String? = null, batch: String? = null, reason: String? = null): AlertDialog {
        row(dialog.requireView().findViewById(R.id.recycle_view), position).performClick()
        val item = ShadowDialog.getLatestDialog() as AlertDialog
        quantity?.let { item.findViewById<EditText>(R.id.item_quantity).setText(it) }
        batch?.let { item.findViewById<EditText>(R.id.batch).setText(it) }
        // false turns off filtering, so setting the reason does not open the dropdown.
        reason?.let { item.findViewById<MaterialAutoCompleteTextView>(R.id.reason).setText(it, false) }
        item.findViewById<Button>(R.id.button_add).performClick()
        // The item dialog is returned so callers can check whether Add kept it open.
        return item
    }

    /** Opens the scanner dialog and sends [code] through its typed-code entry. */
    private fun typeCode(code: String): AlertDialog {
        screen.requireView().findViewById<View>(R.id.qr_code_button).performClick()
        // The scanner's typed-code dialog is returned so a test can type into it again.
        return typeIntoScanner(screen, code) as AlertDialog
    }

    private fun close(dialog: DialogFragmentReturnVerification) {
        dialog.requireView().findViewById<View>(R.id.button_close).performClick()
        // Waits until the tagged dialog fragment has been removed.
        settle { screen.childFragmentManager.findFragmentByTag("RETURN_VERIFICATION") == null }
    }

    @Test
    fun listsTheDaysReturnsByCustomerAndThoseOfAPickedDate() {
        val list = openScreen()
        val dateField = screen.requireView().findViewById<EditText>(R.id.return_date)
        assertEquals(LocalDate.now().toString(), dateField.text.toString())
        val mart = row(list, 0)
        assertEquals("Mega Mart Ampang", text(mart, R.id.customer_name))
        // The first customer has two documents and a total quantity of 7.
        assertEquals("2", text(mart, R.id.total_document))
        assertEquals("7", text(mart, R.id.total_quantity))
        val first = document(list, 0, 0)
        assertEquals(listOf("RT-3001", "PENDING", "Collected by our driver", "2 Items"),
            listOf(R.id.item_doc_no, R.id.item_status, R.id.item_remark, R.id.item_number_of_item).map { text(first, it) })
        // The second document carries an internal remark.
        assertEquals("Seal was broken", text(document(list, 0, 1), R.id.item_internal_remark))
        assertEquals("Kedai Runcit Aminah", text(row(list, 1), R.id.customer_name))
        assertEquals("RT-3003", text(document(list, 1, 0), R.id.item_doc_no))

        // The picker gives midnight UTC of the day typed into its text entry, here on a phone west
        // of UTC.
        val yesterday = LocalDate.now().minusDays(1)
        pickDayWestOfUtc(screen, dateField, yesterday)
        // The picked day has a single customer.
        val older = loaded(screen.requireView(), 1)
        assertEquals(yesterday.toString(), dateField.text.toString())
        assertEquals("Kedai Runcit Aminah", text(row(older, 0), R.id.customer_name))
        assertEquals("RT-2901", text(document(older, 0, 0), R.id.item_doc_no))
        assertEquals("VERIFIED", text(document(older, 0, 0), R.id.item_status))
    }

    @Test
    fun opensADocumentByTapTypedCodeOrHardwareScanner() {
        val list = openScreen()
        // Index 1 of the first customer's documents is RT-3002.
        document(list, 0, 1).findViewById<View>(R.id.item_card).performClick()
        close(verification("RT-3002", 1))

        typeCode("RT-3003")
        val scanned = verification("RT-3003", 1)
        // A typed code that finds a document toasts its code.
        assertEquals("Return document RT-3003", ShadowToast.getTextOfLatestToast())
        assertEquals("PENDING", text(scanned.requireView(), R.id.document_status))
        close(scanned)

        // The hardware scanner opens a document as well.
        hardwareScan(main, "RT-3001")
        close(verification("RT-3001", 2))
    }

    @Test
    fun anEmptyOrUnknownCodeGetsItsMessage() {
        openScreen()
        // An empty typed code is refused with a toast, and the entry dialog stays open for another
        // try.
        val typed = typeCode("")
        assertEquals("Please scan before proceed", ShadowToast.getTextOfLatestToast())
        assertTrue(typed.isShowing)
        typed.findViewById<EditText>(R.id.infrared_scan).setText("RT-9999")
        typed.findViewById<Button>(R.id.button_add).performClick()
        // An unknown code gets the quoted code back in the toast.
        settle { ShadowToast.getTextOfLatestToast() == "No return document has the code \"RT-9999\"" }
        // An empty hardware scan does not get the typed-entry message: it gets the unknown-code
        // toast with empty quotes, and no verification dialog opens.
        hardwareScan(main, "")
        settle { ShadowToast.getTextOfLatestToast() == "No return document has the code \"\"" }
        assertNull(screen.childFragmentManager.findFragmentByTag("RETURN_VERIFICATION"))
    }

    @Test
    fun verifiesEachItemReadsTheRemarksAndFinishesTheDocument() {
        var list = openScreen()
        document(list, 0, 0).findViewById<View>(R.id.item_card).performClick()
        val dialog = verification("RT-3001", 2)
        val items = dialog.requireView().findViewById<RecyclerView>(R.id.recycle_view)
        val apples = row(items, 0)
        // These are the first item's fields before it is verified, with no reason yet.
        assertEquals(listOf("1", "FF-APL", "Red Apples 1kg", "R-01-01", "4 PCS", "2027-03-31", ""),
            listOf(R.id.item_index, R.id.item_code, R.id.item_name, R.id.item_rack, R.id.item_picked_quantity, R.id.item_batch, R.id.item_reason).map { text(apples, it) })

        verifyItem(dialog, 0, quantity = "3", batch = "2027-04-30", reason = "Expired")
        // The toast alone could match an earlier update, so the row's reason is waited for too.
        settle { ShadowToast.getTextOfLatestToast() == "Item Update" && text(row(items, 0), R.id.item_reason) == "Expired" }
        assertEquals("3 PCS", text(row(items, 0), R.id.item_picked_quantity))
        assertEquals("2027-04-30", text(row(items, 0), R.id.item_batch))
        // A verified row's card is tinted primary20.
        assertEquals(ColorStateList.valueOf(ContextCompat.getColor(main, R.color.primary20)),
            row(items, 0).findViewById<MaterialCardView>(R.id.item_card).backgroundTintList)
        // Verifying the first item moves the document to CHECKING.
        assertEquals("CHECKING", text(dialog.requireView(), R.id.document_status))
        verifyItem(dialog, 1)  // kept as received: the reason it came with is already picked
        settle { ShadowToast.getTextOfLatestToast() == "Item Update" && dialog.requireView().findViewById<View>(R.id.progress_indicator).visibility == View.GONE }

        dialog.requireView().findViewById<View>(R.id.button_info).performClick()
        // The cover frame shows while the info panel is up and hides once the panel is dismissed.
        assertEquals(View.VISIBLE, dialog.requireView().findViewById<View>(R.id.cover_frame).visibility)
        idle()
        // The info panel's views live in the dialog's window.
        val info = dialog.dialog!!.window!!.decorView
        assertEquals("Mega Mart Ampang", text(info, R.id.customer_name))
        assertEquals("Collected by our driver", text(info, R.id.remark))
        info.findViewById<View>(R.id.dismiss_button).performClick()
        assertEquals(View.GONE, dialog.requireView().findViewById<View>(R.id.cover_frame).visibility)

        // Counts logged list requests, which are those with return_date in their JSON.
        val listRequests = { ShadowLog.getLogsForTag("JSON").count { "return_date" in it.msg } }
        val before = listRequests()
        dialog.requireView().findViewById<View>(R.id.done_card).performClick()
        settle { screen.childFragmentManager.findFragmentByTag("RETURN_VERIFICATION") == null }
        assertEquals("Return document RT-3001 verified", ShadowToast.getTextOfLatestToast())
        // The list reloads once (twice, both answers would list every customer twice), with the
        // finished document and the quantity as verified.
        list = loaded(screen.requireView(), 2)
        // Exactly one list request was logged after Done.
        assertEquals(before + 1, listRequests())
        assertEquals("VERIFIED", text(document(list, 0, 0), R.id.item_status))
        // The total falls from 7 to 6 because the first item was verified at 3 instead of 4.
        assertEquals("6", text(row(list, 0), R.id.total_quantity))
    }

    @Test
    fun blankFieldsAndUncheckedItemsAreRefused() {
        val list = openScreen()
        document(list, 0, 0).findViewById<View>(R.id.item_card).performClick()
        val dialog = verification("RT-3001", 2)
        val done = dialog.requireView().findViewById<View>(R.id.done_card)
        // Done is refused while no item is verified.
        done.performClick()
        assertEquals("Please check all item(s) before proceed", ShadowToast.getTextOfLatestToast())

        // The reasons are the cached list; an item that came without one must have one picked.
        val item = verifyItem(dialog, 0)
        val reasons = item.findViewById<MaterialAutoCompleteTextView>(R.id.reason).adapter
        // The reasons come from the cached list in this order.
        assertEquals(listOf("Damaged", "Expired", "Wrong item"), (0 until reasons.count).map { reasons.getItem(it).toString() })
        // Add on an item that came without a reason is refused, and its dialog stays open.
        assertEquals("Please filled in all fields", ShadowToast.getTextOfLatestToast())
        assertTrue(item.isShowing)
        item.findViewById<Button>(R.id.button_cancel).performClick()

        // A blank batch is refused too, and the still-open dialog is dismissed by hand.
        verifyItem(dialog, 1, batch = "").let { assertTrue(it.isShowing); it.dismiss() }
        assertEquals("Please filled in all fields", ShadowToast.getTextOfLatestToast())
        verifyItem(dialog, 1)
        settle { ShadowToast.getTextOfLatestToast() == "Item Update" }
        // Item 0 was cancelled, so Done is still refused and the dialog stays.
        done.performClick()
        assertEquals("Please check all item(s) before proceed", ShadowToast.getTextOfLatestToast())
        idle()
        assertTrue(dialog.isResumed)
    }

    @Test
    fun aScannerClosedWithoutACodeLeavesTheListRefreshing() {
        val list = openScreen()
        // The scanner is opened and then left through Exit without a code.
        screen.requireView().findViewById<View>(R.id.qr_code_button).performClick()
        idle()
        (screen.childFragmentManager.findFragmentByTag("SCANNING") as DialogQrScanning).requireView().findViewById<View>(R.id.button_exit).performClick()
        idle()

        document(list, 1, 0).findViewById<View>(R.id.item_card).performClick()
        val dialog = verification("RT-3003", 1)
        verifyItem(dialog, 0)
        settle { ShadowToast.getTextOfLatestToast() == "Item Update" }
        close(dialog)
        // Closing the document reloads the list, which now shows RT-3003 as CHECKING.
        settle { text(document(loaded(screen.requireView(), 2), 1, 0), R.id.item_status) == "CHECKING" }
        // The reload adds no toast of its own, so the latest is still the item update.
        assertEquals("Item Update", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resumingTwiceListsEachReturnAndItemOnceAndTheOpenDocumentSurvivesARotation() {
        server.startMain()  // signed in, with the master data cached
        // The activity is built through a controller so the test can pause, resume and re-create
        // it.
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        screen = server.open(controller.get(), R.id.return_verification) as FragmentReturnVerification
        val list = loaded(screen.requireView(), 2)
        document(list, 0, 0).findViewById<View>(R.id.item_card).performClick()
        val items = verification("RT-3001", 2).requireView().findViewById<RecyclerView>(R.id.recycle_view)
        // The user leaves and comes back twice while the server is slow: the list and the
        // document reload twice.
        whileTheServerWaits { controller.pause().resume().pause().resume() }
        Thread.sleep(500); idle()  // every answer is in
        // Each reload answer replaces the rows rather than adding to them.
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(2, items.adapter!!.itemCount)

        controller.recreate()
        // After re-creation, the screen is the restored fragment in main_container.
        screen = controller.get().supportFragmentManager.findFragmentById(R.id.main_container) as FragmentReturnVerification
        // The open document is restored with its two items.
        val dialog = verification("RT-3001", 2)
        val listRequests = { ShadowLog.getLogsForTag("JSON").count { "return_date" in it.msg } }
        val before = listRequests()
        close(dialog)
        // Closing the restored dialog starts exactly one list request.
        assertEquals(before + 1, listRequests())
        loaded(screen.requireView(), 2)
    }

    @Test
    fun aSessionTheServerRejectsWhileVerifyingSignsOut() {
        val list = openScreen()
        document(list, 1, 0).findViewById<View>(R.id.item_card).performClick()
        val dialog = verification("RT-3003", 1)
        server.signIn()  // the same user signs in elsewhere: the dialog's token is old
        verifyItem(dialog, 0)
        // A rejected token sends the app to the splash activity.
        settle { shadowOf(main).peekNextStartedActivity()?.component?.className == ActivitySplash::class.java.name }
        assertEquals("Your session has ended. Please sign in again.", ShadowToast.getTextOfLatestToast())
        val user = HandlerDatabase(main).getAllData("user").apply { moveToFirst() }
        // The local user row is marked as signed out.
        assertEquals("NO", user.getString(user.getColumnIndexOrThrow("IS_LOGIN")))
        // The main activity finishes.
        assertTrue(main.isFinishing)
    }
}
