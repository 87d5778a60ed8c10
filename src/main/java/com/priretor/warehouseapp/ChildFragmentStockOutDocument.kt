/*
 * Holds the header form for a stock-out document: date, warehouse, posting category, vendor,
 * customer, reference number and remark. Warehouse and posting-category choices come from two JSON
 * files read in onCreateView, while vendor and customer come from dialogs that report back through
 * sendResultValue, with selectedMode telling which of the two asked. The picked codes live in
 * string fields, where an empty string means nothing is picked, and they survive re-creation
 * through the saved-state bundle. checkStatus reports whether the required codes are set,
 * generateHeader builds a JSON object from the codes and field texts, and clearData resets them;
 * all three need onCreateView to have run first, since the views are lateinit.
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
 * Implements PResultCallback itself so it can hand itself to the vendor and customer dialogs; the
 * parent callback comes from the constructor on first creation and from the parent fragment after
 * re-creation.
 */
class ChildFragmentStockOutDocument(var parentResultCallback: PResultCallback? = null) : Fragment(), PResultCallback {
    /**
     * Always the same object as this, assigned in onCreateView before any dialog can be opened.
     */
    private lateinit var myResultCallback: PResultCallback

    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerApi: HandlerApi

    /**
     * Assigned in onCreateView; reading them earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var fragmentFrame: FrameLayout

    /**
     * Each Globe pairs a code with a name read from the files; the list object is reused, so
     * retrieveGeneral clears it before filling it.
     */
    private var warehouseList = ArrayList<Globe>()
    private var postingCategoryList = ArrayList<Globe>()

    private var selectedPostingCategory = ""
    var selectedVendor = ""
    var selectedCustomer = ""
    /**
     * Holds "VENDOR" or "CUSTOMER", set by the matching click listener just before its dialog
     * opens; while it is empty, sendResultValue ignores what it receives.
     */
    private var selectedMode = ""

    private lateinit var documentDate: EditText
    private lateinit var referenceNo: EditText
    private lateinit var warehouse: MaterialAutoCompleteTextView
    private lateinit var postingCategory: MaterialAutoCompleteTextView
    private lateinit var vendor: EditText
    private lateinit var vendorAddress: EditText
    private lateinit var customer: EditText
    private lateinit var customerAddress: EditText
    private lateinit var remark: EditText

    private var userId: String = ""
    private var userSession: String = ""
    private var companyStr: String = ""

    private lateinit var warehouseAdapter: ArrayAdapter<Globe>
    private lateinit var postingCategoryAdapter: ArrayAdapter<Globe>

