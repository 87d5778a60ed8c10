/*
 * Robolectric tests drive the stock-out and stock-transfer screens the way a user would, and check
 * the results. Each test opens a screen through the server rule and selects its pager tabs. It
 * fills the Document tab with dropdowns and pickers, adds lines through the inventory picker and
 * the quantity dialog, then taps Create. It then checks the toasts, the reset form and the
 * balances read back from the server's inventory endpoint. The helpers depend on order: a tab must
 * be shown before its views are used, and the Add item button opens no picker until a warehouse
 * and vendor are chosen. Some tests swap the default locale and time zone and restore them in
 * finally, and others re-create the activity through an ActivityController.
 */
package com.priretor.warehouseapp

import android.app.AlertDialog
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.tabs.TabLayout
import com.priretor.warehouseapp.StandInServer.Companion.choose
import com.priretor.warehouseapp.StandInServer.Companion.settle
import com.priretor.warehouseapp.classes.HandlerDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Stock Out and Stock Transfer entry, with the inventory, vendor and customer pickers. */
@RunWith(RobolectricTestRunner::class)
class FragmentStockOutTest {
    /**
     * The rule is shared by every helper: it opens screens, answers the app's requests, and takes
     * the direct inventory queries made by stock.
     */
    @get:Rule
    val server = StandInServer()


    /** The screen's Document (0) or Item(s) (1) tab, shown. */
    private fun tab(screen: Fragment, index: Int): Fragment {
        // Selecting the tab makes the pager create the page, but the page gets its view only after
        // the main looper runs, so the next line waits for it.
        screen.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(index)!!.select()
        // Pager pages are tagged "f" plus their item id, which is the position here, so tab 0 is
        // "f0" and tab 1 is "f1".
        settle { screen.childFragmentManager.findFragmentByTag("f$index")?.view != null }
        return screen.childFragmentManager.findFragmentByTag("f$index")!!
    }

