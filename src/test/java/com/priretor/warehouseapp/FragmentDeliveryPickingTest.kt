/*
 * Drives the Delivery Picking screen end to end: the bay tabs and their badge counts, bay A's
 * documents grouped by customer, opening a document by tap, typed scanner code or hardware scan,
 * and picking quantities, tags, order, boxes and completion with a plastic tag. The helpers read
 * state straight from the views: badges() from the tab badges, groups() from bay A's rows and
 * items() from a document's rows, with rows() laying a list out so its view holders exist. Most
 * tests begin with openPicking, while the lifecycle tests keep an ActivityController to pause,
 * resume or re-create the activity.
 */
package com.priretor.warehouseapp

import android.app.AlertDialog
import android.content.Context
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.tabs.TabLayout
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.priretor.warehouseapp.StandInServer.Companion.settle
import com.priretor.warehouseapp.classes.HandlerDatabase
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FragmentDeliveryPickingTest {
    @get:Rule
    val server = StandInServer()

    /**
     * Set by openPicking and replaced by rotate, because a re-created activity brings new
     * instances of both.
     */
    private lateinit var main: ActivityMain
    private lateinit var picking: FragmentDeliveryPicking


    /**
     * The delivery date the screen starts with, as the first test asserts.
     */
    private fun tomorrow() = LocalDate.now().plusDays(1).toString()

    /** The tabs' badge numbers, null where a tab has none. */
    private fun badges() = picking.requireView().findViewById<TabLayout>(R.id.tab_layout).let { tabs ->
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.badge?.number }
    }

    /**
     * Opens Delivery Picking on [started] (else after the splash) and waits for its tabs, their
     * badges and bay A's documents.
     */
    private fun openPicking(started: ActivityMain? = null) {
        // Passing an already started activity lets the lifecycle tests keep the controller that
        // built it.
        main = started ?: server.startMain()
        picking = server.open(main, R.id.delivery_picking) as FragmentDeliveryPicking
        // Both parts are needed: the badges reach 3, 1 and none with the tab counts, while
        // groups() stays empty until bay A's progress indicator is gone, so two groups means its
        // documents are shown.
        settle { badges() == listOf(3, 1, null) && groups().size == 2 }
    }

    /** Signs in and starts the main screen as the system does, to pause, resume or re-create it. */
    private fun mainController(): ActivityController<ActivityMain> {
        // Building ActivityMain right after signIn skips the splash, and the returned controller
        // drives pause, resume and recreate.
        server.signIn()
        return Robolectric.buildActivity(ActivityMain::class.java).setup()
    }

    /** Re-creates the main screen, as a rotation does, and takes the restored Delivery Picking. */
    private fun rotate(controller: ActivityController<ActivityMain>) {
        // recreate destroys and restores the fragments as well, so the picking screen is looked up
        // again by type; single() fails if more than one is present.
        controller.recreate()
        main = controller.get()
        picking = main.supportFragmentManager.fragments.filterIsInstance<FragmentDeliveryPicking>().single()
        // Waiting for isResumed keeps the badge check from reading a fragment that is still being
        // restored.
        settle { picking.isResumed && badges() == listOf(3, 1, null) }
    }

    /** Lets the answers still on their way arrive and be shown. */
    private fun answered() = repeat(10) { Thread.sleep(50); idle() }

    /** Picks [day] in the delivery date's picker and taps OK. */
    private fun pickDate(day: LocalDate) {
        picking.requireView().findViewById<EditText>(R.id.delivery_date).performClick()
        idle()
        // last() takes the newest picker, in case an earlier one is still attached to the child
        // fragment manager.
        val picker = picking.childFragmentManager.fragments.filterIsInstance<MaterialDatePicker<*>>().last()
        // The grid items are compared with the day's midnight UTC in epoch millis, whatever the
        // default zone; each later day is 86,400,000 more.
        val millis = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val cell = { grid: GridView -> (0 until grid.adapter.count).firstOrNull { grid.adapter.getItem(it) == millis } }
        // More than one month grid can be in the view tree; the first that contains the day is
        // used, and first throws if none does.
        val grid = descendants(picker.requireView()).filterIsInstance<GridView>().first { cell(it) != null }
        grid.performItemClick(null, cell(grid)!!, 0)
        picker.requireView().findViewById<View>(R.id.confirm_button).performClick()
    }

    /** Bay A's tab (FragmentStateAdapter tags its pages "f" + position). */
    private fun bay() = picking.childFragmentManager.findFragmentByTag("f0") as ChildFragmentDeliveryPickingBay

    private fun rows(list: RecyclerView): List<View> {
        // Unspecified measure specs and a 4000-pixel-tall layout let every row of these short
        // lists get a view holder, so the !! below holds.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Pairs each customer group row with the document views held inside its item_holder.
     */
    private fun documentRows(bay: ChildFragmentDeliveryPickingBay) = rows(bay.requireView().findViewById(R.id.recycle_view)).map { group ->
        group.findViewById<LinearLayout>(R.id.item_holder).let { docs -> group to (0 until docs.childCount).map { docs.getChildAt(it) } }
    }

    /** Bay A's customer groups as "customer (documents/quantity): doc no status, ...". */
    private fun groups(): List<String> {
        // Returning nothing while bay A is loading, or has no view yet, keeps a half-filled list
        // from satisfying any wait.
        if (bay().view?.findViewById<View>(R.id.progress_indicator)?.visibility != View.GONE) return emptyList()
        return documentRows(bay()).map { (group, docs) ->
            val text = { view: View, id: Int -> view.findViewById<TextView>(id).text.toString() }
            // A group with two documents reads like "name (2/34): DO-1001 PENDING, DO-1002
            // PENDING", built from the count, quantity, number and status views.
            text(group, R.id.customer_name) + " (" + text(group, R.id.total_document) + "/" + text(group, R.id.total_quantity) + "): " +
                docs.joinToString { text(it, R.id.item_doc_no) + " " + text(it, R.id.item_status) }
        }
    }

    private fun tapDocument(docNo: String): DialogFragmentPickingDocument {
        // Waits until the number is shown, since first below throws when no row matches.
        settle { groups().any { docNo in it } }
        documentRows(bay()).flatMap { it.second }.first { it.findViewById<TextView>(R.id.item_doc_no).text == docNo }
            .findViewById<View>(R.id.item_card).performClick()
        // The tap makes the bay fragment show the dialog, so it is found in the bay's own child
        // fragment manager.
        return document(bay().childFragmentManager)
    }

    /** The open picking document dialog, once its items are loaded. */
    private fun document(fm: FragmentManager): DialogFragmentPickingDocument {
        // Two waits in order: the dialog must be resumed before requireView works, then its
        // progress indicator must be gone so the items are loaded.
        settle { (fm.findFragmentByTag("PICKING_DOCUMENT") as DialogFragmentPickingDocument?)?.isResumed == true }
        val doc = fm.findFragmentByTag("PICKING_DOCUMENT") as DialogFragmentPickingDocument
        settle { doc.requireView().findViewById<View>(R.id.progress_indicator).visibility == View.GONE }
        return doc
    }

    private fun text(doc: DialogFragmentPickingDocument, id: Int) = doc.requireView().findViewById<TextView>(id).text.toString()

    private fun click(doc: DialogFragmentPickingDocument, id: Int) = doc.requireView().findViewById<View>(id).performClick()

    private fun itemRows(doc: DialogFragmentPickingDocument) = rows(doc.requireView().findViewById(R.id.recycle_view))

    /** The items in the order shown, each as "number tag code picked". */
    private fun items(doc: DialogFragmentPickingDocument) = itemRows(doc).map { row ->
        listOf(R.id.item_index, R.id.item_tag, R.id.item_code, R.id.item_picked_quantity).joinToString(" ") { row.findViewById<TextView>(it).text }
    }

    /** Taps item [index]'s card and adds [quantity] in the quantity dialog, which it returns. */
    private fun pick(doc: DialogFragmentPickingDocument, index: Int, quantity: String): android.app.Dialog {
        // Tapping the row opens the quantity dialog, the newest one shown, so getLatestDialog
        // returns it.
        itemRows(doc)[index].performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.item_quantity).setText(quantity)
        dialog.findViewById<View>(R.id.button_add).performClick()
        return dialog
    }

    private fun pickAll(doc: DialogFragmentPickingDocument, vararg quantities: String) = quantities.forEachIndexed { i, quantity ->
        pick(doc, i, quantity)
        // Each wait needs row i to end with the quantity and " PCS" before the next row is tapped,
        // so updates are checked one at a time.
        settle { items(doc)[i].endsWith("$quantity PCS") }
    }

    /** Sets the boxes in the box dialog. */
    private fun boxes(doc: DialogFragmentPickingDocument, total: String, code: String) {
        click(doc, R.id.box_card)
        val dialog = ShadowDialog.getLatestDialog()
        // Values are set exactly as given, so an empty string lets a test check the dialog's
        // refusal of empty fields.
        dialog.findViewById<EditText>(R.id.total_box_).setText(total)
        dialog.findViewById<EditText>(R.id.box_code_).setText(code)
        dialog.findViewById<View>(R.id.button_add).performClick()
    }

    /** Chooses [tag] in the open tag grid and confirms it. */
    private fun chooseTag(tag: String) {
        val grid = ShadowDialog.getLatestDialog().findViewById<GridView>(R.id.item_tag_grid)
        // The grid's items are the tag letters; first throws if the tag is not offered.
        val position = (0 until grid.adapter.count).first { grid.adapter.getItem(it) == tag }
        // performItemClick gets the row's real view so the grid's click listener receives a view
        // as well as the position.
        grid.performItemClick(grid.adapter.getView(position, null, grid), position, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Long-presses the first item and drags it below the second, as a finger does. */
    private fun dragFirstBelowSecond(doc: DialogFragmentPickingDocument) {
        val list = doc.requireView().findViewById<RecyclerView>(R.id.recycle_view)
        val rows = rows(list)
        // All events share one down time, as the events of a single gesture must.
        val down = SystemClock.uptimeMillis()
        val touch = { action: Int, y: Float -> list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 50f, y, 0)) }
        var y = (rows[0].top + rows[0].bottom) / 2f
        touch(MotionEvent.ACTION_DOWN, y)
        // One second of looper time after DOWN is longer than the long-press timeout, so the press
        // counts as held before the first move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // y moves in steps of at most 10 px and stops 2 px above the second row's bottom; with
        // rows at 0–100 and 100–200 it goes from 50 through 60, 70 … 190 to 198.
        while (y < rows[1].bottom - 2f) {
            y = minOf(y + 10f, rows[1].bottom - 2f)
            touch(MotionEvent.ACTION_MOVE, y)
            // Each step lays the list out again so the moved row's position is applied before the
            // next move.
            idle(); list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        }
        touch(MotionEvent.ACTION_UP, y)
        idle()
    }

    /** Opens the scanner with [button] and adds [code] in its typed-code field. */
    private fun scanButton() = picking.requireView().findViewById<View>(R.id.qr_code_button).performClick()

    @Test
    fun showsTheBaysWithTheirCountsAndEachBaysDocumentsByCustomerForTheDate() {
        openPicking()
        val date = picking.requireView().findViewById<EditText>(R.id.delivery_date)
        assertEquals(tomorrow(), date.text.toString())
        assertEquals("Bay: A", bay().requireView().findViewById<TextView>(R.id.bay_name).text.toString())
        assertEquals(listOf("Mega Mart Ampang (2/34): DO-1001 PENDING, DO-1002 PENDING", "Kedai Runcit Aminah (1/9): DO-1003 PENDING"), groups())
        // Today has no documents: picking it in the date picker empties the badges and the bay, also
        // in a time zone west of UTC, and when it is picked twice while the server is slow.
        val today = LocalDate.now()
        val zone = TimeZone.getDefault()
        // The default zone is saved and restored in finally, so a failing check cannot leave New
        // York time for later tests.
        try {
            // New York lies west of UTC, where local midnight of a day falls after UTC midnight.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            whileTheServerWaits { pickDate(today); pickDate(today) }
            // Null badges on all three tabs mean no tab shows a count for today.
            settle { date.text.toString() == today.toString() && badges() == listOf(null, null, null) && groups().isEmpty() }
            // answered() lets any late reply from the doubled pick arrive; the badges must stay
            // empty afterwards, so no stale reply put the earlier counts back.
            answered()
            assertEquals(listOf(null, null, null), badges())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /**
     * Depth-first list of a view and every view below it, the view itself first.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { descendants(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun opensADocumentByTapTypedCodeOrHardwareScanner() {
        openPicking()
        val tapped = tapDocument("DO-1001")
        assertEquals("DO-1001", text(tapped, R.id.document_no))
        // An item with no tag and nothing picked reads "1  FF-APL ": the empty tag leaves two
        // spaces and the empty picked quantity a trailing one.
        assertEquals(listOf("1  FF-APL ", "2  FF-ORG ", "3  GG-RCE "), items(tapped))
        // The tapped document is closed first, so the scanned documents open in the picking
        // screen's child fragment manager.
        click(tapped, R.id.button_close)
        scanButton(); typeIntoScanner(picking, "DO-1004")
        assertEquals("DO-1004", text(document(picking.childFragmentManager), R.id.document_no))
        assertEquals("Picking document DO-1004", ShadowToast.getTextOfLatestToast())
        click(document(picking.childFragmentManager), R.id.button_close)
        idle()
        hardwareScan(main, "DO-1002")
        assertEquals("DO-1002", text(document(picking.childFragmentManager), R.id.document_no))
    }

    @Test
    fun aCodeWithNoDocumentToPickGetsTheServersMessageAndAClosedScannerStaysOutOfTheWay() {
        openPicking()
        scanButton(); typeIntoScanner(picking, "DO-1005")  // picked already
        settle { ShadowToast.getTextOfLatestToast() == "No picking document to pick for code DO-1005" }
        // No document dialog is added for a code the server refuses.
        assertNull(picking.childFragmentManager.findFragmentByTag("PICKING_DOCUMENT"))
        // The scanner closed without a code; meanwhile DO-1002 is completed elsewhere.
        scanButton()
        settle { picking.childFragmentManager.findFragmentByTag("SCANNING")?.isResumed == true }
        // button_exit closes the scanner without a code.
        picking.childFragmentManager.findFragmentByTag("SCANNING")!!.requireView().findViewById<View>(R.id.button_exit).performClick()
        idle()
        // The stored user's company, id and token go with the direct update, so the server's data
        // changes while the screen still shows the old list.
        val user = HandlerDatabase(main).getAllData("user").apply { moveToFirst() }
        val credentials = { key: String -> user.getString(user.getColumnIndexOrThrow(key)) }
        server.post("api/v1/warehouse/update_picking.php", JSONObject().put("company", credentials("COMPANY"))
            .put("user_id", credentials("USERID")).put("session_token", credentials("TOKEN")).put("type", "HEADER").put("header_id", "2")
            .put("upload_data", JSONObject().put("plastic_tag", "PT-1002").put("total_box", "1").put("box_code", "BX-2")))
        // Closing a document refreshes the badges, not a check of the code "REFRESH".
        click(tapDocument("DO-1001"), R.id.button_close)
        // The first badge dropping from 3 to 2 shows that closing the document reloaded the
        // counts.
        settle { badges() == listOf(2, 1, null) && groups().size == 2 }
        // showedToast searches every toast shown so far, not only the latest.
        assertFalse(ShadowToast.showedToast("No picking document to pick for code REFRESH"))
    }

    @Test
    fun pickedQuantitiesTagsAndOrderStayAfterAReload() {
        openPicking()
        var doc = tapDocument("DO-1003")
        pick(doc, 0, "8")
        settle { ShadowToast.getTextOfLatestToast() == "Item Update" }
        // Saving the first pick moves the document status from PENDING to PICKING.
        assertEquals("PICKING", text(doc, R.id.document_status))
        // An auto tagging left without a letter does not make the next box tagging tag every item.
        click(doc, R.id.auto_box_tag_card)
        ShadowDialog.getLatestDialog().cancel()
        click(doc, R.id.box_tag_card)
        // With box tagging on, only the second row is selected before confirming, so only it
        // should get tag A.
        itemRows(doc)[1].performClick()
        click(doc, R.id.confirm_tag_button)
        chooseTag("A")
        settle { ShadowToast.getTextOfLatestToast() == "Item(s) Tag Update" }
        click(doc, R.id.swap_button)
        dragFirstBelowSecond(doc)
        click(doc, R.id.confirm_sequence_button)
        settle { ShadowToast.getTextOfLatestToast() == "Item(s) Sequence Update" }
        // Cancelling a later reordering keeps the saved order.
        click(doc, R.id.swap_button)
        click(doc, R.id.cancel_sequence_button)
        // The swapped rows keep their numbers, 2 then 1, until reloaded; after reopening, the same
        // saved order is numbered 1 and 2.
        assertEquals(listOf("2 A GG-RCE ", "1  FF-ORG 8 PCS"), items(doc))
        click(doc, R.id.button_close)
        // Closing the document reloads the bay list, where its status now reads PICKING.
        settle { groups().getOrNull(1) == "Kedai Runcit Aminah (1/9): DO-1003 PICKING" }
        doc = tapDocument("DO-1003")
        assertEquals(listOf("1 A GG-RCE ", "2  FF-ORG 8 PCS"), items(doc))
        assertEquals("PICKING", text(doc, R.id.document_status))
    }

    @Test
    fun completingWithTheBoxesAndPlasticTagReloadsTheBayAndBadgesOnce() {
        openPicking()
        val doc = tapDocument("DO-1003")
        pickAll(doc, "8", "1")
        boxes(doc, "2", "BX-9")
        assertEquals("2", text(doc, R.id.total_box_qty))
        assertEquals("[BX-9]", text(doc, R.id.box_code))
        // Done passes the checks and opens the scanner inside the document, where the plastic tag
        // is typed before a confirmation dialog.
        click(doc, R.id.done_button); typeIntoScanner(doc, "PT-2001")
        // Each bay list request is logged (without the session token) as it is sent.
        val bayLoads = { ShadowLog.getLogsForTag("JSON").count { "\"bay_code\"" in it.msg } }
        // Counted just before confirming, so exactly one more bay_code request shows the
        // completion reloads the bay once.
        val loadsBefore = bayLoads()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        settle { ShadowToast.getTextOfLatestToast() == "Picking DO-1003 completed" && badges() == listOf(2, 1, null) && groups().isNotEmpty() }
        // With DO-1003 completed, only the first customer group remains.
        assertEquals(listOf("Mega Mart Ampang (2/34): DO-1001 PENDING, DO-1002 PENDING"), groups())
        assertEquals(loadsBefore + 1, bayLoads())
    }

    @Test
    fun theQuantityChecksAndTheTotalBoxRule() {
        openPicking()
        var doc = tapDocument("DO-1001")
        // Done on an untouched document shows all three refusals; showedToast is used because only
        // one of them can be the latest.
        click(doc, R.id.done_button)
        for (message in listOf("Please pick all item(s) before proceed", "Please fill in box code before proceed",
                "Please fill in total box more than 0 before proceed")) assertTrue(message, ShadowToast.showedToast(message))
        var dialog = pick(doc, 0, "")
        assertEquals("Please do not keep the quantity field empty", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.item_quantity).setText("11")
        dialog.findViewById<View>(R.id.button_add).performClick()
        // 11 is over the item's limit of 10, which the toast names, and the dialog stays open for
        // another try.
        assertEquals("Cannot pick more than #10 quantity", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.button_cancel).performClick()
        // A discounted item keeps its quantity.
        itemRows(doc)[2].performClick()
        dialog = ShadowDialog.getLatestDialog()
        // Tapping the quantity field of the discounted third item only shows this toast.
        dialog.findViewById<View>(R.id.item_quantity).performClick()
        assertEquals("Discount found. Unable to edit", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<View>(R.id.button_add).performClick()
        // Adding without a quantity records 0 PCS for the discounted item.
        settle { items(doc)[2] == "3  GG-RCE 0 PCS" }
        // pickAll starts at index 0, so the first two items get 10 and 6 while the third keeps 0.
        pickAll(doc, "10", "6")
        boxes(doc, "", "BX-1")
        // An empty total box is refused in the dialog, which is then dismissed by hand.
        assertEquals("Please do not keep both empty", ShadowToast.getTextOfLatestToast())
        ShadowDialog.getLatestDialog().dismiss()
        // picker_allow_zero "NO" (the profile's): 0 boxes are refused; "YES": accepted.
        boxes(doc, "0", "BX-1")
        click(doc, R.id.done_button)
        assertEquals("Please fill in total box more than 0 before proceed", ShadowToast.getTextOfLatestToast())
        // A refused done opens no scanner inside the document.
        assertNull(doc.childFragmentManager.findFragmentByTag("SCANNING"))
        click(doc, R.id.button_close)
        // commit writes the preference synchronously, so it is stored before the document is
        // reopened.
        main.getSharedPreferences("GENERAL", Context.MODE_PRIVATE).edit().putString("picker_allow_zero", "YES").commit()
        doc = tapDocument("DO-1001")
        boxes(doc, "0", "BX-1")
        click(doc, R.id.done_button)
        // With zero boxes accepted the check passes and the plastic-tag scanner opens.
        assertEquals("Picking Check Completed. Please proceed to scan plastic tag QR Code", ShadowToast.getTextOfLatestToast())
        settle { doc.childFragmentManager.findFragmentByTag("SCANNING")?.isResumed == true }
    }

    @Test
    fun leavingAndReturningTwiceWhileTheServerIsSlowShowsEachRowOnce() {
        val controller = mainController()
        openPicking(controller.get())
        val doc = tapDocument("DO-1001")
        // Each return reloads the bay under the document and the document's items.
        whileTheServerWaits { controller.pause().resume().pause().resume() }
        // Both the bay and the document must have finished loading before their rows are compared.
        settle { groups().isNotEmpty() && doc.requireView().findViewById<View>(R.id.progress_indicator).visibility == View.GONE }
        answered()
        // Comparing both lists as one pair fails on a duplicated or missing row in either.
        assertEquals(listOf("Mega Mart Ampang (2/34): DO-1001 PENDING, DO-1002 PENDING", "Kedai Runcit Aminah (1/9): DO-1003 PENDING") to
            listOf("1  FF-APL ", "2  FF-ORG ", "3  GG-RCE "), groups() to items(doc))
    }

    @Test
    fun aRotationKeepsTheBaysTheScannersAndTheDocumentWorking() {
        val controller = mainController()
        openPicking(controller.get())
        scanButton()
        // The scanner must be resumed before the rotation so that a restored scanner is what
        // receives the typed code.
        settle { picking.childFragmentManager.findFragmentByTag("SCANNING")?.isResumed == true }
        rotate(controller)
        // The code typed into the restored scanner opens the document in the restored picking
        // screen.
        typeIntoScanner(picking, "DO-1004")
        var doc = document(picking.childFragmentManager)
        assertEquals("DO-1004", text(doc, R.id.document_no))
        pickAll(doc, "5")
        boxes(doc, "1", "BX-4")
        click(doc, R.id.done_button)
        // Done opens the plastic-tag scanner inside the document before the second rotation.
        settle { doc.childFragmentManager.findFragmentByTag("SCANNING")?.isResumed == true }
        rotate(controller)
        doc = document(picking.childFragmentManager)
        // The document restored by the second rotation still shows its picked quantity.
        assertEquals(listOf("1  GG-FLR 5 PCS"), items(doc))
        // The confirmation follows the typed tag; the badges are then expected to read 3, none,
        // none.
        typeIntoScanner(doc, "PT-4001")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Completing it closes the restored document, which refreshes the restored screen's badges.
        settle { ShadowToast.getTextOfLatestToast() == "Picking DO-1004 completed" && badges() == listOf(3, null, null) }
    }

    @Test
    fun aServerThatIsDownLosesNoRowsWhenASequenceIsCancelled() {
        openPicking()
        val doc = tapDocument("DO-1003")
        // After server.after() the test expects the pick, the reorder and its cancel to leave both
        // rows listed in their first order with nothing shown as picked.
        server.after()
        pick(doc, 0, "8")
        settle { doc.requireView().findViewById<View>(R.id.progress_indicator).visibility == View.GONE }
        click(doc, R.id.swap_button)
        click(doc, R.id.cancel_sequence_button)
        assertEquals(listOf("1  FF-ORG ", "2  GG-RCE "), items(doc))
    }

    @Test
    fun aDocumentWhoseItemsDidNotLoadSaysSoAndCannotBeCompleted() {
        openPicking()
        server.after()
        val doc = tapDocument("DO-1001")
        assertEquals("Unable to load the items. Please try again.", ShadowToast.getTextOfLatestToast())
        boxes(doc, "1", "BX-1")
        click(doc, R.id.done_button)
        // A document without loaded items counts as not fully picked, so done refuses even with
        // boxes set and opens no scanner.
        assertEquals("Please pick all item(s) before proceed", ShadowToast.getTextOfLatestToast())
        assertNull(doc.childFragmentManager.findFragmentByTag("SCANNING"))
    }

    @Test
    fun theCameraIsBackOnWhenTheTypedCodeIsClosedWithBack() {
        // A device with a camera (Robolectric's opens, but gives the decoder no picture).
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        openPicking()
        scanButton()
        settle { picking.childFragmentManager.findFragmentByTag("SCANNING")?.isResumed == true }
        val scanner = picking.childFragmentManager.findFragmentByTag("SCANNING")!!.requireView()
        // barcodeView is the camera preview inside the decorated scanner view, whose
        // isCameraClosed the test checks.
        val camera = scanner.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner).barcodeView
        // The infrared button switches to the typed-code dialog and closes the camera.
        scanner.findViewById<View>(R.id.button_infrared).performClick()
        assertTrue(camera.isCameraClosed)
        // Back (or a tap outside) cancels the typed-code dialog.
        ShadowDialog.getLatestDialog().cancel()
        answered()
        // After the cancel and answered(), the camera is open again.
        assertFalse(camera.isCameraClosed)
    }
}
