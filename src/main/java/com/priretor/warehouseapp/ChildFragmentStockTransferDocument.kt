/*
 * Holds the header tab of a stock transfer document: it fills the warehouse and posting category
 * dropdowns from locally stored JSON files, lets the user pick a date and a vendor, and keeps each
 * pick as a code in a string field. The vendor pick goes out to DialogFragmentVendor with this
 * fragment as its callback. It comes back through sendResultValue(String), which acts only while
 * selectedMode is VENDOR. checkStatus reports whether the five required picks are set,
 * generateHeader packs the picks and free text into one JSON object, and clearData resets the
 * form. The picks survive re-creation through the saved-state bundle.
 */
package com.priretor.warehouseapp

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.priretor.warehouseapp.classes.HandlerApi
import com.priretor.warehouseapp.classes.HandlerDatabase
import com.priretor.warehouseapp.classes.HandlerFiles
import com.priretor.warehouseapp.classes.HandlerUtilities
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements PResultCallback so that dialogs it opens can hand their result back to it.
 * parentResultCallback is kept for the screen that holds this tab, and is null when the fragment
 * is built without one.
 */
class ChildFragmentStockTransferDocument(var parentResultCallback: PResultCallback? = null): Fragment(), PResultCallback {

    private lateinit var myResultCallback: PResultCallback

    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles

    private lateinit var fragmentFrame: FrameLayout

    /**
     * Both warehouse lists are filled from the same file, entry for entry, so the from and to
     * dropdowns offer the same choices while their picks are kept apart.
     */
    private val warehouseList = ArrayList<Globe>()
    private val warehouseToList = ArrayList<Globe>()
    private val postingCategoryList = ArrayList<Globe>()

    private lateinit var warehouseAdapter : ArrayAdapter<Globe>
    private lateinit var warehouseToAdapter : ArrayAdapter<Globe>
    private lateinit var postingCategoryAdapter : ArrayAdapter<Globe>

    private lateinit var documentDate: EditText

    private lateinit var referenceNo: EditText
    private lateinit var warehouse: MaterialAutoCompleteTextView
    private lateinit var warehouseTo: MaterialAutoCompleteTextView
    private lateinit var postingCategory: MaterialAutoCompleteTextView
    private lateinit var vendor: EditText
    private lateinit var vendorAddress: EditText
    private lateinit var remark: EditText

    /**
     * An empty string in each of these pick fields means nothing has been chosen yet, and
     * checkStatus treats it that way.
     */
    private var selectedPostingCategory = ""

    var selectedVendor = ""
    /**
     * Names which dialog is open, so the shared sendResultValue knows how to read the result; only
     * VENDOR is ever set here.
     */
    private var selectedMode = ""

