/*
 * Shows checking history as a list of customers, each with its documents, filtered by delivery
 * date, warehouse, bay and customer. On creation it reads the logged-in user's id, token and
 * company from the local "user" table. It then fills the filter choices: bays come from a server
 * request, and warehouses and customers come from local JSON files. The filter dialog saves the
 * chosen values into fragment fields. The search button posts those values with the session to the
 * server, and the result replaces the list and the total box count on the UI thread. If the server
 * reports the session as not valid, either request clears the stored profile and restarts at the
 * splash activity.
 */
package com.priretor.warehouseapp

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priretor.warehouseapp.classes.HandlerApi
import com.priretor.warehouseapp.classes.HandlerDatabase
import com.priretor.warehouseapp.classes.HandlerFiles
import com.priretor.warehouseapp.classes.HandlerUtilities
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.MaterialAutoCompleteTextView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FragmentCheckingHistory : Fragment() {
    internal lateinit var activity: Activity
    internal lateinit var context: Context
    private lateinit var handlerApi: HandlerApi
    private lateinit var  handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var fragmentFrame: FrameLayout
    private lateinit var progressIndicator: LinearProgressIndicator

    private lateinit var totalBox: TextView
    private lateinit var headerRecyclerView: RecyclerView
    /**
     * The adapter holds this same list object, so searches clear and refill it in place rather
     * than assigning a new list. A new list here would leave the adapter drawing the old one.
     */
    private var headerArrayList: ArrayList<HeaderArrayList> = ArrayList()
    private lateinit var headerAdapter: HeaderAdapter

    /**
     * These three are filled by retrieveProfile and go into every request body. They stay empty
     * when no logged-in user row exists.
     */
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""

    /**
     * Holds a yyyy-MM-dd date sent as delivery_date. It starts empty and is set to tomorrow in
     * onCreateView.
     */
    private var filterDate = ""
    private lateinit var filter: EditText
    /**
     * Each list holds code/name pairs for one dropdown in the filter dialog. The code goes into
     * the request, and the name goes into the filter summary text.
     */
    private var warehouseList = ArrayList<Globe>()
    private var filterWarehouseName = ""
    private var filterWarehouse = ""
    private var bayList = ArrayList<Globe>()
    private var filterBayName = ""
    private var filterBay = ""
    private var customerList = ArrayList<Globe>()
    private var filterCustomerName = ""
    private var filterCustomer = ""
    private lateinit var searchButton: MaterialCardView
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_checking_history, null)

        context = requireContext()
        activity = requireActivity()
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerFiles = HandlerFiles(context,activity)

        fragmentFrame = view.findViewById(R.id.fragment_frame)
        progressIndicator = view.findViewById(R.id.progress_indicator)

        totalBox = view.findViewById(R.id.ttl_box)
        headerRecyclerView = view.findViewById(R.id.recycle_view)
        headerArrayList = ArrayList()
        headerAdapter = HeaderAdapter(headerArrayList, context, this)


        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        headerRecyclerView.layoutManager = linearLayoutManager
        headerRecyclerView.itemAnimator = DefaultItemAnimator()
        headerRecyclerView.adapter = headerAdapter

        filter = view.findViewById(R.id.filter)
        // Tapping the filter field opens the dialog. The field only shows a summary of the chosen
        // filters.
        filter.setOnClickListener{
            filterDialog()
        }
        searchButton = view.findViewById(R.id.search_button)
        // A search posts the filters as they stand and does not open the dialog first.
        searchButton.setOnClickListener {
            retrievePickingAsync()
        }
        // The default is applied only while filterDate is still empty, so a date the user chose
        // stays when the view is rebuilt for the same fragment instance.
        if(filterDate == ""){
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val c = Calendar.getInstance()
            // Parsing today's formatted date gives local midnight, which drops the time of day.
            // Adding one day then rolls over month and year ends, so the last day of a month gives
            // the first of the next.
            c.time = sdf.parse(sdf.format(Date()))
            c.add(Calendar.DATE, +1)
            filterDate = sdf.format(c.time)
        }

        // The profile must be read first, because the request built next reads userId, userSession
        // and companyStr.
        retrieveProfile()
        retrieveAllGeneralAsync()
        return view
    }

    /**
     * Reads only the first row of the "user" table. It copies the credentials only when that row's
     * IS_LOGIN is "YES", and otherwise leaves the fields as they were.
     */
    private fun retrieveProfile() {
        val profileCursor: Cursor = handlerDatabase.getAllData("user")
        if(profileCursor.count > 0){
            if (profileCursor.moveToFirst()) {
                if (profileCursor.getString(profileCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                    userId = profileCursor.getString(profileCursor.getColumnIndexOrThrow("USERID"))
                    userSession = profileCursor.getString(profileCursor.getColumnIndexOrThrow("TOKEN"))
                    companyStr = profileCursor.getString(profileCursor.getColumnIndexOrThrow("COMPANY"))
                }
            }
        }
        profileCursor.close()
    }

    /**
     * Clears and refills the three filter lists. Bays come from the server on an IO coroutine.
     * Warehouses and customers are read from files on the UI thread after the request ends,
     * whatever its result.
     */
    private fun retrieveAllGeneralAsync(){
        progressIndicator.visibility = View.VISIBLE
        warehouseList.clear()
        bayList.clear()
        customerList.clear()

        val urlPerform: String = resources.getString(R.string.api_url_main)+
                resources.getString(R.string.api_url_version)+
                resources.getString(R.string.api_url_warehouse)+
                "list_picking_bay.php"
        val dataPerform = JSONObject()
        dataPerform.put("company", companyStr)
        dataPerform.put("user_id", userId)
        dataPerform.put("session_token", userSession)

        lifecycleScope.launch(Dispatchers.IO) {
            val response: Array<String> = handlerApi.httpPostJson(urlPerform, dataPerform)
            // Only element 1 of the returned array is parsed as JSON.
            val content: String = response[1]

            // A body that is not valid JSON, or that lacks a key, is only logged. In that case the
            // bay list stays empty or partly filled, and the file loading below still runs.
            try {
                val jsonObject = JSONObject(content)
                val jsonObjectSession = jsonObject.getJSONObject("session")
                val statusSession: String = jsonObjectSession.getString("status")
                // Only the exact string "YES" counts as a valid session. Any other status value
                // takes the logout path.
                when (statusSession) {
                    "YES" -> {
                        val jsonArrayBay = jsonObject.getJSONArray("bay_list")

                        var i = 0
                        while (i < jsonArrayBay.length()) {
                            val jsonLvlObject: JSONObject= jsonArrayBay.getJSONObject(i)
                            val bayCode: String = jsonLvlObject.getString("code")
                            val bayName: String = jsonLvlObject.getString("name")
                            bayList.add(Globe(bayCode,bayName))
                            i++
                        }
                    }
                    else -> {
                        // Blanks every profile column and sets IS_LOGIN to NO. As a result, a
                        // later retrieveProfile-style read finds no logged-in user.
                        val profileCV = ContentValues()
                        profileCV.put("USERID", "")
                        profileCV.put("USERNAME", "")
                        profileCV.put("FULLNAME", "")
                        profileCV.put("EMAIL", "")
                        profileCV.put("CONTACT", "")
                        profileCV.put("COMPANY", "")
                        profileCV.put("BRANCH", "")
                        profileCV.put("WAREHOUSE", "")
                        profileCV.put("ZONE", "")
                        profileCV.put("IMAGE", "")
                        profileCV.put("TOKEN", "")
                        profileCV.put("FIREBASE", "")
                        profileCV.put("IS_LOGIN", "NO")
                        handlerDatabase.updateData(profileCV, "user")

                        activity.runOnUiThread {
                            Toast.makeText(context, jsonObjectSession.getString("message"), Toast.LENGTH_SHORT).show()
                            // The splash activity starts one second after the toast appears, and
                            // this activity is finished so Back does not return to it.
                            Handler(Looper.getMainLooper()).postDelayed({
                                val nextIntent = Intent(context, ActivitySplash::class.java)
                                startActivity(nextIntent)
                                activity.finish()
                            }, 1000)
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // This runs after the request in every case, including a session failure, so the local
            // lists load even when the screen is about to close.
            activity.runOnUiThread {
                val convertWarehouseStr : String = handlerFiles.readFile("GENERAL", "warehouses.json")
                val warehouseArray = JSONArray(convertWarehouseStr)
                // Warehouse entries are keyed by "code", while customer entries below use "id" as
                // their code.
                for (i in 0 until warehouseArray.length()) {
                    val jsonLvlObject: JSONObject= warehouseArray.getJSONObject(i)
                    val warehouseCode: String = jsonLvlObject.getString("code")
                    val warehouseName: String = jsonLvlObject.getString("name")
                    warehouseList.add(Globe(warehouseCode,warehouseName))
                }
                val convertCustomerStr : String = handlerFiles.readFile("GENERAL", "customers.json")
                val customerArray = JSONArray(convertCustomerStr)
                for (i in 0 until customerArray.length()) {
                    val jsonLvlObject: JSONObject= customerArray.getJSONObject(i)
                    val customerCode: String = jsonLvlObject.getString("id")
                    val customerName: String = jsonLvlObject.getString("name")
                    customerList.add(Globe(customerCode,customerName))
                }
                progressIndicator.visibility = View.GONE
            }
        }
    }
    /**
     * The dialog works on local copies of the current filter codes. The fragment fields change
     * only when the add button is pressed, and cancel drops every change.
     */
    private fun filterDialog() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_history_filter_2, null)
        dialogBuilder.setView(dialogView)

        val deliveryDate: EditText = dialogView.findViewById(R.id.delivery_date)
        deliveryDate.setOnClickListener {
            // A new picker is built on each tap. Its positive button writes the picked day into
            // the date field as yyyy-MM-dd.
            val builder: MaterialDatePicker.Builder<Long> = MaterialDatePicker.Builder.datePicker()
            val picker: MaterialDatePicker<Long> = builder.build()
            picker.show(childFragmentManager, picker.toString())
            picker.addOnPositiveButtonClickListener {
                // In a zone behind UTC, such as UTC-5, formatting in local time would turn
                // midnight UTC of the 10th into the 9th.
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                // The picker gives midnight UTC of the picked day.
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val date = Date(it)
                deliveryDate.setText(sdf.format(date))
            }
        }
        // The field is prefilled with the current filter date, and the new value is copied back
        // only on add.
        deliveryDate.setText(filterDate)

        var selectedWarehouse = filterWarehouse
        val warehouse: MaterialAutoCompleteTextView = dialogView.findViewById(R.id.warehouse)
        val warehouseAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, warehouseList)
        warehouse.setAdapter(warehouseAdapter)
        // Only picking an item from the dropdown changes the selected code. Typing text without
        // picking keeps the previous code while the shown name changes.
        warehouse.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            selectedWarehouse = warehouseAdapter.getItem(i)!!.id
        }
        // Restores the shown label for the saved code by finding its index in the list. Passing
        // false to setText shows the label without opening the dropdown filter.
        if(filterWarehouse != ""){
            for (c in 0 until warehouseList.size){
                if(warehouseList[c].id == filterWarehouse){
                    val itemSelected = warehouse.adapter.getItem(c).toString()
                    warehouse.setText(itemSelected, false)
                    break
                }
            }
        }

        // Bay selection works the same way as the warehouse selection: the code comes from the
        // picked adapter item, and the label is restored by matching the code.
        var selectedBay = filterBay
        val bay : MaterialAutoCompleteTextView = dialogView.findViewById(R.id.bay)
        val bayAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, bayList)
        bay.setAdapter(bayAdapter)
        bay.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            selectedBay = bayAdapter.getItem(i)!!.id
        }
        if(filterBay != ""){
            for (b in 0 until bayList.size){
                if(bayList[b].id == filterBay){
                    val itemSelected = bay.adapter.getItem(b).toString()
                    bay.setText(itemSelected, false)
                    break
                }
            }
        }

        // Customer selection works the same way, matched by the customer "id" value read from the
        // file.
        var selectedCustomer = filterCustomer
        val customer : MaterialAutoCompleteTextView = dialogView.findViewById(R.id.customer)
        val customerAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, customerList)
        customer.setAdapter(customerAdapter)
        customer.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            selectedCustomer = customerAdapter.getItem(i)!!.id
        }
        if(filterCustomer != ""){
            for (c in 0 until customerList.size){
                if(customerList[c].id == filterCustomer){
                    val itemSelected = customer.adapter.getItem(c).toString()
                    customer.setText(itemSelected, false)
                    break
                }
            }
        }

        val addBtn: Button = dialogView.findViewById(R.id.button_add)
        val cancelBtn: Button = dialogView.findViewById(R.id.button_cancel)
        val alertDialog : AlertDialog = dialogBuilder.create()
        alertDialog.show()

        // Copies the date, the three codes and their shown texts into the fragment. A later search
        // sends only the date and codes.
        addBtn.setOnClickListener{
            filterDate = deliveryDate.text.toString()
            filterWarehouse = selectedWarehouse
            filterWarehouseName = warehouse.text.toString()
            filterBay = selectedBay
            filterBayName = bay.text.toString()
            filterCustomer = selectedCustomer
            filterCustomerName = customer.text.toString()

            // The summary joins date, warehouse, bay and customer names with bars. With only a
            // date d and warehouse W chosen, it reads "d|W||".
            filter.setText("$filterDate|$filterWarehouseName|$filterBayName|$filterCustomerName")

            alertDialog.dismiss()
        }
        cancelBtn.setOnClickListener {
            alertDialog.dismiss()
        }
    }
    private fun retrievePickingAsync(){
        progressIndicator.visibility = View.VISIBLE
        // The rows found replace the list on the UI thread when the request returns, so a failed
        // or expired-session response leaves the screen empty, and two searches in a row do not
        // add up.

        val urlPerform: String = resources.getString(R.string.api_url_main)+
                resources.getString(R.string.api_url_version)+
                resources.getString(R.string.api_url_warehouse)+
                "list_checking_history.php"
        // Filters that were never chosen are sent as empty strings.
        val dataPerform = JSONObject()
        dataPerform.put("company", companyStr)
        dataPerform.put("user_id", userId)
        dataPerform.put("session_token", userSession)
        dataPerform.put("delivery_date", filterDate)
        dataPerform.put("warehouse_code", filterWarehouse)
        dataPerform.put("bay_code", filterBay)
        dataPerform.put("customer_id", filterCustomer)
        // The body is copied through its string form before the token is masked, so dataPerform
        // keeps the real token for the request.
        Log.w("JSON", JSONObject(dataPerform.toString()).put("session_token", "***").toString())

        lifecycleScope.launch(Dispatchers.IO) {
            // Sums total_box over all customers. For example, two customers with "3" and "5" give
            // 8.
            var tempTotalBox = 0
            // Rows are built here off the UI thread. If parsing stops partway, the customers added
            // before the error are still shown, along with their partial box sum.
            val loaded = ArrayList<HeaderArrayList>()
            val response: Array<String> = handlerApi.httpPostJson(urlPerform, dataPerform)
            val content: String = response[1]

            try {
                val jsonObject = JSONObject(content)
                val jsonObjectSession = jsonObject.getJSONObject("session")
                val statusSession: String = jsonObjectSession.getString("status")
                when (statusSession) {
                    "YES" -> {
                        val jsonArrayHeader = jsonObject.getJSONArray("picking_list")

                        var i = 0
                        while (i < jsonArrayHeader.length()) {
                            val jsonLvlObject: JSONObject
                                    = jsonArrayHeader.getJSONObject(i)
                            tempTotalBox += Integer.parseInt(jsonLvlObject.getString("total_box"))
                            // Each customer gets its own list of documents, built from that
                            // customer's "items" array.
                            val itemArrayList : ArrayList<ItemArrayList> = ArrayList()
                            /* For History */
                            val jsonArrayItem = jsonLvlObject.getJSONArray("items")

                            var j = 0
                            while (j < jsonArrayItem.length()) {
                                val jsonItemObject: JSONObject
                                        = jsonArrayItem.getJSONObject(j)
                                val docId: String = jsonItemObject.getString("doc_id")
                                val docNo: String = jsonItemObject.getString("doc_no")
                                val docRemark: String = jsonItemObject.getString("doc_remark")
                                val docDate: String = jsonItemObject.getString("doc_delivery_date")
                                val docItemCount: String = jsonItemObject.getString("doc_item_count")
                                val docStatus: String = jsonItemObject.getString("doc_status")
                                itemArrayList.add(ItemArrayList(docId, docNo, docRemark, docDate, docItemCount, docStatus))
                                j++
                            }
                            val customerCode: String = jsonLvlObject.getString("customer_code")
                            val customerName: String = jsonLvlObject.getString("customer_name")
                            val docCount: String = jsonLvlObject.getString("doc_count")
                            val quantityCount: String = jsonLvlObject.getString("quantity_count")
                            // The counts stay strings exactly as the server sent them and are
                            // shown without conversion.
                            loaded.add(HeaderArrayList(customerCode, customerName, docCount, quantityCount, itemArrayList))
                            i++
                        }
                    }
                    else -> {
                        val profileCV = ContentValues()
                        profileCV.put("USERID", "")
                        profileCV.put("USERNAME", "")
                        profileCV.put("FULLNAME", "")
                        profileCV.put("EMAIL", "")
                        profileCV.put("CONTACT", "")
                        profileCV.put("COMPANY", "")
                        profileCV.put("BRANCH", "")
                        profileCV.put("WAREHOUSE", "")
                        profileCV.put("ZONE", "")
                        profileCV.put("IMAGE", "")
                        profileCV.put("TOKEN", "")
                        profileCV.put("FIREBASE", "")
                        profileCV.put("IS_LOGIN", "NO")
                        handlerDatabase.updateData(profileCV, "user")

                        activity.runOnUiThread {
                            Toast.makeText(context, jsonObjectSession.getString("message"), Toast.LENGTH_SHORT).show()
                            Handler(Looper.getMainLooper()).postDelayed({
                                val nextIntent = Intent(context, ActivitySplash::class.java)
                                startActivity(nextIntent)
                                activity.finish()
                            }, 1000)
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Clearing and refilling the adapter's own list, then notifying, redraws every row.
            // The box total is written at the same time.
            activity.runOnUiThread {
                headerArrayList.clear()
                headerArrayList.addAll(loaded)
                headerAdapter.notifyDataSetChanged()
                totalBox.text = "$tempTotalBox"
                progressIndicator.visibility = View.GONE
            }
        }
    }

    /**
     * Keeps the fragment it was given so that each row can use its layoutInflater, and so that
     * taps can open dialogs in its childFragmentManager.
     */
    private class HeaderAdapter(private val list: ArrayList<HeaderArrayList>, private val context: Context, private val fragment: Fragment)
        : RecyclerView.Adapter<HeaderAdapter.MyViewHolder>() {
        private var dataSet: ArrayList<HeaderArrayList> = ArrayList()
        /**
         * dataSet becomes the very list passed in, not a copy, which is why in-place changes in
         * the fragment show after a notify.
         */
        init {
            dataSet = list
        }
        /**
         * Looks up the four row views once per holder. Binding uses safe calls because the fields
         * are nullable.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup)
            : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_delivery_picking, parent, false)) {
            var customerName: TextView? = null
            var totalDocument: TextView? = null
            var totalQuantity: TextView? = null
            var itemHolder: LinearLayout? = null
            init {
                customerName = itemView.findViewById(R.id.customer_name)
                totalDocument = itemView.findViewById(R.id.total_document)
                totalQuantity = itemView.findViewById(R.id.total_quantity)
                itemHolder = itemView.findViewById(R.id.item_holder)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            return MyViewHolder(LayoutInflater.from(parent.context), parent)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.customerName?.text = dataSet[position].customerName
            holder.totalDocument?.text = dataSet[position].docCount
            holder.totalQuantity?.text = dataSet[position].quantityCount
            // Recycled holders still carry the document cards from their last position. Without
            // this removal, cards from the old and new customers would pile up.
            holder.itemHolder?.removeAllViews()
            // A tap takes the customer bound here, not the list's row at this position, which a
            // later search may have changed by then.
            val customerName = dataSet[position].customerName

            // Inflates one child card per document of this customer and adds it to the row's item
            // holder.
            for (i in 0 until dataSet[position].itemArrayList.size){
                val itemArrayList = dataSet[position].itemArrayList[i]
                val tempView: View = fragment.layoutInflater.inflate(R.layout.view_child_delivery_picking, null)

                val itemCard: MaterialCardView = tempView.findViewById(R.id.item_card)
                val itemDocNo: TextView = tempView.findViewById(R.id.item_doc_no)
                val itemStatus: TextView = tempView.findViewById(R.id.item_status)
                val itemRemark: TextView = tempView.findViewById(R.id.item_remark)
                val itemCount: TextView = tempView.findViewById(R.id.item_number_of_item)

                itemDocNo.text = itemArrayList.docNo
                itemStatus.text = itemArrayList.status
                itemRemark.text = itemArrayList.remark
                // The document count gets an " Items" suffix, so "4" shows as "4 Items".
                itemCount.text = itemArrayList.count + " Items"

                // Each card's listener captures its own document, so a tap opens that document
                // even after other rows rebind.
                itemCard.setOnClickListener{
                    if (fragment is FragmentCheckingHistory) {
                        val dataBottomFragment: DialogFragmentDocumentHistory =
                            DialogFragmentDocumentHistory.newInstance(customerName, itemArrayList.id, itemArrayList.docNo,itemArrayList.remark,itemArrayList.status, itemArrayList.deliveryDate)
                        // The dialog is shown in the fragment's child fragment manager under the
                        // DOCUMENT_HISTORY tag.
                        dataBottomFragment.show(fragment.childFragmentManager, "DOCUMENT_HISTORY")
                    }
                }
                holder.itemHolder?.addView(tempView)
            }
        }

        /**
         * The row count is the number of customers in the shared list.
         */
        override fun getItemCount(): Int {
            return dataSet.size
        }
    }
    /**
     * Holds one customer's group: code, name, document count, quantity count and its documents,
     * all as server strings.
     */
    class HeaderArrayList(var customerCode: String, var customerName: String, var docCount: String, var quantityCount: String, var itemArrayList: ArrayList<ItemArrayList>)
    /**
     * Holds one document. Its count comes from doc_item_count and its status from doc_status.
     */
    class ItemArrayList(var id: String, var docNo: String, var remark: String, var deliveryDate: String, var count: String, var status: String)
}
