/*
 * Robolectric tests of the checking-history and picking-history screens against the StandInServer
 * rule. Each test opens a screen from the drawer, waits for its progress indicator to hide, sets
 * filters through the screen's filter dialog and presses Search. search() then flattens each
 * customer card and its document rows into one string, so whole result lists are compared at once.
 * The filter view echoes the filters in force joined by "|": date|warehouse|bay|customer on the
 * checking screen, and six slots on the picking screen, with bay third and box code fifth. Opening
 * a document shows a DialogFragmentDocumentHistory tagged "DOCUMENT_HISTORY" in the screen's child
 * fragment manager.
 */
package com.priretor.warehouseapp

import android.app.AlertDialog
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class FragmentHistoryTest {
    @get:Rule
    val server = StandInServer()

    /**
     * Worked out once per test from the device clock and default time zone, in the yyyy-MM-dd form
     * the filter dialog shows.
     */
    private val yesterday = day(-1)

    /**
     * Formats today plus offset days; with offset 1 it gives tomorrow, the date the checking
     * filter starts on.
     */
    private fun day(offset: Int): String =
        SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply { add(Calendar.DATE, offset) }.time)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * A screen or dialog counts as loaded once its progress_indicator is GONE.
     */
    private fun idle(view: View) = settle { view.findViewById<View>(R.id.progress_indicator).visibility == View.GONE }

    /** Opens a history screen from the drawer and waits for its bays. */
    private fun open(item: Int): Fragment = server.open(server.startMain(), item).also { idle(it.requireView()) }

    private fun rows(list: RecyclerView): List<View> {
        // The list is measured and laid out at a fixed 1000 by 4000 size so that it binds a view
        // holder per position. Without that layout, findViewHolderForAdapterPosition returns null
        // and the !! throws, as it would for rows beyond that height.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Each document of a customer card is a child view of the card's item_holder LinearLayout, in
     * order.
     */
    private fun documents(row: View) = row.findViewById<LinearLayout>(R.id.item_holder).let { holder ->
        (0 until holder.childCount).map { holder.getChildAt(it) }
    }

    /** Opens the screen's filter dialog, lets [edit] fill it, then presses [button]. */
    private fun filter(screen: Fragment, button: Int = R.id.button_add, edit: (AlertDialog) -> Unit) {
        // The latest dialog after the click is taken as the filter dialog. edit fills it, and
        // button, Add by default or Cancel, closes it.
        screen.requireView().findViewById<View>(R.id.filter).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        edit(dialog)
        dialog.findViewById<View>(button).performClick()
    }

    private fun AlertDialog.pick(id: Int, text: String) = choose(findViewById<AutoCompleteTextView>(id), text)

    /**
     * Taps the filter's date, then types [day] into the picker (which gives midnight UTC of it)
     * and taps OK, in a time zone west of UTC.
     */
    private fun AlertDialog.pickDate(screen: Fragment, day: String) =
        pickDayWestOfUtc(screen, findViewById(R.id.delivery_date), LocalDate.parse(day))

    /**
     * Presses Search ([taps] times in a row); each customer card as "name documents quantity: doc
     * status count, ...".
     */
    private fun search(screen: Fragment, taps: Int = 1): List<String> {
        val view = screen.requireView()
        repeat(taps) { view.findViewById<View>(R.id.search_button).performClick() }
        idle(view)
        // For several taps the indicator check is followed by a wait of 1500 ms of wall-clock
        // time, so the rows read are those left after the later answers.
        if (taps > 1) {
            // The searches started back to back all answer.
            val until = System.currentTimeMillis() + 1500
            settle { System.currentTimeMillis() > until }
        }
        // Each card reads as name, document count and total quantity, then its documents, for
        // example "Mega Mart Ampang 1 15: DO-0901 CHECKED 2 Items".
        return rows(view.findViewById(R.id.recycle_view)).map { row ->
            row.text(R.id.customer_name) + " " + row.text(R.id.total_document) + " " + row.text(R.id.total_quantity) + ": " +
                documents(row).joinToString { "${it.text(R.id.item_doc_no)} ${it.text(R.id.item_status)} ${it.text(R.id.item_number_of_item)}" }
        }
    }

    /** Taps a listed document and returns its history dialog once loaded. */
    private fun openDocument(screen: Fragment, docNo: String): DialogFragmentDocumentHistory {
        // first throws when no listed document has this number. The dialog fragment is then looked
        // up by tag until its view exists, and its own indicator is waited on so that its header
        // and rows are filled.
        rows(screen.requireView().findViewById(R.id.recycle_view)).flatMap { documents(it) }
            .first { it.text(R.id.item_doc_no) == docNo }.findViewById<View>(R.id.item_card).performClick()
        settle { screen.childFragmentManager.findFragmentByTag("DOCUMENT_HISTORY")?.view != null }
        val dialog = screen.childFragmentManager.findFragmentByTag("DOCUMENT_HISTORY") as DialogFragmentDocumentHistory
        idle(dialog.requireView())
        return dialog
    }

    @Test
    fun checkingHistoryListsTheCheckedDocumentsOfTheDateByCustomer() {
        // The date field starts at tomorrow, day(1), and yesterday is then picked through the date
        // picker, leaving only the date in the filter echo. Two searches in a row still list each
        // customer's card once, with ttl_box at 8.
        val screen = open(R.id.checking_history)
        filter(screen) {
            assertEquals(day(1), it.findViewById<EditText>(R.id.delivery_date).text.toString())
            it.pickDate(screen, yesterday)
        }
        assertEquals("$yesterday|||", screen.requireView().text(R.id.filter))
        assertEquals(listOf("Mega Mart Ampang 1 15: DO-0901 CHECKED 2 Items",
            "Kedai Runcit Aminah 2 15: DO-0902 CHECKED 1 Items, DO-0903 CHECKED 2 Items"), search(screen, 2))
        assertEquals("8", screen.requireView().text(R.id.ttl_box))
    }

    @Test
    fun checkingFiltersKeepTheirChoicesUntilAddAndEachNarrowsTheList() {
        val screen = open(R.id.checking_history)
        val view = screen.requireView()
        filter(screen) {
            it.findViewById<EditText>(R.id.delivery_date).setText(yesterday)
            it.pick(R.id.warehouse, "Overflow Warehouse")
        }
        assertEquals(listOf("Kedai Runcit Aminah 2 15: DO-0902 CHECKED 1 Items, DO-0903 CHECKED 2 Items"), search(screen))
        assertEquals("5", view.text(R.id.ttl_box))
        // The dialog opens with the filters in force; Cancel drops a change.
        filter(screen, R.id.button_cancel) {
            // The dialog reopens with the date and warehouse in force. Bay A picked here is
            // dropped by Cancel, so the echo keeps an empty bay slot and the card still holds two
            // documents.
            assertEquals(yesterday, it.findViewById<EditText>(R.id.delivery_date).text.toString())
            assertEquals("Overflow Warehouse", it.findViewById<EditText>(R.id.warehouse).text.toString())
            it.pick(R.id.bay, "A")
        }
        assertEquals("$yesterday|Overflow Warehouse||", view.text(R.id.filter))
        assertEquals(2, documents(rows(view.findViewById(R.id.recycle_view))[0]).size)
        // Added through Add, bay A narrows the card to DO-0903 with quantity 9 and ttl_box 4.
        // Adding Mega Mart Ampang on top matches nothing, which gives no cards and ttl_box 0.
        filter(screen) { it.pick(R.id.bay, "A") }
        assertEquals(listOf("Kedai Runcit Aminah 1 9: DO-0903 CHECKED 2 Items"), search(screen))
        assertEquals("4", view.text(R.id.ttl_box))
        filter(screen) { it.pick(R.id.customer, "Mega Mart Ampang") }
        assertEquals("$yesterday|Overflow Warehouse|A|Mega Mart Ampang", view.text(R.id.filter))
        assertEquals(emptyList<String>(), search(screen))
        assertEquals("0", view.text(R.id.ttl_box))
    }

    @Test
    fun aDocumentOpensItsHistoryWithHeaderItemsAndInfo() {
        val screen = open(R.id.checking_history)
        filter(screen) { it.findViewById<EditText>(R.id.delivery_date).setText(yesterday) }
        search(screen)
        val dialog = openDocument(screen, "DO-0903")
        val view = dialog.requireView()
        // The header shows number, status, box total and the box codes in brackets. Each item row
        // joins index, tag, code, name, rack, batch, base and picked quantity.
        assertEquals(listOf("DO-0903", "CHECKED", "4", "[BX-04]"),
            listOf(R.id.document_no, R.id.document_status, R.id.total_box_qty, R.id.box_code).map { view.text(it) })
        assertEquals(listOf("1 A GG-RCE Jasmine Rice 5kg R-10-02 2027-11-30 4 PCS 4 PCS", "2 A FF-APL Red Apples 1kg R-10-01 2027-04-30 6 PCS 5 PCS"),
            rows(view.findViewById(R.id.recycle_view)).map { row ->
                listOf(R.id.item_index, R.id.item_tag, R.id.item_code, R.id.item_name, R.id.item_rack, R.id.item_batch,
                    R.id.item_base_quantity, R.id.item_picked_quantity).joinToString(" ") { row.text(it) }
            })
        // The info button opens a panel in the dialog's own window with the customer and remark;
        // cover_frame stays visible until dismiss_button hides it again.
        view.findViewById<View>(R.id.button_info).performClick()
        idle()
        val window = dialog.requireDialog().window!!.decorView
        assertEquals("Kedai Runcit Aminah", window.text(R.id.customer_name))
        assertEquals("Leave at the back door", window.text(R.id.remark))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.cover_frame).visibility)
        window.findViewById<View>(R.id.dismiss_button).performClick()
        assertEquals(View.GONE, view.findViewById<View>(R.id.cover_frame).visibility)
        // Close removes the history fragment from the child fragment manager.
        view.findViewById<View>(R.id.button_close).performClick()
        idle()
        assertNull(screen.childFragmentManager.findFragmentByTag("DOCUMENT_HISTORY"))
    }

    @Test
    fun anOpenDocumentHistoryStaysAcrossARotation() {
        server.startMain()  // signs in and caches the master data
        // A separate controller is built so that the activity can be recreated. After recreate the
        // old screen reference belongs to the destroyed activity, so the screen is looked up
        // again, and single() fails unless exactly one FragmentCheckingHistory is restored.
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        var screen = server.open(controller.get(), R.id.checking_history).also { idle(it.requireView()) }
        filter(screen) { it.findViewById<EditText>(R.id.delivery_date).setText(yesterday) }
        search(screen)
        openDocument(screen, "DO-0903")
        controller.recreate()
        screen = controller.get().supportFragmentManager.fragments.single { it is FragmentCheckingHistory }
        // The history dialog is expected back under the same tag, with its header, both rows and
        // the info panel, without the document being opened again.
        settle { screen.childFragmentManager.findFragmentByTag("DOCUMENT_HISTORY")?.view != null }
        val dialog = screen.childFragmentManager.findFragmentByTag("DOCUMENT_HISTORY") as DialogFragmentDocumentHistory
        val view = dialog.requireView()
        idle(view)
        assertEquals(listOf("DO-0903", "CHECKED", "4"), listOf(R.id.document_no, R.id.document_status, R.id.total_box_qty).map { view.text(it) })
        assertEquals(2, rows(view.findViewById(R.id.recycle_view)).size)
        view.findViewById<View>(R.id.button_info).performClick()
        idle()
        assertEquals("Kedai Runcit Aminah", dialog.requireDialog().window!!.decorView.text(R.id.customer_name))
    }

    @Test
    fun pickingHistoryListsTheFinishedPickingsOfTheDateAndOpensOne() {
        val screen = open(R.id.picking_history)
        filter(screen) { it.pickDate(screen, yesterday) }
        // The picking echo has six slots, and only the date is filled.
        assertEquals("$yesterday|||||", screen.requireView().text(R.id.filter))
        // DO-0905 is still being picked.
        assertEquals(listOf("Mega Mart Ampang 2 26: DO-0901 CHECKED 2 Items, DO-0904 CHECKING 2 Items",
            "Kedai Runcit Aminah 2 15: DO-0902 CHECKED 1 Items, DO-0903 CHECKED 2 Items"), search(screen, 2))
        val dialog = openDocument(screen, "DO-0904")
        assertEquals("CHECKING", dialog.requireView().text(R.id.document_status))
        // A batch is an expiry date: red from its day on.
        val batches = rows(dialog.requireView().findViewById(R.id.recycle_view)).map { it.findViewById<EditText>(R.id.item_batch) }
        // DO-0904's batches are tomorrow and today, so the first is in the primary colour and the
        // second, dated today, is red.
        assertEquals(listOf(day(1), day(0)), batches.map { it.text.toString() })
        assertEquals(listOf(R.color.primary, R.color.red).map { ContextCompat.getColor(server.app, it) },
            batches.map { it.currentTextColor })
    }

    @Test
    fun pickingFiltersByBayBoxCodeAndDocumentNumber() {
        // Bay B keeps one document per customer. Box code BX-02 then narrows the list to DO-0902
        // and fills the fifth slot of the echo. Clearing it while setting a document number leaves
        // only DO-0904.
        val screen = open(R.id.picking_history)
        filter(screen) {
            it.findViewById<EditText>(R.id.delivery_date).setText(yesterday)
            it.pick(R.id.bay, "B")
        }
        assertEquals(listOf("Mega Mart Ampang 1 11: DO-0904 CHECKING 2 Items", "Kedai Runcit Aminah 1 6: DO-0902 CHECKED 1 Items"),
            search(screen))
        filter(screen) { it.findViewById<EditText>(R.id.box_code).setText("BX-02") }
        assertEquals("$yesterday||B||BX-02|", screen.requireView().text(R.id.filter))
        assertEquals(listOf("Kedai Runcit Aminah 1 6: DO-0902 CHECKED 1 Items"), search(screen))
        filter(screen) {
            it.findViewById<EditText>(R.id.box_code).setText("")
            it.findViewById<EditText>(R.id.doc_no).setText("DO-0904")
        }
        assertEquals(listOf("Mega Mart Ampang 1 11: DO-0904 CHECKING 2 Items"), search(screen))
    }

    @Test
    fun aSessionRejectedOnSearchSignsOut() {
        val screen = open(R.id.checking_history)
        server.signIn()  // the same user signs in elsewhere: the screen's token is old
        screen.requireView().findViewById<View>(R.id.search_button).performClick()
        // The sign-out shows as ActivitySplash queued as the next started activity. The toast and
        // the stored user row's IS_LOGIN of "NO" are then checked.
        settle { shadowOf(screen.requireActivity()).peekNextStartedActivity()?.component?.className == ActivitySplash::class.java.name }
        assertEquals("Your session has ended. Please sign in again.", ShadowToast.getTextOfLatestToast())
        // moveToFirst places the cursor on the first user row before its IS_LOGIN column is read.
        val user = HandlerDatabase(server.app).getAllData("user").apply { moveToFirst() }
        assertEquals("NO", user.getString(user.getColumnIndexOrThrow("IS_LOGIN")))
    }
}
