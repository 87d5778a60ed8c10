/*
 * Shows a picking-history list of documents grouped by customer, which the user narrows with a
 * filter dialog and loads from the server. On creation the fragment reads the logged-in profile
 * from the local database, then fills the bay dropdown list from the server and the warehouse and
 * customer lists from local JSON files. The filter dialog keeps its picks in local variables until
 * Add copies them into the filter fields. The search button posts those fields and swaps the
 * parsed rows into the list that the adapter shares. If the server reports the session as invalid,
 * either request clears the stored profile and returns to the splash screen.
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
import android.widget.AdapterView.OnItemClickListener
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

/**
 * A fragment that holds the current filter values and the one list of customer rows that is shared
 * with its RecyclerView adapter.
 */
class FragmentPickingHistory : Fragment() {

    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles
    /**
     * Set in onCreateView from requireContext(). Reading it before then throws
     * UninitializedPropertyAccessException, so every method that uses it must run after the view
     * is created.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var fragmentFrame: FrameLayout
    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var headerRecyclerView: RecyclerView
    /**
     * The adapter keeps this same list object. Any refresh must change the list in place rather
     * than assign a new one, or the adapter would keep showing the old rows.
     */
    private var headerArrayList: ArrayList<HeaderArrayList> = arrayListOf()
    private lateinit var headerAdapter: HeaderAdapter

    private lateinit var filter : EditText
    private lateinit var searchButton : MaterialCardView

    /**
     * These stay as empty strings unless retrieveProfile finds a user row marked as logged in.
     * They are sent with every request as the company, user and session token.
     */
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""

    /**
     * Holds a delivery date as yyyy-MM-dd. The dialog shows it, and it is posted as delivery_date.
     */
    private var filterDate = ""

    /**
     * Each filter has three parts: the list of id and name pairs, the name shown in the filter
     * text, and the id that is posted to the server.
     */
    private var warehouseList : ArrayList<Globe> = arrayListOf()
    private var filterWarehouseName = ""
    private var filterWarehouse = ""

    private var bayList : ArrayList<Globe> = arrayListOf()
    private var filterBayName = ""
    private var filterBay = ""

    private var customerList : ArrayList<Globe> = arrayListOf()
    private var filterCustomerName = ""
    private var filterCustomer = ""

    private var filterBoxCode = ""
    private var filterDocumentNo = ""

    /**
     * Builds the view, wires the list and buttons, sets the default date, and starts loading the
     * data the filter dialog needs.
     */
    @SuppressLint("NotifyDataSetChanged", "InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        //set layout
        val view = inflater.inflate(R.layout.fragment_picking_history, null)

        //set context and activity
        context = requireContext()
        // Kept in a field because the background callbacks below use it to reach the UI thread and
        // to finish the screen.
        activity = requireActivity()

        //set class
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerFiles = HandlerFiles(context, activity)

        //set layout components
        fragmentFrame = view.findViewById(R.id.fragment_frame)
        progressIndicator = view.findViewById(R.id.progress_indicator)

        //set adapter
        headerRecyclerView = view.findViewById(R.id.recycle_view)
        headerArrayList = arrayListOf()
        // The adapter gets this fragment so it can inflate child views and open the document
        // dialog on the child fragment manager.
        headerAdapter = HeaderAdapter(headerArrayList, context, this)
        val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        headerRecyclerView.layoutManager = verticalLayoutManager
        headerRecyclerView.itemAnimator = DefaultItemAnimator()
        headerRecyclerView.adapter = headerAdapter

        //button and filters
        filter = view.findViewById(R.id.filter)
        // Tapping the filter field opens the dialog rather than letting the user type into it. The
        // text it shows is only a summary.
        filter.setOnClickListener {
            filterDialog()
        }

        searchButton = view.findViewById(R.id.search_button)
        searchButton.setOnClickListener {
            // A search only runs when this button is tapped. Saving the dialog does not reload the
            // list.
            retrievePickingAsync()
        }

        //default delivery date to tomorrow if none set
        if(filterDate == ""){
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val c = Calendar.getInstance()
            // Formatting and then parsing today's date drops the time of day, so the calendar
            // starts at midnight before one day is added. Calendar.add rolls past a month or year
            // end, so the last day of a month moves to the first of the next.
            c.time = sdf.parse(sdf.format(Date()))!!
            c.add(Calendar.DATE, 1)
            filterDate = sdf.format(c.time)
        }

        // get user profile and general data
        retrieveProfile()
        retrieveAllGeneralAsync()

        //return view
        return view
    }

