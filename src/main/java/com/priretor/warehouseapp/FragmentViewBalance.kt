/*
 * Shows stock balances for a chosen warehouse. It reads the logged-in user's id, token and company
 * from the local "user" table and fills a warehouse dropdown from a stored JSON file. When the
 * search button is tapped or a QR scan result arrives, it posts those values with the search text
 * to a stock-balance endpoint. The response is parsed on the IO dispatcher into rows, which
 * replace the list shown by the private adapter on the UI thread, and tapping a row opens a detail
 * dialog for that row. If the response reports the session as not valid, the stored user fields
 * are blanked and the app returns to the splash activity.
 */
package com.priretor.warehouseapp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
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
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.MaterialAutoCompleteTextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment that lists stock rows and also acts as the PResultCallback that the QR scanning dialog
 * reports its scanned text to.
 */
class FragmentViewBalance : Fragment(), PResultCallback {

    //KEY PARAMETERS
    private lateinit var myResultCallback: PResultCallback

    //CONTEXT AND ACTIVITY
    internal lateinit var context: Context
    /**
     * Both are assigned in onCreateView; the IO coroutine in retrieveStockRackingAsync uses
     * activity.runOnUiThread to reach the main thread.
     */
    internal lateinit var activity: Activity

    //CALLABLES
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles

    //OBJECTS
    private lateinit var warehouse: MaterialAutoCompleteTextView
    private lateinit var warehouseAdapter: ArrayAdapter<Globe>
    private val warehouseList = ArrayList<Globe>()
    /**
     * Holds the id of the dropdown item last clicked; while it is still empty, neither the search
     * button nor a scan result starts a search.
     */
    private var selectedWarehouse = ""

    private lateinit var productSearch: EditText
    private lateinit var searchButton: MaterialCardView
    private lateinit var qrCodeButton: MaterialCardView

    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var fragmentFrame: FrameLayout


    //RECYCLERVIEW
    private lateinit var itemRecyclerView: RecyclerView
    private lateinit var itemAdapter: ItemAdapter
    /**
     * This is the same list object the adapter reads, so clearing or adding here changes what the
     * RecyclerView shows once it is notified.
     */
    private var itemArrayList = ArrayList<ItemArrayList>()

    //RETRIEVE USER PROFILE
    private var userId = ""
    /**
     * userId, userSession and companyStr stay empty when no logged-in row is found, and they are
     * then posted as empty strings.
     */
    private var userSession = ""
    private var companyStr = ""

    private var selectedPosition =  RecyclerView.NO_POSITION

    /**
     * Builds the handlers and views, wires the list, search and scan buttons, then loads the
     * profile and the warehouse list before returning the view.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {

        val view =inflater.inflate(R.layout.fragment_view_balance,null)
        myResultCallback = this
        context = requireContext()
        activity = requireActivity()
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerFiles = HandlerFiles(context, activity)

        fragmentFrame = view.findViewById(R.id.fragment_frame)

        progressIndicator = view.findViewById(R.id.progress_indicator)
        warehouse = view.findViewById(R.id.warehouse)
        productSearch = view.findViewById(R.id.product_search)

        itemRecyclerView = view.findViewById(R.id.recycler_view)

        //RECYCLERVIEW
        itemArrayList = ArrayList()
        // The adapter keeps a reference to itemArrayList rather than a copy, so later searches
        // must change this list in place and not reassign the field.
        itemAdapter = ItemAdapter(itemArrayList, context, activity, this)
        val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        itemRecyclerView.layoutManager = verticalLayoutManager
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        itemRecyclerView.adapter = itemAdapter

        qrCodeButton = view.findViewById(R.id.qr_code_button)
        // The flag is raised before the dialog opens, so sendResultValue only acts on results that
        // follow this button press.
        qrCodeButton.setOnClickListener {
            fromQrScan = true
            val dataBottomFragment: DialogQrScanning = DialogQrScanning.newInstance(myResultCallback)
            dataBottomFragment.show(childFragmentManager, "SCANNING")
        }

        searchButton = view.findViewById(R.id.search_button)
        searchButton.setOnClickListener {
            // The search text may be empty and is sent as it stands; only the warehouse choice is
            // required.
            if (selectedWarehouse != "") {
                retrieveStockRackingAsync()
            }
        }

        // The profile is read before any search can run, so the post body has the user id, token
        // and company; retrieveGeneral needs the warehouse view and handlerFiles assigned above.
        retrieveProfile()
        retrieveGeneral()

        return view

    }

    /**
     * Binds each stock row to a card showing code, name, scan code, unit and total quantity; a tap
     * opens the detail dialog for that row.
     */
    private class ItemAdapter(private val list: ArrayList<ItemArrayList>,private val context: Context, private val activity: Activity, private val fragment: Fragment): RecyclerView.Adapter<ItemAdapter.MyViewHolder>(){