    /**
     * The target type is inferred at the call site, so callers name the view class only when the
     * result is used as one.
     */
    private fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)

    /**
     * A RecyclerView makes view holders only for rows it has laid out, so it is measured
     * unconstrained and laid out at 1000 by 4000 pixels before findViewHolderForAdapterPosition; a
     * tall list could still leave rows unbound.
     */
    private fun list(view: View, id: Int) = view.findViewById<RecyclerView>(id).apply { measure(0, 0); layout(0, 0, 1000, 4000) }

    /** Taps the date box, then the 15th of the picker's month and OK. */
    private fun pickDate(document: Fragment) {
        document.find<View>(R.id.document_date).performClick()
        // The date picker is a DialogFragment added asynchronously, so the wait lasts until it is
        // resumed and its dialog exists.
        settle { document.childFragmentManager.fragments.any { it is MaterialDatePicker<*> && it.isResumed } }
        val picker = document.childFragmentManager.fragments.first { it is MaterialDatePicker<*> } as DialogFragment
        val month = picker.requireDialog().findViewById<GridView>(com.google.android.material.R.id.month_grid)
        // Cells before the 1st of the month have no item, so the first cell with an item is day 1
        // and 14 cells later is day 15; if day 1 sits at cell 3, day 15 is cell 17.
        val day = (0 until month.count).first { month.adapter.getItem(it) != null } + 14
        // The GridView's children are numbered from the first visible cell, so the adapter
        // position is shifted by firstVisiblePosition to find the child to click.
        month.performItemClick(month.getChildAt(day - month.firstVisiblePosition), day, month.adapter.getItemId(day))
        picker.requireDialog().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        // OK only posts the selection back to the form, so the looper is run before the date field
        // is read.
        idle()
    }

    /** Taps [field], then the picker's card at [position] and Select in its confirmation. */
    private fun pick(document: Fragment, field: Int, tag: String, position: Int) {
        document.find<View>(field).performClick()
        // The picker is found by its fragment tag (VENDOR, CUSTOMER) and must be resumed with its
        // view before its list can be laid out.
        settle { document.childFragmentManager.findFragmentByTag(tag)?.isResumed == true }
        val picker = document.childFragmentManager.findFragmentByTag(tag)!!
        // The row click shows an AlertDialog asking to confirm, and only its positive button sends
        // the pick back to the form.
        list(picker.requireView(), R.id.recycle_view).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Fills the Document tab but its date; the transfer's destination too when [to] is given. */
    private fun fill(document: Fragment, warehouse: String, vendor: Int, to: String? = null) {
        // The warehouse must be chosen before the vendor, because the inventory picker needs both.
        choose(document.find(R.id.warehouse), warehouse)
        if (to != null) choose(document.find(R.id.warehouse_to), to)
        // Every filled form uses the same posting category; it is required, as the early-create
        // test shows.
        choose(document.find(R.id.posting_category), "Damaged goods")
        // vendor is a row position in the vendor picker: 0 and 1 are the two vendors the tests
        // use.
        pick(document, R.id.vendor, "VENDOR", vendor)
    }

    /** Taps Add item, waits for the inventory, taps the product's batch card; returns the quantity dialog. */
    private fun openBatch(items: Fragment, product: Int, batch: Int): AlertDialog {
        items.find<View>(R.id.add_item_button).performClick()
        // The inventory is loaded from the server after the picker opens, so the wait lasts until
        // its adapter has rows rather than only until the view exists.
        settle { (items.childFragmentManager.findFragmentByTag("PRODUCT")?.view?.findViewById<RecyclerView>(R.id.recycle_view)?.adapter?.itemCount ?: 0) > 0 }
        val inventory = list(items.childFragmentManager.findFragmentByTag("PRODUCT")!!.requireView(), R.id.recycle_view)
        // Each product row holds one child per stock batch in item_holder, so batch picks the
        // batch by its index within that product.
        inventory.findViewHolderForAdapterPosition(product)!!.itemView.findViewById<LinearLayout>(R.id.item_holder)
            .getChildAt(batch).findViewById<View>(R.id.item_card).performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Sets the quantity dialog's quantity and then its UOM (or the UOM first), and taps Add. */
    private fun enter(dialog: AlertDialog, quantity: String, uom: String, uomFirst: Boolean = false) {
        // With uomFirst set, the unit is chosen while the quantity box still holds whatever was
        // typed before, which tests that changing the unit does not break on a partial entry such
        // as ".".
        if (uomFirst) choose(dialog.findViewById(R.id.item_uom), uom)
        dialog.findViewById<EditText>(R.id.item_quantity).setText(quantity)
        if (!uomFirst) choose(dialog.findViewById(R.id.item_uom), uom)
        // Add only accepts a non-empty, parsable quantity; otherwise it toasts "Please fill in all
        // fields" and the dialog stays usable, which several tests rely on.
        dialog.findViewById<Button>(R.id.button_add).performClick()
        idle()
    }

    /** The Item(s) tab's line at [position]: "quantity uom" and total. */
    private fun line(items: Fragment, position: Int): String {
        // The Item(s) tab's list is recycler_view, while the pickers use recycle_view.
        val row = list(items.requireView(), R.id.recycler_view).findViewHolderForAdapterPosition(position)!!.itemView
        // The quantity shown is in base units with the chosen UOM's name, and the total is base
        // quantity times unit cost, formatted in the default locale.
        return row.findViewById<TextView>(R.id.item_total_quantity).text.toString() + " / " +
            row.findViewById<TextView>(R.id.item_total_price).text.toString()
    }

    /** Taps Create and Proceed in its confirmation; returns the confirmation's message. */
    private fun create(screen: Fragment): String {
        screen.find<View>(R.id.button_create).performClick()
        // Create first shows a confirmation only if every check passes; when a check fails, no new
        // dialog appears and this cast would pick up an older one.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // The message is read before Proceed dismisses the dialog.
        val message = confirm.findViewById<TextView>(android.R.id.message).text.toString()
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return message
    }

    /** The server's batch balances of the vendor's stock in the warehouse, as "code batch quantity". */
    private fun stock(vendor: String, warehouse: String): List<String> {
        // The inventory endpoint needs the session the app keeps in its local user table, so the
        // company, user id and token are copied from its first row.
        val request = HandlerDatabase(server.app).getAllData("user").use { user ->
            user.moveToFirst()
            val column = { name: String -> user.getString(user.getColumnIndexOrThrow(name)) }
            JSONObject().put("company", column("COMPANY")).put("user_id", column("USERID")).put("session_token", column("TOKEN"))
        }
        // The query is the same one the picker makes, for one vendor in one warehouse, so the
        // balances reflect what the upload changed.
        val inventory = server.post("api/v1/warehouse/inventory.php", request.put("vendor_code", vendor)
            .put("warehouse_code", warehouse)).getJSONArray("inventory")
        return (0 until inventory.length()).flatMap { i ->
            val item = inventory.getJSONObject(i)
            val batches = item.getJSONArray("stock_balance")
            (0 until batches.length()).map { item.getString("code") + " " + batches.getJSONObject(it).getString("batch") + " " + batches.getJSONObject(it).getString("quantity") }
        }
    }

    @Test
    fun stockOutIsCreatedThroughThePickersAndTakenFromTheWarehouse() {
        // startMain signs in and shows the main activity, and open navigates it to the menu item's
        // screen.
        val screen = server.open(server.startMain(), R.id.stock_out)
        val document = tab(screen, 0)
        pickDate(document)
        fill(document, "Main Warehouse", 0)
        pick(document, R.id.customer, "CUSTOMER", 1)
        document.find<EditText>(R.id.reference_no).setText("REF-7")
        // The vendor and customer fields show the names of the picked rows, and picking a customer
        // also fills its address.
        assertEquals("Fresh Farms Supply", document.find<EditText>(R.id.vendor).text.toString())
        assertEquals("22 Jalan Pasar, Petaling Jaya", document.find<EditText>(R.id.customer_address).text.toString())

        val items = tab(screen, 1)
        enter(openBatch(items, 0, 0), "2", "CTN")
        // 2 CTN shows as 24, so one CTN is 12 base units; 108.00 / 24 gives a unit cost of 4.50.
        assertEquals("24 CTN / 108.00", line(items, 0))
        // Editing the line: 3 of the CTN it has.
        list(items.requireView(), R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val edit = ShadowDialog.getLatestDialog() as AlertDialog
        // The edit dialog reopens with the line's unit, so only the quantity is changed: 3 CTN is
        // 36 units, times 4.50 is 162.00.
        assertEquals("CTN", edit.findViewById<AutoCompleteTextView>(R.id.item_uom).text.toString())
        edit.findViewById<EditText>(R.id.item_quantity).setText("3")
        edit.findViewById<Button>(R.id.button_add).performClick()
        assertEquals("36 CTN / 162.00", line(items, 0))

        assertEquals("Create stock out?", create(screen))
        // The upload and its toast are asynchronous, so the test waits for the success text before
        // checking the reset.
        settle { ShadowToast.getTextOfLatestToast() == "Stock out completed" }
        // A successful create clears the Document fields and the item list, ready for the next
        // document.
        assertEquals("", document.find<EditText>(R.id.vendor).text.toString())
        assertEquals("", document.find<EditText>(R.id.customer).text.toString())
        assertEquals(0, items.find<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        // The balances read back are the ones expected once the 36 units have left that batch.
        assertEquals(listOf("FF-APL 2027-03-31 84.0", "FF-APL 2027-05-31 60.0", "FF-ORG 2027-02-28 80.0"), stock("V001", "WH1"))
    }

    /** Re-creates the activity, as a rotation does; returns the stock-out screen it restored. */
    private fun recreate(controller: org.robolectric.android.controller.ActivityController<ActivityMain>): Fragment {
        // recreate destroys the activity and builds a new one from its saved state, as a rotation
        // does, so the earlier fragment references no longer show.
        controller.recreate()
        // The restored screen is the fragment in main_container, and it only counts once resumed.
        val screen = controller.get().supportFragmentManager.findFragmentById(R.id.main_container)!!
        settle { screen.isResumed }
        return screen
    }

    @Test
    fun aDecimalCommaDeviceWestOfUtcSendsTheRightDateAndTotalsAndIsToldOfAFailedUpload() {
        // The JVM defaults are process wide, so they are saved here and restored in finally,
        // keeping the other tests unaffected.
        val zone = java.util.TimeZone.getDefault()
        val locale = java.util.Locale.getDefault()
        try {
            // West of UTC, the picker's UTC midnight of the 15th falls on the 14th in local time,
            // so any local-zone formatting would send the wrong day.
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"))
            val screen = server.open(server.startMain(), R.id.stock_out)
            val document = tab(screen, 0)
            pickDate(document)
            fill(document, "Main Warehouse", 0)
            val items = tab(screen, 1)
            // Costs that add up to six digits: 14097 PCS at 4.50 and at 4.80.
            enter(openBatch(items, 0, 0), "14097", "PCS")
            enter(openBatch(items, 0, 1), "14097", "PCS")
            // The German locale is set after both lines are added, so the edit, the line display
            // and the upload all happen with a decimal comma.
            java.util.Locale.setDefault(java.util.Locale.GERMANY)
            // Editing a line: a "." typed first is no quantity yet.
            list(items.requireView(), R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val edit = ShadowDialog.getLatestDialog() as AlertDialog
            edit.findViewById<EditText>(R.id.item_quantity).setText(".")
            edit.findViewById<Button>(R.id.button_add).performClick()
            // "." alone does not parse as a quantity, so Add refuses it and the dialog stays open
            // for the next entry.
            assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast())
            enter(edit, "14097", "PCS")
            // The display follows the locale, so the comma appears here, while the upload below
            // must still use a point.
            assertEquals("14097 PCS / 63436,50", line(items, 0))

            // Every upload after this call is expected to fail with the unreachable-server toast.
            server.after()
            create(screen)
            settle { ShadowToast.getTextOfLatestToast() == "Unable to reach the server. Please try again." }
            // A failed upload keeps the form so it can be sent again.
            assertEquals("Fresh Farms Supply", document.find<EditText>(R.id.vendor).text.toString())
            // The request body is read from the last message logged under the JSON tag that
            // contains total_cost, which is the create payload.
            val sent = JSONObject(org.robolectric.shadows.ShadowLog.getLogsForTag("JSON").last { "total_cost" in it.msg }.msg)
            val first = sent.getJSONArray("items").getJSONObject(0)
            // The picker works in UTC, so the expected month is today's month in UTC, with the
            // picked day 15.
            val month = java.text.SimpleDateFormat("yyyy-MM").apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date())
            // The payload uses points and two decimals whatever the locale: a header total of
            // 131102.10, and a first line with conversion 1.00 for PCS, cost 4.50 and 63436.50.
            assertEquals("$month-15 131102.10 1.00 4.50 63436.50", listOf(sent.getString("document_date"), sent.getString("total_cost"),
                first.getString("uom_conversion"), first.getString("unit_cost"), first.getString("total_cost")).joinToString(" "))
        } finally {
            java.util.TimeZone.setDefault(zone)
            java.util.Locale.setDefault(locale)
        }
    }

    @Test
    fun stockOutKeepsWorkingWhenTheActivityIsRecreatedWithAPickerOpen() {
        server.startMain()
        // A separate controller drives this activity so it can be re-created; startMain before it
        // only prepares the session and cached lists.
        val controller = org.robolectric.Robolectric.buildActivity(ActivityMain::class.java).setup()
        var screen = server.open(controller.get(), R.id.stock_out)
        // The Item(s) tab is shown once so that both pages exist before the activity is
        // re-created.
        tab(screen, 1)
        var document = tab(screen, 0)
        pickDate(document)
        choose(document.find(R.id.warehouse), "Main Warehouse")
        choose(document.find(R.id.posting_category), "Damaged goods")
        // Each picker is open when the activity is re-created; its pick reaches the restored form.
        for ((field, tag) in listOf(R.id.customer to "CUSTOMER", R.id.vendor to "VENDOR")) {
            document.find<View>(field).performClick()
            settle { document.childFragmentManager.findFragmentByTag(tag)?.isResumed == true }
            // The picker is open at this point, so it is saved and restored with the screen.
            screen = recreate(controller)
            // After recreation, the old document fragment is gone, so the restored one is looked
            // up again by its pager tag.
            document = screen.childFragmentManager.findFragmentByTag("f0")!!
            settle { document.childFragmentManager.findFragmentByTag(tag)?.isResumed == true }
            list(document.childFragmentManager.findFragmentByTag(tag)!!.requireView(), R.id.recycle_view)
                .findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        // Both picks, made in pickers restored after a rotation, reach the restored form: row 0 in
        // each picker.
        assertEquals("Mega Mart Ampang / Fresh Farms Supply",
            document.find<EditText>(R.id.customer).text.toString() + " / " + document.find<EditText>(R.id.vendor).text.toString())

        val items = tab(screen, 1)
        enter(openBatch(items, 0, 0), "2", "CTN")
        create(screen)
        settle { ShadowToast.getTextOfLatestToast() == "Stock out completed" }
        // Create works with values set before the rotations, and a successful create still clears
        // the form.
        assertEquals("", document.find<EditText>(R.id.vendor).text.toString())
    }

    @Test
    fun stockTransferMovesTheStockAndClearsBothWarehouses() {
        val screen = server.open(server.startMain(), R.id.stock_transfer)
        val document = tab(screen, 0)
        pickDate(document)
        // The source warehouse, the destination and vendor row 1 are all set, with the destination
        // only on this screen.
        fill(document, "Overflow Warehouse", 1, to = "Main Warehouse")
        val items = tab(screen, 1)
        // The picker lists the vendor's stock in the source warehouse only.
        enter(openBatch(items, 0, 0), "1", "BAG")
        // One BAG is 4 base units, and 82.00 / 4 gives a unit cost of 20.50.
        assertEquals("4 BAG / 82.00", line(items, 0))

        assertEquals("Create stock transfer?", create(screen))
        settle { ShadowToast.getTextOfLatestToast() == "Stock transfer completed" }
        assertEquals("", document.find<AutoCompleteTextView>(R.id.warehouse).text.toString())
        assertEquals("", document.find<AutoCompleteTextView>(R.id.warehouse_to).text.toString())
        // Reset clears the destination's selected code as well as its text, so a later create
        // cannot reuse a hidden destination.
        assertEquals("", (document as ChildFragmentStockTransferDocument).selectedWarehouseTo)
        // The batch goes down by 4 in WH2 and shows up as a new balance of 4 in WH1, next to that
        // vendor's other batches.
        assertEquals(listOf("GG-RCE 2027-11-30 12.0"), stock("V002", "WH2"))
        assertEquals(listOf("GG-FLR 2027-10-31 200.0", "GG-RCE 2027-11-30 4.0", "GG-RCE 2027-12-31 40.0"), stock("V002", "WH1"))
    }

    @Test
    fun addingAndCreatingTooEarlyEachGetTheirMessage() {
        val screen = server.open(server.startMain(), R.id.stock_out)
        val document = tab(screen, 0)
        val items = tab(screen, 1)
        // With no warehouse or vendor chosen, Add item only toasts, and no inventory picker is
        // added.
        items.find<View>(R.id.add_item_button).performClick()
        assertEquals("Please select warehouse & vendor before proceed", ShadowToast.getTextOfLatestToast())
        assertNull(items.childFragmentManager.findFragmentByTag("PRODUCT"))

        tab(screen, 0)
        screen.find<View>(R.id.button_create).performClick()
        // The required-field check runs before the item check, so an empty form gets this message
        // even though it has no items.
        assertEquals("Please fill in required fields", ShadowToast.getTextOfLatestToast())
        // All but the date.
        fill(document, "Main Warehouse", 0)
        screen.find<View>(R.id.button_create).performClick()
        assertEquals("Please fill in required fields", ShadowToast.getTextOfLatestToast())
        pickDate(document)
        screen.find<View>(R.id.button_create).performClick()
        assertEquals("Please add item", ShadowToast.getTextOfLatestToast())
        // None of the three refusals opened a confirmation dialog.
        assertEquals(0, ShadowDialog.getShownDialogs().count { it is AlertDialog && it.isShowing })
    }

    @Test
    fun quantitiesGoUpInBaseUnitsAndARefusedUploadKeepsTheForm() {
        val screen = server.open(server.startMain(), R.id.stock_out)
        val document = tab(screen, 0)
        pickDate(document)
        fill(document, "Main Warehouse", 0)
        val items = tab(screen, 1)
        // Product 1, batch 0 is the batch that has 80 base units, as the comment below says.
        val batch = openBatch(items, 1, 0)
        batch.findViewById<EditText>(R.id.item_quantity).setText("")
        batch.findViewById<Button>(R.id.button_add).performClick()
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast())
        // 8.5 CTN of 10 is 85 of the 80 there.
        enter(batch, "8.5", "CTN", uomFirst = true)
        assertEquals("85 CTN / 442.00", line(items, 0))
        create(screen)
        // The server refuses the upload because 85 exceeds the 80 available, and the toast carries
        // its message.
        settle { ShadowToast.getTextOfLatestToast() == "Not enough stock of FF-ORG batch 2027-02-28 in WH1" }
        // A refused upload keeps the form, so the line can be edited and sent again.
        assertEquals("Fresh Farms Supply", document.find<EditText>(R.id.vendor).text.toString())

        list(items.requireView(), R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // 7.5 CTN is 75 base units, within the 80 there, and 75 × 5.20 = 390.00.
        enter(ShadowDialog.getLatestDialog() as AlertDialog, "7.5", "CTN")
        // generateItems builds the item array the upload sends, so the payload can be checked
        // without sending it.
        val upload = (items as ChildFragmentStockOutItems).generateItems().getJSONObject(0)
        // The line is sent in base units: quantity 75 with the CTN unit and a conversion of 10.00,
        // cost 5.20 and a total of 390.00.
        assertEquals("FF-ORG 2027-02-28 CTN 10.00 75 5.20 390.00", listOf("stock_code", "batch", "uom", "uom_conversion",
            "quantity", "unit_cost", "total_cost").joinToString(" ") { upload.getString(it) })
        create(screen)
        settle { ShadowToast.getTextOfLatestToast() == "Stock out completed" }
        // 80 − 75 leaves 5 in that batch, the last one the vendor has in WH1.
        assertEquals("FF-ORG 2027-02-28 5.0", stock("V001", "WH1").last())
    }

    /** The stock transfer screen that [main] restored, once resumed. */
    private fun restoredTransfer(main: ActivityMain): Fragment {
        // After recreation the transfer screen is a new instance, found by its class once it has
        // resumed.
        settle { main.supportFragmentManager.fragments.any { it is FragmentStockTransfer && it.isResumed } }
        return main.supportFragmentManager.fragments.first { it is FragmentStockTransfer }
    }

    /** The inventory picker that [items] shows, once its rows are in. */
    private fun inventoryOf(items: Fragment): RecyclerView {
        // The picker loads its rows from the server, so the wait lasts until it has rows before
        // the list is laid out.
        settle { (items.childFragmentManager.findFragmentByTag("PRODUCT")?.view?.findViewById<RecyclerView>(R.id.recycle_view)?.adapter?.itemCount ?: 0) > 0 }
        return list(items.childFragmentManager.findFragmentByTag("PRODUCT")!!.requireView(), R.id.recycle_view)
    }

    @Test
    fun theTransferScreenAndItsInventoryPickerWorkAfterARotation() {
        // The splash caches the warehouses and categories; this activity is the one rotated.
        server.startMain()
        val controller = org.robolectric.Robolectric.buildActivity(ActivityMain::class.java).setup()
        server.open(controller.get(), R.id.stock_transfer)
        // The first rotation comes before any entry, so everything after it runs on restored
        // fragments.
        controller.recreate()
        val screen = restoredTransfer(controller.get())
        pickDate(tab(screen, 0))
        fill(tab(screen, 0), "Overflow Warehouse", 1, to = "Main Warehouse")
        val shown = tab(screen, 1)
        shown.find<View>(R.id.add_item_button).performClick()
        inventoryOf(shown)
        // Rotated again while the picker is open: it comes back with the vendor's stock, and a
        // batch picked there reaches the Item(s) tab.
        controller.recreate()
        // The rotation re-creates the Item(s) page, so it is looked up again under "f1" in the
        // restored screen.
        val items = restoredTransfer(controller.get()).childFragmentManager.findFragmentByTag("f1")!!
        inventoryOf(items).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<LinearLayout>(R.id.item_holder)
            .getChildAt(0).findViewById<View>(R.id.item_card).performClick()
        enter(ShadowDialog.getLatestDialog() as AlertDialog, "1", "BAG")
        // The batch picked in the restored picker gives the same 4 BAG and 82.00 as before any
        // rotation.
        assertEquals("4 BAG / 82.00", line(items, 0))
        // The picks made before the rotation still count, so Create goes up, to a server that is
        // down here.
        server.after()
        create(restoredTransfer(controller.get()))
        settle { ShadowToast.getTextOfLatestToast() == "Unable to reach the server. Please try again." }
    }

    @Test
    fun aTransferEnteredInBrazilKeepsItsDayAndItsDecimals() {
        val locale = java.util.Locale.getDefault()
        val zone = java.util.TimeZone.getDefault()
        // The Brazilian locale uses a decimal comma, and São Paulo is west of UTC, so both the day
        // and the decimals are tested at once.
        java.util.Locale.setDefault(java.util.Locale("pt", "BR"))
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/Sao_Paulo"))
        try {
            val screen = server.open(server.startMain(), R.id.stock_transfer)
            val document = tab(screen, 0)
            pickDate(document)
            // The field shows the picked day as an ISO date in the UTC month, so it stays on the
            // 15th even here.
            assertEquals(java.time.LocalDate.now(java.time.ZoneOffset.UTC).withDayOfMonth(15).toString(), document.find<EditText>(R.id.document_date).text.toString())
            fill(document, "Overflow Warehouse", 1, to = "Main Warehouse")
            val items = tab(screen, 1)
            // Half a BAG of 4, typed from its point; the unit picked while only the point is there.
            val batch = openBatch(items, 0, 0)
            batch.findViewById<EditText>(R.id.item_quantity).setText(".")
            // The unit is chosen while the box holds only ".", then ".5" is typed: half a BAG of 4
            // is 2 units, and 2 × 20.50 shows as 41,00.
            enter(batch, ".5", "BAG", uomFirst = true)
            assertEquals("2 BAG / 41,00", line(items, 0))
            list(items.requireView(), R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val edit = ShadowDialog.getLatestDialog() as AlertDialog
            edit.findViewById<EditText>(R.id.item_quantity).setText(".")
            // "." is passed through on the way to "1.5": 1.5 BAG is 6 units, and 6 × 20.50 shows
            // as 123,00.
            edit.findViewById<EditText>(R.id.item_quantity).setText("1.5")
            edit.findViewById<Button>(R.id.button_add).performClick()
            assertEquals("6 BAG / 123,00", line(items, 0))

            create(screen)
            settle { ShadowToast.getTextOfLatestToast() == "Stock transfer completed" }
            // The source batch ends at 10: it held 12 after 4 units left in the earlier transfer
            // test, and 6 leave here.
            assertEquals(listOf("GG-RCE 2027-11-30 10.0"), stock("V002", "WH2"))
        } finally {
            // The saved locale and zone are restored even when an assertion fails.
            java.util.Locale.setDefault(locale)
            java.util.TimeZone.setDefault(zone)
        }
    }
}