    /**
     * Reads only the first row of the user table. The three fields are copied only when IS_LOGIN
     * is YES, and an empty table leaves them untouched. The cursor is closed on every path through
     * the method.
     */
    private fun retrieveProfile(){
        val checkCursor: Cursor = handlerDatabase.getAllData("user")
        if(checkCursor.count > 0){
            if(checkCursor.moveToFirst()){
                if(checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES"){
                    userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                    userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                    companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
                }
            }
        }
        checkCursor.close()
    }

    /**
     * The lists are cleared before any reload so that repeated calls do not add duplicates. The
     * bay list is filled on the IO thread from the server reply, while warehouses and customers
     * are filled afterwards on the UI thread from the GENERAL files.
     */
    private fun retrieveAllGeneralAsync(){
        progressIndicator.visibility = View.VISIBLE
        warehouseList.clear()
        bayList.clear()
        customerList.clear()
        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) +
                resources.getString(R.string.api_url_warehouse) + "list_picking_bay.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        lifecycleScope.launch(Dispatchers.IO) {
            val result: Array<String> = handlerApi.httpPostJson(urlStr, postData)
            // Only the body at index 1 of the returned array is used here.
            val contentStr: String = result[1]
            try {
                //convert json string to json object
                val contentObject = JSONObject(contentStr)
                val sessionJson: JSONObject = contentObject.getJSONObject("session")
                // A status of YES means the session is still valid. Any other value is treated as
                // logged out.
                if(sessionJson.getString("status") == "YES"){
                    //get data from json object
                    val bayArray: JSONArray = contentObject.getJSONArray("bay_list")
                    for (i in 0 until bayArray.length()) {
                        val bayObject = bayArray.getJSONObject(i)
                        //get bay code and name
                        val code = bayObject.getString("code")
                        val name = bayObject.getString("name")
                        //add to bay list
                        bayList.add(
                            Globe(code, name)
                        )
                    }
                }else{
                    //default data cursor
                    val contentValues = ContentValues()
                    // Every profile column is blanked and IS_LOGIN is set to NO. The next
                    // retrieveProfile call then finds no logged-in user and leaves the user fields
                    // empty.
                    contentValues.put("USERID", "")
                    contentValues.put("USERNAME", "")
                    contentValues.put("FULLNAME", "")
                    contentValues.put("EMAIL", "")
                    contentValues.put("CONTACT", "")
                    contentValues.put("COMPANY", "")
                    contentValues.put("BRANCH", "")
                    contentValues.put("WAREHOUSE", "")
                    contentValues.put("ZONE", "")
                    contentValues.put("IMAGE", "")
                    contentValues.put("TOKEN", "")
                    contentValues.put("FIREBASE", "")
                    contentValues.put("IS_LOGIN", "NO")
                    //update data into database
                    handlerDatabase.updateData(contentValues, "user")
                    //show error and exit activity
                    activity.runOnUiThread {
                        //show error message
                        Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                        // The one-second delay gives the toast time to appear before the splash
                        // screen replaces this activity.
                        Handler(Looper.getMainLooper()).postDelayed({
                            //go back to splash screen
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            } catch (e: JSONException) {
                // A reply that cannot be parsed or lacks a key stops the parsing where it failed.
                // Bays added before that point stay in the list.
                e.printStackTrace()
            }
            // This block sits outside the try, so the local files are read and the indicator is
            // hidden whatever the server returned.
            activity.runOnUiThread {
                //convert json string to json array
                val warehouseString = handlerFiles.readFile("GENERAL", "warehouses.json")
                val warehouseArray = JSONArray(warehouseString)
                for (i in 0 until warehouseArray.length()) {
                    val warehouseObject = warehouseArray.getJSONObject(i)
                    //get warehouse id and name
                    val code = warehouseObject.getString("code")
                    val name = warehouseObject.getString("name")
                    //add to warehouse list
                    warehouseList.add(
                        Globe(code, name)
                    )
                }
                //convert json string to json array
                val customerString = handlerFiles.readFile("GENERAL", "customers.json")
                val customerArray = JSONArray(customerString)
                for (i in 0 until customerArray.length()) {
                    val customerObject = customerArray.getJSONObject(i)
                    //get customer id and name
                    val id = customerObject.getString("id")
                    val name = customerObject.getString("name")
                    //add to customer list
                    customerList.add(
                        Globe(id, name)
                    )
                }
                // The progress indicator is hidden only here, after all three lists have been
                // filled.
                progressIndicator.visibility = View.GONE
            }

        }
    }

    /**
     * Builds a new dialog on each call, filled with the current filter values. The picked ids stay
     * in local variables until Add copies them into the fields. Cancel leaves every filter as it
     * was.
     */
    private fun filterDialog() {

        //set dialog modal
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater: LayoutInflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_history_filter, null)
        dialogBuilder.setView(dialogView)

        //get delivery date
        val deliveryDate = dialogView.findViewById<EditText>(R.id.delivery_date)
        deliveryDate.setOnClickListener {
            //set date picker
            val builder = MaterialDatePicker.Builder.datePicker()
            val picker = builder.build()
            picker.show(childFragmentManager, picker.toString())
            // The listener receives the picked day as epoch milliseconds.
            picker.addOnPositiveButtonClickListener {
                //set format
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                // The picker gives midnight UTC of the picked day.
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val dateInMillis = it
                //get from long milliseconds
                val date = Date(dateInMillis)
                // Formatting in UTC keeps the picked day. In a zone at UTC-5, for example, UTC
                // midnight is 19:00 on the day before, so a formatter in local time would show the
                // date one day early.
                deliveryDate.setText(sdf.format(date))
            }
        }
        // Only the text field gets the current filter date. The picker itself opens with no day
        // preselected.
        deliveryDate.setText(filterDate)

        //get warehouse
        var selectedWarehouse = filterWarehouse
        val warehouse = dialogView.findViewById<MaterialAutoCompleteTextView>(R.id.warehouse)
        val warehouseAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, warehouseList)
        warehouse.setAdapter(warehouseAdapter)
        warehouse.onItemClickListener =
            OnItemClickListener { _, _, i, _ ->
                selectedWarehouse = warehouseAdapter.getItem(i)!!.id
            }
        // Finds the saved id in the list and shows the adapter's text for that entry. The adapter
        // was built over this same list and has not been filtered yet, so the indexes match.
        // Passing false to setText shows the text without filtering the dropdown.
        if(filterWarehouse != ""){
            for (i in 0 until warehouseList.size){
                if(warehouseList[i].id == filterWarehouse ){
                    warehouse.setText(warehouse.adapter.getItem(i).toString(), false)
                    break
                }
            }
        }

        //get bay
        var selectedBay = filterBay
        val bay = dialogView.findViewById<MaterialAutoCompleteTextView>(R.id.bay)
        val bayAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, bayList)
        bay.setAdapter(bayAdapter)
        bay.onItemClickListener =
            OnItemClickListener { _, _, i, _ ->
                selectedBay = bayAdapter.getItem(i)!!.id
            }
        if(filterBay != ""){
            for (i in 0 until bayList.size){
                if(bayList[i].id == filterBay ){
                    bay.setText(bay.adapter.getItem(i).toString(), false)
                    break
                }
            }
        }