        private var dataSet = ArrayList<ItemArrayList>()
        /**
         * dataSet aliases the fragment's list, so the fragment's clear and addAll followed by
         * notifyDataSetChanged are what refresh these rows.
         */
        init { dataSet = list }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)

        }
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            holder.stockCode?.text = dataSet[position].stockCode
            holder.stockName?.text = dataSet[position].stockName
            holder.scanCode?.text = dataSet[position].scanCode
            holder.baseUom?.text = dataSet[position].baseUom
            holder.totalQuantity?.text = dataSet[position].totalQuantity.toString()

            // The tap reads the row at the bound position and passes its warehouseCode and id to
            // DialogFragmentStockBalance, shown on the fragment's child fragment manager.
            holder.itemCard?.setOnClickListener{
                if(fragment is FragmentViewBalance) {
                    val dataBottomFragment: DialogFragmentStockBalance =
                        DialogFragmentStockBalance.newInstance(
                            dataSet[position].warehouseCode,
                            dataSet[position].id
                        )
                    dataBottomFragment.show(fragment.childFragmentManager, "DETAIL")
                }
            }

            // Returning true consumes the long press, so it does not fall through to other
            // handling.
            holder.itemCard?.setOnLongClickListener {
                true
            }

        }
        override fun getItemCount(): Int { return dataSet.size }

        /**
         * Inflates view_stock_balance with attachToRoot false, since the RecyclerView attaches the
         * item view itself.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_stock_balance, parent, false)) {

            var itemCard:MaterialCardView? = null
            var stockCode: TextView? = null
            var stockName: TextView? = null
            var scanCode: TextView? = null
            var totalQuantity: TextView? = null
            var baseUom: TextView? = null

            init {
                itemCard = itemView.findViewById(R.id.item_card)
                stockCode = itemView.findViewById(R.id.item_code)
                stockName = itemView.findViewById(R.id.item_name)
                scanCode = itemView.findViewById(R.id.item_scan_code)
                totalQuantity = itemView.findViewById(R.id.item_total_quantity)
                baseUom = itemView.findViewById(R.id.item_base_uom)
            }
        }
    }

    /**
     * One stock row as returned by the server; totalQuantity is stored as a whole number, for
     * example "12.75" is kept as 12.
     */
    class ItemArrayList(var id:String, var stockCode:String, var stockName:String, var scanCode:String,var baseUom: String, var warehouseCode: String, var totalQuantity:Int)

    //RETRIEVE PROFILE FUNCTION
    private fun retrieveProfile(){

        /**
         * Only the first row of the "user" table is read, and its fields are copied only when
         * IS_LOGIN equals "YES".
         */
        val checkCursor = handlerDatabase.getAllData("user")
        if(checkCursor.count > 0){
            if(checkCursor.moveToFirst()){
                if(checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                    userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                    userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                    companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
                }
            }
        }
        /**
         * The cursor is closed whether or not a logged-in row was found.
         */
        checkCursor.close()
    }

    //RETRIEVE WAREHOUSE LIST FUNCTION
    private fun retrieveGeneral(){

        // Clearing first means a repeated call does not add the warehouses twice.
        warehouseList.clear()
        val warehouseString = handlerFiles.readFile("GENERAL","warehouses.json")

        //WAREHOUSE LIST
        var warehouseArray = JSONArray(warehouseString)
        for( i in 0 until warehouseArray.length()){
            val warehouseObject = warehouseArray.getJSONObject(i)
            warehouseList.add(Globe(warehouseObject.getString("code"), warehouseObject.getString("name")))
        }
        warehouseAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, warehouseList)
        warehouse.setAdapter(warehouseAdapter)
        // Only picking an item from the dropdown sets selectedWarehouse; typed text alone leaves
        // it unchanged.
        warehouse.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, i, _ ->
                selectedWarehouse = warehouseAdapter.getItem(i)!!.id
            }

    }

    @SuppressLint("NotifyDataSetChanged")
    private fun retrieveStockRackingAsync() {

        // The old rows are cleared at once, so results from the previous search are not shown
        // while this request is running.
        progressIndicator.visibility = View.VISIBLE
        itemArrayList.clear()
        itemAdapter.notifyDataSetChanged()

        // The endpoint address is built from three string resources followed by the script name.
        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + resources.getString(R.string.api_url_warehouse) +
                "list_stock_balance.php"

        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token",userSession)
        postData.put("session_token",userSession)
        // The warehouse id comes from the dropdown selection, and "args" carries the raw search
        // text.
        postData.put("warehouse_code",selectedWarehouse)
        postData.put("args",productSearch.text.toString())

        lifecycleScope.launch(Dispatchers.IO) {

            // The rows are parsed into this search's own list; itemArrayList is only changed on
            // the UI thread below.
            val loaded = ArrayList<ItemArrayList>()
            // The HTTP call runs on the IO dispatcher; the second element of the returned result
            // is parsed as the JSON response body.
            val result = handlerApi.httpPostJson(urlStr, postData)
            val contentStr = result[1]

            try {

                val contentObject = JSONObject(contentStr)
                val sessionJson = contentObject.getJSONObject("session")
                val sessionStatus = sessionJson.getString("status")
                // Any status other than "YES" is handled as an invalid session.
                if (sessionStatus == "YES") {

                    val stockArray = contentObject.getJSONArray("stock_list")
                    for (i in 0 until stockArray.length()) {

                        val stockObject = stockArray.getJSONObject(i)
                        // Quantity is read as a string, converted to Double and then truncated to
                        // Int, so "7.9" becomes 7 and "3.0" becomes 3.
                        loaded.add(
                            ItemArrayList(
                                id = stockObject.getString("id"),
                                stockCode = stockObject.getString("stock_code"),
                                stockName = stockObject.getString("stock_name"),
                                scanCode = stockObject.getString("scan_code"),
                                baseUom = stockObject.getString("base_uom"),
                                warehouseCode = stockObject.getString("warehouse_code"),
                                totalQuantity = stockObject.getString("total_quantity").toDouble().toInt()
                            )
                        )
                    }

                    // The coroutine runs on the IO dispatcher, so the rows are replaced and the
                    // adapter notified on the UI thread; two overlapping searches do not add up.
                    activity.runOnUiThread {
                        itemArrayList.clear()
                        itemArrayList.addAll(loaded)
                        itemAdapter.notifyDataSetChanged()
                    }

                } else {

                    //SESSION INVALID: CLEAR STORED USER AND RETURN TO SPLASH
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
                    // IS_LOGIN is set to "NO", the value that retrieveProfile compares with "YES"
                    // before it reads any user fields.
                    handlerDatabase.updateData(contentValues, "user")

                    activity.runOnUiThread {
                        Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                        // The 1000 ms delay lets the session message appear before the splash
                        // activity starts and the current activity finishes.
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }

                }
            } catch (e: JSONException) { e.printStackTrace() }

            // Because this runs after the try block, the progress bar is hidden after success,
            // after an invalid session and after a JSONException.
            activity.runOnUiThread {
                progressIndicator.visibility = View.GONE
            }

        }

    }

    /**
     * Puts the given code into the search field without starting a search.
     */
    fun qrCodeTrigger(qrcode:String){
        productSearch.setText(qrcode)
    }

    //GET TEXT FROM QR SCANNING
    private var fromQrScan = false
    /**
     * Acts only when the scan button set fromQrScan: it fills the search field and searches if a
     * warehouse is chosen. The flag is cleared on every call, so later results are ignored until
     * the button is pressed again.
     */
    override fun sendResultValue(value: String) {
        if(fromQrScan){
            productSearch.setText(value)
            if (selectedWarehouse != "") {
                retrieveStockRackingAsync()
            }
        }
        fromQrScan = false
    }

    override fun sendResultValue(value: ArrayList<String>) { TODO("Not yet implemented") }

    override fun sendResultValue(value: HashMap<String, String>) { TODO("Not yet implemented") }

}