    /**
     * Holds the picked day as year-month-day with dashes, or an empty string until one is picked.
     */
    private var selectedDate: String = ""
    var selectedWarehouse: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system (rotation, process restore): the picks come back, and the
        // screen that holds this tab is its callback again.
        if (savedInstanceState != null) {
            // The cast throws if there is no parent fragment or if the parent does not implement
            // PResultCallback.
            parentResultCallback = parentFragment as PResultCallback
            selectedDate = savedInstanceState.getString("selectedDate", "")
            selectedWarehouse = savedInstanceState.getString("selectedWarehouse", "")
            selectedPostingCategory = savedInstanceState.getString("selectedPostingCategory", "")
            selectedVendor = savedInstanceState.getString("selectedVendor", "")
            selectedCustomer = savedInstanceState.getString("selectedCustomer", "")
            selectedMode = savedInstanceState.getString("selectedMode", "")
        }
    }

    /**
     * Only the picked codes and the mode are saved, under the same keys onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("selectedDate", selectedDate)
        outState.putString("selectedWarehouse", selectedWarehouse)
        outState.putString("selectedPostingCategory", selectedPostingCategory)
        outState.putString("selectedVendor", selectedVendor)
        outState.putString("selectedCustomer", selectedCustomer)
        outState.putString("selectedMode", selectedMode)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflating with a null parent means the root layout's own layout parameters are not
        // applied.
        val root: View = inflater.inflate(R.layout.child_fragment_stock_out_document, null)

        myResultCallback = this

        context = requireContext()
        activity = requireActivity()
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerFiles = HandlerFiles(context, activity)

        documentDate = root.findViewById(R.id.document_date)
        documentDate.setOnClickListener {
            val picker = MaterialDatePicker.Builder.datePicker()
                .build()

            picker.show(childFragmentManager, picker.toString())
            picker.addOnPositiveButtonClickListener {
                // The pattern gives a four-digit year, a two-digit month and a two-digit day
                // joined by dashes, which is the value checkStatus tests and generateHeader sends.
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                // The picker gives midnight UTC of the picked day.
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val date: String = sdf.format(Date(it))
                selectedDate = date
                documentDate.setText(selectedDate)
            }
        }

        referenceNo = root.findViewById(R.id.reference_no)

        warehouse = root.findViewById(R.id.warehouse)
        postingCategory = root.findViewById(R.id.posting_category)

        vendor = root.findViewById(R.id.vendor)
        vendorAddress = root.findViewById(R.id.vendor_address)
        vendor.setOnClickListener {
            // The mode must be set before the dialog is shown, because sendResultValue reads it to
            // decide which fields the returned JSON fills.
            selectedMode = "VENDOR"
            val dataBottomFragment = DialogFragmentVendor.newInstance(myResultCallback)
            dataBottomFragment.show(childFragmentManager, "VENDOR")
        }

        customer = root.findViewById(R.id.customer)
        customerAddress = root.findViewById(R.id.customer_address)
        customer.setOnClickListener {
            selectedMode = "CUSTOMER"
            val dataBottomFragment = DialogFragmentCustomer.newInstance(myResultCallback)
            dataBottomFragment.show(childFragmentManager, "CUSTOMER")
        }

        remark = root.findViewById(R.id.remark)

        // Must run after the findViewById calls above, because retrieveGeneral attaches adapters
        // to the warehouse and posting-category views.
        retrieveProfile()
        retrieveGeneral()

        return root
    }

    /**
     * Reads only the first row of the user table; the user id, token and company are copied only
     * when IS_LOGIN is "YES", and otherwise stay empty strings. The cursor is closed even when the
     * table is empty.
     */
    private fun retrieveProfile() {
        val checkCursor: Cursor = handlerDatabase.getAllData("user")
        if (checkCursor.count > 0) {
            if (checkCursor.moveToFirst()) {
                val isLogin = checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN"))
                if (isLogin == "YES") {
                    userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                    userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                    companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
                }
            }
        }
        checkCursor.close()
    }

    /**
     * Each file must hold a JSON array of objects with "code" and "name" keys; malformed content
     * or a missing key throws a JSONException that is not caught here, so it escapes onCreateView.
     */
    private fun retrieveGeneral() {
        warehouseList.clear()
        var warehouseString: String = handlerFiles.readFile("GENERAL", "warehouses.json")
        var warehouseArray = JSONArray(warehouseString)

        var index: Int = 0
        var count: Int = warehouseArray.length()
        while (index < count) {
            val warehouseObject = warehouseArray.getJSONObject(index)
            warehouseList.add(Globe(warehouseObject.getString("code"), warehouseObject.getString("name")))
            index++
        }
        // ArrayAdapter shows each item's toString() in the dropdown.
        warehouseAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, warehouseList)
        warehouse.setAdapter(warehouseAdapter)
        // Picking an entry stores its code, not the shown text; text typed without picking leaves
        // selectedWarehouse as it was.
        warehouse.setOnItemClickListener { parent, view, position, id ->
            val cpy = warehouseAdapter.getItem(position) as Globe
            selectedWarehouse = cpy.id
        }

        // Same steps as for warehouses, applied to the posting-category file and its view.
        postingCategoryList.clear()
        var postingCategoryString: String = handlerFiles.readFile("GENERAL", "posting_category.json")
        var postingCategoryArray = JSONArray(postingCategoryString)

        var index1: Int = 0
        var count1: Int = postingCategoryArray.length()
        while (index1 < count1) {
            val postingCategoryObject = postingCategoryArray.getJSONObject(index1)
            postingCategoryList.add(Globe(postingCategoryObject.getString("code"), postingCategoryObject.getString("name")))
            index1++
        }
        postingCategoryAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, postingCategoryList)
        postingCategory.setAdapter(postingCategoryAdapter)
        postingCategory.setOnItemClickListener { parent, viw, position, id ->
            val cpy = postingCategoryAdapter.getItem(position) as Globe
            selectedPostingCategory = cpy.id
        }
    }

    /**
     * The date, warehouse, vendor and posting category are required, and the customer is optional.
     * Any missing field makes the result false, and a single toast is shown however many fields
     * are missing.
     */
    fun checkStatus(): Boolean {
        var valid: Boolean = true

        if (selectedDate == "") {
            valid = false
        }
        if (selectedWarehouse == "") {
            valid = false
        }
        if (selectedVendor == "") {
            valid = false
        }
        if (selectedPostingCategory == "") {
            valid = false
        }

        if (valid == false) {
            Toast.makeText(context, "Please fill in required fields", Toast.LENGTH_SHORT).show()
        }
        return valid
    }

    @Throws(JSONException::class)
    fun generateHeader(): JSONObject {
        val tempObject: JSONObject = JSONObject()

        tempObject.put("document_date", selectedDate)
        tempObject.put("warehouse_code", selectedWarehouse)
        tempObject.put("vendor_code", selectedVendor)
        tempObject.put("vendor_name", vendor.text.toString())
        tempObject.put("vendor_address", vendorAddress.text.toString())
        tempObject.put("customer_code", selectedCustomer)
        tempObject.put("customer_name", customer.text.toString())
        tempObject.put("customer_address", customerAddress.text.toString())
        tempObject.put("reference_no", referenceNo.text.toString())
        tempObject.put("remark", remark.text.toString())
        tempObject.put("category_code", selectedPostingCategory)

        return tempObject
    }

    /**
     * Each visible field but the posting category is reset together with its code, so checkStatus
     * fails until the values are picked again. The posting category stays shown and selected for
     * the next document.
     */
    fun clearData() {
        documentDate.text.clear()
        selectedDate = ""
        warehouse.text.clear()
        selectedWarehouse = ""
        vendor.text.clear()
        vendorAddress.text.clear()
        selectedVendor = ""
        customer.text.clear()
        customerAddress.text.clear()
        selectedCustomer = ""
        referenceNo.text.clear()
        remark.text.clear()
    }

    // Receives the JSON picked in the vendor or customer dialog, depending on which field opened it
    override fun sendResultValue(value: String) {
        // With the mode set to "VENDOR", a value such as {"code":"V1","name":"A","address":"B"}
        // sets selectedVendor to V1 and fills the two vendor fields.
        if (selectedMode == "VENDOR") {
            Log.w("VENDOR", value)
            try {
                // getString throws when a key is missing. The exception is caught and logged, but
                // anything assigned before the failing key stays changed: a value with a code but
                // no name updates the code and leaves the old name shown.
                val jsonObject: JSONObject = JSONObject(value)
                selectedVendor = jsonObject.getString("code")
                vendor.setText(jsonObject.getString("name"))
                vendorAddress.setText(jsonObject.getString("address"))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else if (selectedMode == "CUSTOMER") {
            Log.w("CUSTOMER", value)
            try {
                val jsonObject: JSONObject = JSONObject(value)
                selectedCustomer = jsonObject.getString("code")
                customer.setText(jsonObject.getString("name"))
                customerAddress.setText(jsonObject.getString("address"))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    override fun sendResultValue(value: ArrayList<String>) {
    }

    override fun sendResultValue(value: HashMap<String, String>) {
    }
}