    private var userId = ""
    private var userSession = ""
    private var companyStr = ""
    private var selectedDate = ""
    var selectedWarehouse = ""
    var selectedWarehouseTo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system (rotation, process restore) through the empty constructor: the
        // picks come back, and the callback is the stock transfer screen that holds this tab.
        if (savedInstanceState != null) {
            parentResultCallback = parentFragment as PResultCallback
            selectedDate = savedInstanceState.getString("selectedDate", "")
            selectedWarehouse = savedInstanceState.getString("selectedWarehouse", "")
            selectedWarehouseTo = savedInstanceState.getString("selectedWarehouseTo", "")
            selectedPostingCategory = savedInstanceState.getString("selectedPostingCategory", "")
            selectedVendor = savedInstanceState.getString("selectedVendor", "")
            selectedMode = savedInstanceState.getString("selectedMode", "")
        }
    }

    /**
     * These keys must match the ones read back in onCreate, since a mismatched key restores an
     * empty string without any error.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("selectedDate", selectedDate)
        outState.putString("selectedWarehouse", selectedWarehouse)
        outState.putString("selectedWarehouseTo", selectedWarehouseTo)
        outState.putString("selectedPostingCategory", selectedPostingCategory)
        outState.putString("selectedVendor", selectedVendor)
        outState.putString("selectedMode", selectedMode)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.child_fragment_stock_transfer_document, null)

        // Kept as the callback handed to the vendor dialog.
        myResultCallback = this
        context = requireContext()
        activity = requireActivity()
        // The handlers need the context and activity, so they are created here, after the fragment
        // is attached.
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerFiles = HandlerFiles(context, activity)

        documentDate = view.findViewById(R.id.document_date)
        documentDate.setOnClickListener {
            val builder = MaterialDatePicker.Builder.datePicker()
            val picker = builder.build()
            picker.show(childFragmentManager, picker.toString())
            picker.addOnPositiveButtonClickListener {
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                // The picker gives midnight UTC of the picked day.
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val date = Date(it)
                selectedDate = sdf.format(date)
                documentDate.setText(selectedDate)
            }
        }

        referenceNo = view.findViewById(R.id.reference_no)
        warehouse = view.findViewById(R.id.warehouse)
        warehouseTo = view.findViewById(R.id.warehouse_to)
        postingCategory = view.findViewById(R.id.posting_category)
        vendor = view.findViewById(R.id.vendor)
        vendorAddress = view.findViewById(R.id.vendor_address)
        vendor.setOnClickListener {
            // Set before the dialog opens so that the result arriving in sendResultValue is read
            // as a vendor.
            selectedMode = "VENDOR"
            val dataBottomFragment = DialogFragmentVendor.newInstance(myResultCallback)
            dataBottomFragment.show(childFragmentManager, "VENDOR")
        }

        remark = view.findViewById(R.id.remark)

        // Both loads run after every view is found, because retrieveGeneral attaches adapters to
        // the dropdowns and would throw on an unset lateinit view otherwise.
        retrieveProfile()

        retrieveGeneral()

        return view
    }

    /**
     * Reads the first row of the user table and takes the user id, token and company only when
     * IS_LOGIN is YES. With no rows, or with a logged-out row, the three fields stay empty.
     */
    private fun retrieveProfile() {
        val checkCursor: Cursor = handlerDatabase.getAllData("user")
        if (checkCursor.count > 0) {
            if (checkCursor.moveToFirst()) {
                if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES"
                ) {
                    userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                    userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                    companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
                }
            }
        }
        checkCursor.close()
    }

    /**
     * Clears the lists before refilling them so that a second call, such as when the view is
     * rebuilt, does not duplicate entries. If a file's text is not a JSON array, or an entry lacks
     * code or name, org.json throws JSONException out of onCreateView.
     */
    private fun retrieveGeneral() {
        warehouseList.clear()
        warehouseToList.clear()
        val warehouseString = handlerFiles.readFile("GENERAL", "warehouses.json")
        val warehouseArray = JSONArray(warehouseString)

        for (i in 0 until warehouseArray.length()) {
            val warehouseObject = warehouseArray.getJSONObject(i)
            val code = warehouseObject.getString("code")
            val name = warehouseObject.getString("name")

            warehouseList.add(Globe(code,name))

            val codeTo = warehouseObject.getString("code")
            val nameTo = warehouseObject.getString("name")

            warehouseToList.add(Globe(codeTo,nameTo))
        }

        warehouseAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, warehouseList)
        warehouse.setAdapter(warehouseAdapter)
        // Stores the id of the item at the tapped position; typing text without tapping an item
        // leaves selectedWarehouse unchanged.
        warehouse.setOnItemClickListener { _, _, i, _ ->
            val cpy: Globe = warehouseAdapter.getItem(i)!!
            selectedWarehouse = cpy.id
        }

        warehouseToAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, warehouseToList)
        warehouseTo.setAdapter(warehouseToAdapter)
        warehouseTo.setOnItemClickListener { _, _, i, _ ->
            val cpy: Globe = warehouseToAdapter.getItem(i)!!
            selectedWarehouseTo = cpy.id
        }

        postingCategoryList.clear()
        val postingCategoryString = handlerFiles.readFile("GENERAL", "posting_category.json")
        val postingCategoryArray = JSONArray(postingCategoryString)

        for (i in 0 until postingCategoryArray.length()) {
            val postingCategoryObject = postingCategoryArray.getJSONObject(i)
            val code = postingCategoryObject.getString("code")
            val name = postingCategoryObject.getString("name")

            postingCategoryList.add(Globe(code,name))
        }

        postingCategoryAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, postingCategoryList)
        postingCategory.setAdapter(postingCategoryAdapter)
        postingCategory.setOnItemClickListener { _, _, i, _ ->
            val cpy: Globe = postingCategoryAdapter.getItem(i)!!
            selectedPostingCategory = cpy.id
        }
    }

    /**
     * All five picks must be non-empty, while the reference number and remark are optional. For
     * example, with the date, both warehouses and the category set but no vendor chosen, it shows
     * the toast once and returns false.
     */
    fun checkStatus(): Boolean {
        var allSet = true

        if (selectedDate == "") allSet = false
        if (selectedWarehouse == "") allSet = false
        if (selectedWarehouseTo == "") allSet = false
        if (selectedVendor == "") allSet = false
        if (selectedPostingCategory == "") allSet = false

        if (!allSet) Toast.makeText(context, "Please fill in required fields", Toast.LENGTH_SHORT).show()

        return allSet
    }

    @Throws(JSONException::class)
    fun generateHeader(): JSONObject {
        val tempObject = JSONObject()
        tempObject.put("document_date", selectedDate)
        tempObject.put("warehouse_code", selectedWarehouse)
        tempObject.put("warehouse_to_code", selectedWarehouseTo)
        tempObject.put("vendor_code", selectedVendor)
        tempObject.put("vendor_name", vendor.text.toString())
        tempObject.put("vendor_address", vendorAddress.text.toString())
        tempObject.put("reference_no", referenceNo.text.toString())
        tempObject.put("remark", remark.text.toString())
        tempObject.put("category_code", selectedPostingCategory)
        return tempObject
    }

    /**
     * Empties the text fields together with their matching pick fields, so checkStatus fails again
     * until the user picks a date, warehouses and vendor anew.
     */
    fun clearData() {
        documentDate.text.clear()
        selectedDate = ""
        warehouse.text.clear()
        selectedWarehouse = ""
        warehouseTo.text.clear()
        selectedWarehouseTo = ""
        vendor.text.clear()
        vendorAddress.text.clear()
        selectedVendor = ""
        referenceNo.text.clear()
        remark.text.clear()
    }

    /**
     * Expects a JSON object with code, name and address. The three values are written in that
     * order, so if address is missing, the code and name are already set when the JSONException is
     * caught, and only the address field keeps its old text.
     */
    override fun sendResultValue(value: String) {
        if (selectedMode == "VENDOR") {
            Log.w("VENDOR", value)
            try {
                val vendorObject = JSONObject(value)
                selectedVendor = vendorObject.getString("code")
                vendor.setText(vendorObject.getString("name"))
                vendorAddress.setText(vendorObject.getString("address"))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The list and map forms of the callback are not used by this tab and ignore their input.
     */
    override fun sendResultValue(value: ArrayList<String>) {}

    override fun sendResultValue(value: HashMap<String, String>) {}
}