        //get customer name
        var selectedCustomer = filterCustomer
        val customer = dialogView.findViewById<MaterialAutoCompleteTextView>(R.id.customer)
        val customerAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, customerList)
        customer.setAdapter(customerAdapter)
        customer.onItemClickListener =
            OnItemClickListener { _, _, i, _ ->
                selectedCustomer = customerAdapter.getItem(i)!!.id
            }
        if(filterCustomer != ""){
            for (i in 0 until customerList.size){
                if(customerList[i].id == filterCustomer){
                    customer.setText(customer.adapter.getItem(i).toString(), false)
                    break
                }
            }
        }

        val boxCode = dialogView.findViewById<EditText>(R.id.box_code)
        boxCode.setText(filterBoxCode)
        val docNo = dialogView.findViewById<EditText>(R.id.doc_no)
        docNo.setText(filterDocumentNo)

        //get button elements
        val addBtn = dialogView.findViewById<Button>(R.id.button_add)
        val cancelBtn = dialogView.findViewById<Button>(R.id.button_cancel)

        //create dialog
        val dialog = dialogBuilder.create()
        dialog.show()

        // Add commits every field at once, storing the ids for the request and the shown text for
        // the summary.
        addBtn.setOnClickListener {

            //assign to global variable
            filterDate = deliveryDate.text.toString()
            filterWarehouse = selectedWarehouse
            filterWarehouseName = warehouse.text.toString()
            filterBay = selectedBay
            filterBayName = bay.text.toString()
            filterCustomer = selectedCustomer
            filterCustomerName = customer.text.toString()
            filterBoxCode = boxCode.text.toString()
            filterDocumentNo = docNo.text.toString()

            //update the filter text
            filter.setText(filterDate + "|" + filterWarehouseName + "|" + filterBayName + "|" + filterCustomerName
                    + "|" + filterBoxCode + "|" + filterDocumentNo
            )

            //close dialog
            dialog.dismiss()

        }

        cancelBtn.setOnClickListener{
            //close dialog
            dialog.dismiss()
        }

    }

    /**
     * Posts the session fields together with all six filters, with empty strings for unset
     * filters. Each entry in picking_list becomes one customer row that carries its own documents.
     */
    private fun retrievePickingAsync(){
        progressIndicator.visibility = View.VISIBLE
        // The results are parsed into a list of this request's own, which replaces the old rows in
        // the final block below, on the UI thread, right before the adapter is told.
        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) +
                resources.getString(R.string.api_url_warehouse) + "list_picking_history.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("delivery_date", filterDate)
        postData.put("warehouse_code", filterWarehouse)
        postData.put("bay_code", filterBay)
        postData.put("customer_id", filterCustomer)
        postData.put("box_code", filterBoxCode)
        postData.put("document_no", filterDocumentNo)
        //log request without the session token
        Log.w("JSON", JSONObject(postData.toString()).apply { remove("session_token") }.toString())
        lifecycleScope.launch(Dispatchers.IO) {
            val result: Array<String> = handlerApi.httpPostJson(urlStr, postData)
            val contentStr: String = result[1]
            val loaded = arrayListOf<HeaderArrayList>()
            try {
                //convert json string to json object
                val contentObject = JSONObject(contentStr)
                val sessionJson: JSONObject = contentObject.getJSONObject("session")
                if(sessionJson.getString("status") == "YES"){
                    //get data from json object
                    val pickingArray: JSONArray = contentObject.getJSONArray("picking_list")
                    // The documents of each customer are parsed before the customer's own fields,
                    // and each customer gets its own new item list.
                    for (i in 0 until pickingArray.length()) {
                        val pickingObject = pickingArray.getJSONObject(i)
                        //get item array
                        val itemArrayList = arrayListOf<ItemArrayList>()
                        val itemArray = pickingObject.getJSONArray("items")
                        for (k in 0 until itemArray.length()) {
                            //get picking data
                            val itemObject = itemArray.getJSONObject(k)
                            //get picking data
                            val docId = itemObject.getString("doc_id")
                            val docNo = itemObject.getString("doc_no")
                            val docRemark = itemObject.getString("doc_remark")
                            val docDeliveryDate = itemObject.getString("doc_delivery_date")
                            val docItemCount = itemObject.getString("doc_item_count")
                            val docStatus = itemObject.getString("doc_status")
                            //add to item list
                            itemArrayList.add(
                                ItemArrayList(docId, docNo, docRemark, docDeliveryDate, docItemCount, docStatus)
                            )
                        }
                        //get header data
                        val customerCode = pickingObject.getString("customer_code")
                        val customerName = pickingObject.getString("customer_name")
                        val docCount = pickingObject.getString("doc_count")
                        val quantityCount = pickingObject.getString("quantity_count")
                        //add to header list
                        loaded.add(
                            HeaderArrayList(customerCode, customerName, docCount, quantityCount, itemArrayList)
                        )
                    }
                }else{
                    //default data cursor
                    val contentValues = ContentValues()
                    contentValues.put("USERID", "")
                    contentValues.put("USERNAME", "")
                    contentValues.put("FULLNAME", "")
                    contentValues.put("EMAIL", "")
                    contentValues.put("CONTACT", "")
                    contentValues.put("COMPANY", "")
                    contentValues.put("BRANCH", "")
                    contentValues.put("WAREHOUSE", "")
                    contentValues.put("ZONE", "")
                    contentValues.put("IMAGE", "")
                    contentValues.put("TOKEN", "")
                    contentValues.put("FIREBASE", "")
                    contentValues.put("IS_LOGIN", "NO")
                    //update data into database
                    handlerDatabase.updateData(contentValues, "user")
                    //show error and exit activity
                    activity.runOnUiThread {
                        //show error message
                        Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                        Handler(Looper.getMainLooper()).postDelayed({
                            //go back to splash screen
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // This runs after both success and failure, so the list always shows the newly loaded
            // data (none after a failure) and the indicator is hidden.
            activity.runOnUiThread {
                // The shared list is cleared and refilled in place on the UI thread, and then
                // notifyDataSetChanged redraws it. Changing it from the IO thread could clash with
                // the RecyclerView reading it during layout.
                headerArrayList.clear()
                headerArrayList.addAll(loaded)
                headerAdapter.notifyDataSetChanged()
                progressIndicator.visibility = View.GONE
            }
        }
    }

    /**
     * One row per customer, holding the values exactly as the server sent them as strings, along
     * with that customer's documents.
     */
    class HeaderArrayList(
        var customerCode : String,
        var customerName : String,
        var docCount : String,
        var quantityCount : String,
        var itemArrayList : ArrayList<ItemArrayList>
    )

    /**
     * One picking document. The id is passed to the document dialog, while the number, status,
     * remark and count are shown on the card.
     */
    class ItemArrayList(
        var id : String,
        var docNo : String,
        var remark : String,
        var deliveryDate : String,
        var count : String,
        var status : String
    )

    /**
     * Shows one card per customer. It builds a child card for each document inside that card and
     * opens the document history dialog when a child card is tapped.
     */
    private class HeaderAdapter(
        private val list: ArrayList<HeaderArrayList>,
        private val context: Context,
        private val fragment: Fragment
    ) :
        RecyclerView.Adapter<HeaderAdapter.MyViewHolder>() {

        /**
         * Replaced in init by the list passed to the constructor, so the adapter reads the
         * fragment's own list object.
         */
        private var dataSet: ArrayList<HeaderArrayList> = ArrayList()

        /**
         * Inflated with attachToRoot set to false, because the RecyclerView adds the item view
         * itself.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(
                inflater.inflate(
                    R.layout.view_delivery_picking,
                    parent, false
                )
            ) {
            var customerName: TextView? = null
            var totalDocument: TextView? = null
            var totalQuantity: TextView? = null
            var itemHolder: LinearLayout? = null

            init {
                // get element from layout
                customerName = itemView.findViewById(R.id.customer_name)
                totalDocument = itemView.findViewById(R.id.total_document)
                totalQuantity = itemView.findViewById(R.id.total_quantity)
                itemHolder = itemView.findViewById(R.id.item_holder)
            }
        }

        /**
         * Each call creates a new customer card. Its document children are added later in
         * onBindViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            //inflate the layout
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, @SuppressLint("RecyclerView") position: Int) {
            holder.customerName?.text = dataSet[position].customerName
            holder.totalDocument?.text = dataSet[position].docCount
            holder.totalQuantity?.text = dataSet[position].quantityCount
            // Holders are recycled, so a reused card would otherwise keep the previous customer's
            // documents and add the new ones below them.
            holder.itemHolder?.removeAllViews()
            // A tap takes the customer bound here, not the list's row at this position, which a
            // later search may have changed by then.
            val customerName = dataSet[position].customerName
            val itemArrayList = dataSet[position].itemArrayList
            //add item list to cardview
            for(itemList in itemArrayList){
                //inflate child layout
                val inflater: LayoutInflater = fragment.layoutInflater
                // Each document gets a newly inflated child view on every bind, which is then
                // added to the customer card.
                val view = inflater.inflate(R.layout.view_child_delivery_picking, null)
                //get child element
                val itemCard : MaterialCardView = view.findViewById(R.id.item_card)
                val itemDocNo : TextView = view.findViewById(R.id.item_doc_no)
                val itemStatus : TextView = view.findViewById(R.id.item_status)
                val itemRemark : TextView = view.findViewById(R.id.item_remark)
                val itemCount : TextView = view.findViewById(R.id.item_number_of_item)
                //assign value to child element
                itemDocNo.text = itemList.docNo
                itemStatus.text = itemList.status
                itemRemark.text = itemList.remark
                // The count string from the server is shown with the word Items after it, for
                // example 3 Items.
                itemCount.text = itemList.count + " Items"
                //on click item
                itemCard.setOnClickListener {
                    if (fragment is FragmentPickingHistory) {
                        val dataBottomFragment: DialogFragmentDocumentHistory =
                            DialogFragmentDocumentHistory.newInstance(
                                customerName,
                                itemList.id,
                                itemList.docNo,
                                itemList.remark,
                                itemList.status,
                                itemList.deliveryDate
                            )
                        // Shown on this fragment's child fragment manager under the tag
                        // DOCUMENT_HISTORY.
                        dataBottomFragment.show(
                            fragment.childFragmentManager,
                            "DOCUMENT_HISTORY"
                        )
                    }
                }
                holder.itemHolder?.addView(view)
            }
        }

        /**
         * The count is read from the shared list, so it matches what the latest
         * notifyDataSetChanged reported.
         */
        override fun getItemCount(): Int {
            return dataSet.size
        }

        init {
            // Keeps the same list object rather than a copy. The clear and addAll in
            // retrievePickingAsync reach the adapter through this reference.
            dataSet = list
        }
    }
}
