/*
 * Robolectric tests drive the picking-confirmation screen, which has bay tabs A to C with badge
 * counts and pages of document cards grouped by customer. Each document opens in a dialog where
 * items are checked, marked wrongly picked, box-tagged and reordered before the document is sent
 * for billing. Helpers find views across nested fragments and lay out RecyclerViews so rows can be
 * read and tapped, while settle conditions wait for server answers before each assertion. Some
 * tests drive the activity through an ActivityController to pause, resume and re-create it, and
 * serverItems reads back what the server saved to prove a change persisted.
 */
package com.priretor.warehouseapp

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.priretor.warehouseapp.StandInServer.Companion.settle
import com.priretor.warehouseapp.classes.HandlerDatabase
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class FragmentPickingConfirmationTest {
    @get:Rule
    val server = StandInServer()

    private lateinit var main: ActivityMain
    private lateinit var screen: FragmentPickingConfirmation

    private fun open() {
        main = server.startMain()
        screen = server.open(main, R.id.picking_for_billing) as FragmentPickingConfirmation
        // The screen counts as open once all three tabs exist and tab B has its badge, since tabs
        // and badges can arrive from separate answers.
        settle { tabs().tabCount == 3 && tabs().getTabAt(1)!!.badge != null }
    }

    /** Opens the screen in an activity that the test can pause, resume and re-create. */
    private fun openControlled(): ActivityController<ActivityMain> {
        server.signIn()
        // setup() takes the activity through create, start and resume, and the controller returned
        // here lets tests pause, resume or re-create it later.
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        main = controller.get()
        screen = server.open(main, R.id.picking_for_billing) as FragmentPickingConfirmation
        settle { tabs().tabCount == 3 }
        return controller
    }

    /** Lets loads started back to back all answer. */
    private fun settleLoads() {
        // The settle condition becomes true only after 1.5 seconds of wall-clock time, so loads
        // queued back to back get time to answer.
        val until = System.currentTimeMillis() + 1500
        settle { System.currentTimeMillis() > until }
    }

    /**
     * Types [day] into the delivery date's picker (which gives midnight UTC of it) and taps OK, in
     * a time zone west of UTC.
     */
    private fun pickDate(day: LocalDate) = pickDayWestOfUtc(screen, screen.requireView().findViewById(R.id.delivery_date), day)

    private fun tabs() = screen.requireView().findViewById<TabLayout>(R.id.tab_layout)
    private fun badge(tab: Int) = tabs().getTabAt(tab)!!.badge?.number
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** A bay's page, shown. */
    private fun bayList(bayCode: String): RecyclerView {
        // The page index is the bay code's place in this list, so BAY-B gives 1 and any other code
        // gives -1.
        screen.requireView().findViewById<ViewPager2>(R.id.view_pager).currentItem = listOf("BAY-A", "BAY-B", "BAY-C").indexOf(bayCode)
        var bay: ChildFragmentPickingConfirmationBay? = null
        // bay is looked up again on every check because the pager makes its page fragments lazily,
        // and a page counts only once its fragment is resumed.
        settle { bay = screen.childFragmentManager.fragments.filterIsInstance<ChildFragmentPickingConfirmationBay>().firstOrNull { it.bayCode == bayCode }; bay?.isResumed == true }
        return bay!!.requireView().findViewById(R.id.recycle_view)
    }

    /** The document cards of a bay's page, by document number. */
    private fun documents(bayCode: String): Map<String, View> {
        val list = bayList(bayCode)
        // Measuring and laying out in a 1000 by 4000 box makes the list bind view holders; without
        // this pass, findViewHolderForAdapterPosition would give null for every row.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        // Each adapter row is a customer whose item_holder holds one card per document. The cards
        // are flattened and keyed by document number, and a repeated number keeps the last card.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<LinearLayout>(R.id.item_holder) }
            .flatMap { holder -> (0 until holder.childCount).map { holder.getChildAt(it) } }
            .associateBy { text(it, R.id.item_doc_no) }
    }

    /** Opens a document by tapping its card and waits for its items. */
    private fun tap(bayCode: String, docNo: String): DialogFragmentPickingConfirmation {
        // Waits for the card first because getValue throws when the number is missing.
        settle { documents(bayCode).containsKey(docNo) }
        documents(bayCode).getValue(docNo).findViewById<View>(R.id.item_card).performClick()
        return shown(docNo)
    }

    private fun shown(docNo: String): DialogFragmentPickingConfirmation {
        var dialog: DialogFragmentPickingConfirmation? = null
        settle {
            dialog = findDialog(screen.childFragmentManager)
            // The dialog is found again on each check and counts as shown only when it is resumed,
            // shows docNo and holds at least one item, so callers get it with its rows.
            dialog?.isResumed == true && text(dialog!!.requireView(), R.id.document_no) == docNo && items(dialog!!).adapter!!.itemCount > 0
        }
        return dialog!!
    }

    /**
     * Searches depth first through each fragment's child manager and returns the first dialog
     * found at any level, or null.
     */
    private fun findDialog(manager: androidx.fragment.app.FragmentManager): DialogFragmentPickingConfirmation? =
        manager.fragments.firstNotNullOfOrNull { it as? DialogFragmentPickingConfirmation ?: findDialog(it.childFragmentManager) }

    private fun items(dialog: DialogFragmentPickingConfirmation) = dialog.requireView().findViewById<RecyclerView>(R.id.recycle_view)

    private fun row(dialog: DialogFragmentPickingConfirmation, position: Int): View {
        val list = items(dialog)
        // Uses the same layout pass as documents, so the item row at position has a view holder.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * idle after the tap lets the work started by the confirmation run before the caller goes on.
     */
    private fun yes() { latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    /** Taps an item and picks an action of the bottom sheet. */
    private fun itemAction(dialog: DialogFragmentPickingConfirmation, position: Int, action: Int) {
        // Tapping a row opens a bottom sheet, and the action view is found by id on that latest
        // dialog.
        row(dialog, position).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(action)!!.performClick()
    }

    private fun pickTag(letter: String) {
        val grid = latestAlert().findViewById<GridView>(R.id.item_tag_grid)
        // first throws when no grid cell holds letter; the click passes a fresh cell view for that
        // position, and yes then confirms the choice.
        val position = (0 until grid.adapter.count).first { grid.adapter.getItem(it) == letter }
        grid.performItemClick(grid.adapter.getView(position, null, grid), position, position.toLong())
        yes()
    }

    /** The document's items as the server now holds them. */
    private fun serverItems(docId: String): JSONArray {
        // The session token comes from the first row of the local user table, so the query carries
        // the same token as the app.
        val user = HandlerDatabase(main).getAllData("user").apply { moveToFirst() }
        val body = JSONObject().put("company", "PRI").put("user_id", "1").put("header_id", docId)
            .put("session_token", user.getString(user.getColumnIndexOrThrow("TOKEN")))
        // The item list is asked for straight from the server, past the screen, so asserts check
        // what was saved rather than what is shown.
        return server.post("api/v1/warehouse/list_checking_item.php", body).getJSONArray("picking_item_list")
    }

    @Test
    fun showsTheBaysWithCountsToCheckAndTheirPickedDocumentsByCustomer() {
        open()
        // The delivery date starts at tomorrow.
        assertEquals(LocalDate.now().plusDays(1).toString(), text(screen.requireView(), R.id.delivery_date))
        assertEquals(listOf("A", "B", "C"), (0 until 3).map { tabs().getTabAt(it)!!.text.toString() })
        // Bay C's badge is waited for since it may arrive after bay B's, and bay A, with nothing
        // to check, has no badge at all.
        settle { badge(2) == 1 }
        assertNull(tabs().getTabAt(0)!!.badge)
        assertEquals(2, badge(1))
        settle { documents("BAY-B").keys == setOf("DO-1005", "DO-1006") }
        val bayB = documents("BAY-B")
        // A card's grandparent is its customer row, which carries the customer's name and total
        // quantity.
        val customer = bayB.getValue("DO-1005").parent.parent as View
        assertEquals("Mega Mart Ampang", text(customer, R.id.customer_name))
        assertEquals("9", text(customer, R.id.total_quantity))
        assertEquals("2 Items", text(bayB.getValue("DO-1005"), R.id.item_number_of_item))
        settle { documents("BAY-C").containsKey("DO-1051") }
        assertEquals("CHECKING", text(documents("BAY-C").getValue("DO-1051"), R.id.item_status))

        // Yesterday, picked west of UTC: bay B's document still being checked.
        val yesterday = LocalDate.now().minusDays(1)
        pickDate(yesterday)
        assertEquals(yesterday.toString(), text(screen.requireView(), R.id.delivery_date))
        // The reload for the new date must again give three tabs, with bay B's badge now 1.
        settle { tabs().tabCount == 3 && badge(1) == 1 }
    }

    @Test
    fun reloadsThatOverlapOrAreTappedThroughShowEachRowOnce() {
        val controller = openControlled()
        val dialog = tap("BAY-B", "DO-1005")
        // The screen turned off and on twice: the open document and its bay reload twice, back to back.
        controller.pause().resume().pause().resume()
        // Waits for every reload from the two resumes to answer before counting.
        settleLoads()
        // Two overlapping reloads still give two items and two cards, not rows appended once per
        // answer.
        assertEquals(2, items(dialog).adapter!!.itemCount)
        assertEquals(2, bayList("BAY-B").adapter!!.itemCount)
        // Closing the document reloads the bay; a card tapped meanwhile opens its own document.
        val card = documents("BAY-B").getValue("DO-1006")
        dialog.requireView().findViewById<View>(R.id.button_close).performClick()
        card.findViewById<View>(R.id.item_card).performClick()
        val opened = shown("DO-1006")
        opened.requireView().findViewById<View>(R.id.button_info).performClick()
        idle()
        // The info panel is read from the document dialog's own window, where its views live.
        assertEquals("Kedai Runcit Aminah", text(opened.requireDialog().window!!.decorView, R.id.customer_name))
    }

    @Test
    fun aRotationKeepsTheBaysAndTheScannedDocument() {
        val controller = openControlled()
        hardwareScan(main, "PT-1051")
        shown("DO-1051")
        // recreate gives a new activity, so main and screen are fetched again, and single()
        // demands exactly one restored FragmentPickingConfirmation.
        controller.recreate()
        main = controller.get()
        settle { main.supportFragmentManager.fragments.any { it is FragmentPickingConfirmation && it.isResumed } }
        screen = main.supportFragmentManager.fragments.filterIsInstance<FragmentPickingConfirmation>().single()
        settle { tabs().tabCount == 3 }
        // The scanned document's dialog comes back after the re-creation with its status kept.
        val dialog = shown("DO-1051")
        assertEquals("CHECKING", text(dialog.requireView(), R.id.document_status))
        dialog.requireView().findViewById<View>(R.id.button_close).performClick()
        idle()
        // Closing the restored dialog reloads the bay, which still lists DO-1051.
        settle { documents("BAY-C").containsKey("DO-1051") }
    }

    @Test
    fun aFailedCheckOrTaggingLeavesTheRowsToUndoAReorderingTo() {
        open()
        val dialog = tap("BAY-B", "DO-1006")
        val view = dialog.requireView()
        val progress = view.findViewById<View>(R.id.progress_indicator)
        // Enters reordering, cancels it, then returns the item names in shown order, which is the
        // order the cancel restores.
        val cancelReordering = {
            view.findViewById<View>(R.id.swap_button).performClick()
            view.findViewById<View>(R.id.cancel_sequence_button).performClick()
            (0 until items(dialog).adapter!!.itemCount).map { text(row(dialog, it), R.id.item_name) }
        }
        server.after()  // the server is down
        // With the server down the check fails, yet a cancelled reordering afterwards must still
        // show the document's original order.
        itemAction(dialog, 0, R.id.check_card)
        yes()
        settle { progress.visibility == View.GONE }
        assertEquals(listOf("Jasmine Rice 5kg", "Navel Oranges 1kg"), cancelReordering())
        // The same holds for a failed box tagging: row 1 is selected, confirmed and given B.
        view.findViewById<View>(R.id.box_tag_card).performClick()
        row(dialog, 1).performClick()
        view.findViewById<View>(R.id.confirm_tag_button).performClick()
        pickTag("B")
        settle { progress.visibility == View.GONE }
        assertEquals(listOf("Jasmine Rice 5kg", "Navel Oranges 1kg"), cancelReordering())
    }

    @Test
    fun aDocumentOpensByTapByTypedCodeOrByHardwareScannerAndAnUnknownCodeGetsTheServersMessage() {
        open()
        tap("BAY-B", "DO-1005").requireView().findViewById<View>(R.id.button_close).performClick()
        idle()

        screen.requireView().findViewById<View>(R.id.qr_code_button).performClick()
        typeIntoScanner(screen, "PT-1006")
        // The toast is already shown once the typed code finds the document, so the dialog can be
        // dismissed right away.
        shown("DO-1006").dismiss()
        assertEquals("DO-1006 found", ShadowToast.getTextOfLatestToast())
        idle()

        hardwareScan(main, "PT-1051")
        val dialog = shown("DO-1051")
        assertEquals("CHECKING", text(dialog.requireView(), R.id.document_status))
        dialog.dismiss()
        idle()

        hardwareScan(main, "PT-9999")
        // An unknown tag opens no dialog, and the toast carries the server's message.
        settle { ShadowToast.getTextOfLatestToast() == "No picked document has the tag PT-9999" }
    }

    @Test
    fun checkingADocumentWithAWrongPickMakesItReadyForBillingAndReloadsTheBay() {
        open()
        // A scan given up on leaves later refreshes to the badges.
        screen.requireView().findViewById<View>(R.id.qr_code_button).performClick()
        idle()
        (screen.childFragmentManager.findFragmentByTag("SCANNING") as DialogQrScanning).requireView()
            .findViewById<View>(R.id.button_exit).performClick()
        idle()

        val dialog = tap("BAY-B", "DO-1005")
        val view = dialog.requireView()
        // The header may fill in after the items that shown waited for, so the plastic tag is
        // waited for before the box fields are read.
        settle { text(view, R.id.document_plastic_tag) == "PT-1005" }
        assertEquals("2", text(view, R.id.total_box_qty))
        assertEquals("[BX-05]", text(view, R.id.box_code))
        assertEquals("Red Apples 1kg", text(row(dialog, 0), R.id.item_name))

        itemAction(dialog, 0, R.id.check_card)
        yes()
        // Checking one item moves the whole document to CHECKING.
        settle { text(view, R.id.document_status) == "CHECKING" }

        itemAction(dialog, 1, R.id.wrong_pick_card)
        // The wrong-pick dialog takes the picked quantity and a remark; after Add the row shows 2
        // PCS and the remark as its error.
        latestAlert().findViewById<EditText>(R.id.item_quantity).setText("2")
        latestAlert().findViewById<EditText>(R.id.wrong_picked_remark_).setText("One pack short")
        latestAlert().findViewById<View>(R.id.button_add).performClick()
        settle { text(row(dialog, 1), R.id.item_picked_quantity) == "2 PCS" }
        assertEquals("One pack short", text(row(dialog, 1), R.id.item_error))

        view.findViewById<View>(R.id.box_card).performClick()
        // The box dialog sets the total to 3 and the code to BX-09, and the code shows at once in
        // brackets.
        latestAlert().findViewById<EditText>(R.id.total_box_).setText("3")
        latestAlert().findViewById<EditText>(R.id.box_code_).setText("BX-09")
        latestAlert().findViewById<View>(R.id.button_add).performClick()
        assertEquals("[BX-09]", text(view, R.id.box_code))

        view.findViewById<View>(R.id.done_button).performClick()
        yes()
        // Done asks for confirmation, and after yes the dialog closes itself.
        settle { !dialog.isAdded }
        assertEquals("DO-1005 is ready for billing", ShadowToast.getTextOfLatestToast())
        // The bay reloads without DO-1005, and tab B's badge goes from 2 to 1.
        settle { badge(1) == 1 && documents("BAY-B").keys == setOf("DO-1006") }
    }

    @Test
    fun boxTagsAndTheItemOrderAreSaved() {
        open()
        val dialog = tap("BAY-B", "DO-1006")
        val view = dialog.requireView()

        view.findViewById<View>(R.id.auto_box_tag_card).performClick()
        // Auto tagging with A tags every row of the document, here both.
        pickTag("A")
        settle { (0..1).all { text(row(dialog, it), R.id.item_tag) == "A" } }

        // An auto tagging left without a letter leaves the next box tagging to the selected row.
        view.findViewById<View>(R.id.auto_box_tag_card).performClick()
        latestAlert().cancel()
        view.findViewById<View>(R.id.box_tag_card).performClick()
        row(dialog, 1).performClick()
        view.findViewById<View>(R.id.confirm_tag_button).performClick()
        pickTag("B")
        settle { text(row(dialog, 1), R.id.item_tag) == "B" }
        assertEquals("A", text(row(dialog, 0), R.id.item_tag))
        // Once the box tag is saved, the tag card is hidden again.
        assertEquals(View.GONE, view.findViewById<View>(R.id.tag_card).visibility)

        // Swap mode is turned on and onItemMove is called directly in place of a drag, moving row
        // 1 to the top.
        view.findViewById<View>(R.id.swap_button).performClick()
        (items(dialog).adapter as DialogFragmentPickingConfirmation.ItemAdapter).onItemMove(1, 0)
        view.findViewById<View>(R.id.confirm_sequence_button).performClick()
        settle { ShadowToast.getTextOfLatestToast() == "Item(s) Sequence Update" }

        // Read from the server, so the new order and each row's tag are checked as saved, not as
        // shown.
        val saved = serverItems("6")
        assertEquals(listOf("Navel Oranges 1kg" to "B", "Jasmine Rice 5kg" to "A"),
            (0..1).map { saved.getJSONObject(it).let { item -> item.getString("item_stock_name") to item.getString("item_tag") } })
    }

    @Test
    fun aWrongPickAndReadyForBillingRefuseIncompleteInput() {
        open()
        val dialog = tap("BAY-C", "DO-1051")
        val view = dialog.requireView()

        itemAction(dialog, 0, R.id.wrong_pick_card)
        val quantity = latestAlert().findViewById<EditText>(R.id.item_quantity)
        val remark = latestAlert().findViewById<EditText>(R.id.wrong_picked_remark_)
        val add = latestAlert().findViewById<View>(R.id.button_add)
        // Each pair is a remark and a quantity: first a blank remark, then a blank quantity, then
        // 6 against a limit of 5. The toast after each Add is collected.
        val messages = listOf("" to "3", "Short" to "", "Short" to "6").map { (r, q) ->
            remark.setText(r); quantity.setText(q); add.performClick()
            ShadowToast.getTextOfLatestToast()
        }
        assertEquals(listOf("Please do not leave remark empty", "Please do not keep the quantity field empty",
            "Cannot pick more than #5 quantity"), messages)
        // None of the refused entries reached the server, so the first item is still not wrongly
        // picked.
        assertEquals("NO", serverItems("10").getJSONObject(0).getString("item_wrong_picked"))
        latestAlert().findViewById<View>(R.id.button_cancel).performClick()

        // The second item has a discount: its quantity can't be edited.
        itemAction(dialog, 1, R.id.wrong_pick_card)
        // The quantity field is not focusable, and a tap on it only shows the discount toast.
        latestAlert().findViewById<EditText>(R.id.item_quantity).apply { assertFalse(isFocusable) }.performClick()
        assertEquals("Discount found. Unable to edit", ShadowToast.getTextOfLatestToast())
        latestAlert().findViewById<View>(R.id.button_cancel).performClick()

        view.findViewById<View>(R.id.box_card).performClick()
        // A blank total is refused with the both-empty message; a total of 0 passes Add, and the
        // refusal comes only at Done.
        latestAlert().findViewById<EditText>(R.id.total_box_).setText("")
        latestAlert().findViewById<View>(R.id.button_add).performClick()
        assertEquals("Please do not keep both empty", ShadowToast.getTextOfLatestToast())
        latestAlert().findViewById<EditText>(R.id.total_box_).setText("0")
        latestAlert().findViewById<View>(R.id.button_add).performClick()

        view.findViewById<View>(R.id.done_button).performClick()
        // Done reports the unchecked items first and the zero box total last, so showedToast finds
        // the earlier toast while the latest is the box one; the status stays CHECKING.
        assertTrue(ShadowToast.showedToast("Please check all item(s) before proceed"))
        assertEquals("Please fill in total box more than 0 before proceed", ShadowToast.getTextOfLatestToast())
        assertEquals("CHECKING", text(view, R.id.document_status))
    }
}
