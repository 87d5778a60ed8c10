/*
 * Lets the user pick a warehouse, search its stock by typed or QR-scanned text, list each stock
 * item with its rack, and move an item to another rack by scanning a rack QR code. onCreateView
 * wires the views and loads the login data from the local database and the warehouse list from a
 * local file. Searches and rack updates are JSON POSTs run on the IO dispatcher, and their results
 * are applied on the UI thread. Two fields, fromQrScan and selectedPosition, decide how a scan
 * result arriving through sendResultValue is used. A rejected session wipes the stored user and
 * sends the app back to the splash screen.
 */
package com.priretor.warehouseapp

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
 * The fragment is its own PResultCallback, so both scan dialogs it opens report back through its
 * sendResultValue methods.
 */
class FragmentLocationUpdate : Fragment(), PResultCallback {
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    private lateinit var fragmentFrame: FrameLayout
    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var warehouse: MaterialAutoCompleteTextView
    private lateinit var productSearch: EditText
    private lateinit var qrCodeButton: MaterialCardView
    private lateinit var searchButton: MaterialCardView
    /**
     * True only from a search-button scan until the next string result. sendResultValue resets it
     * to false after every string result, and a row click also sets it to false.
     */
    private var fromQrScan = false
    /**
     * Holds the code of the warehouse picked from the dropdown. It stays empty until an item is
     * clicked, and both search paths do nothing while it is empty.
     */
    private var selectedWarehouse = ""
    private lateinit var warehouseAdapter: ArrayAdapter<Globe>
    private lateinit var itemRecyclerView: RecyclerView;
    /**
     * Set to this in onCreateView and handed to each scan dialog. The adapter reads it from here
     * when a row is clicked.
     */
    private lateinit var myResultCallback: PResultCallback

    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles

    /**
     * These three are filled only when the stored user row has IS_LOGIN set to YES. Otherwise they
     * stay empty and are sent to the server as empty strings.
     */
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""
    private lateinit var itemAdapter: ItemAdapter

    private var warehouseList = ArrayList<Globe>()
    private var itemArrayList = ArrayList<ItemArrayList>()

    /**
     * A value of -1 means no row is waiting for a rack scan. A row click sets it, and Proceed in
     * the confirm dialog resets it.
     */
    private var selectedPosition = -1
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val warehouseView: View =
            inflater.inflate(R.layout.fragment_location_update, null)
        myResultCallback = this
        context = requireContext()
        activity = requireActivity()

        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerFiles = HandlerFiles(context, activity)

        fragmentFrame = warehouseView.findViewById(R.id.fragment_frame)
        progressIndicator = warehouseView.findViewById(R.id.progress_indicator)
        warehouse = warehouseView.findViewById(R.id.warehouse)
        productSearch = warehouseView.findViewById(R.id.product_search)
        itemRecyclerView = warehouseView.findViewById(R.id.recycler_view)
        // The list is replaced here before the adapter takes it, so the adapter and the fragment
        // hold the same object. Later code only clears and fills this list and never reassigns it,
        // which keeps the adapter in step.
        itemArrayList = java.util.ArrayList<ItemArrayList>()
        itemAdapter =
            ItemAdapter(itemArrayList, context, activity, this@FragmentLocationUpdate)
        val verticalLayoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        itemRecyclerView.setLayoutManager(verticalLayoutManager)
        itemRecyclerView.setItemAnimator(DefaultItemAnimator())

        itemRecyclerView.setAdapter(itemAdapter)

        qrCodeButton = warehouseView.findViewById(R.id.qr_code_button)
        // Opens the scanner for the product search. fromQrScan is set first, so the result is
        // written into the search field instead of being taken as a rack.
        qrCodeButton.setOnClickListener { v ->
            fromQrScan = true
            val qrDialogFragment: DialogQrScanning = DialogQrScanning.newInstance(myResultCallback)
            qrDialogFragment.show(childFragmentManager, "SCANNING")
        }

        searchButton = warehouseView.findViewById(R.id.search_button)
        // Tapping search before a warehouse is picked does nothing, with no message shown.
        searchButton.setOnClickListener { v ->
            if(selectedWarehouse != ""){
                retrieveStockRackingAsync()
            }
        }
        // Both loads run on the main thread each time the view is created. The profile must be
        // read before any request, because every request sends userId, userSession and companyStr.
        retrieveProfile()
        retrieveGeneral()

        return warehouseView
    }

    /**
     * Reads only the first row of the "user" table. The cursor is closed whether or not a row was
     * found.
     */
    private fun retrieveProfile() {

        val checkCursor: Cursor = handlerDatabase.getAllData("user")
        if (checkCursor.getCount() > 0) {
            if (checkCursor.moveToFirst()) {
                if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                    userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                    userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                    companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
                }
            }
        }
        checkCursor.close()
    }

    /**
     * Expects warehouses.json to be a JSON array of objects with "code" and "name" keys. Each
     * object becomes one Globe(code, name) in the dropdown. The list is cleared first so that
     * recreating the view does not add the entries twice.
     */
    private fun retrieveGeneral() {
        warehouseList.clear()
        var warehouseString = handlerFiles.readFile("GENERAL", "warehouses.json")
        val warehouseArray = JSONArray(warehouseString)

        val ma_len = warehouseArray.length()
        for (i in 0 until ma_len) {
            val map = warehouseArray.getJSONObject(i)
            warehouseList.add(Globe(map.getString("code"), map.getString("name")))
        }
        warehouseAdapter = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_dropdown_item,
            warehouseList
        )
        warehouse.setAdapter(warehouseAdapter)
        // Only clicking a dropdown item changes selectedWarehouse. Typing a name without picking
        // an item leaves the previous value in place.
        warehouse.setOnItemClickListener { parent, view, pos, id ->
            val cpy = warehouseAdapter.getItem(pos) as Globe
            selectedWarehouse = cpy.id
        }
    }

    /**
     * Clears the shown rows, then posts the login fields, the warehouse code and the search text.
     * On a YES session it replaces the rows with the returned stock_list. The progress bar is
     * shown here and hidden at the end of the coroutine.
     */
    private fun retrieveStockRackingAsync() {
        progressIndicator.visibility = View.VISIBLE
        // The list is cleared before the request, and the adapter told so, so the old rows vanish
        // even when the request fails.
        itemArrayList.clear()
        itemAdapter.notifyDataSetChanged()
        // The URL is the three string resources joined with no separator, plus the endpoint name.
        // For example, resources "A", "B" and "C" give "ABClist_stock_racking.php".
        val urlStr: String = resources.getString(R.string.api_url_main) + resources
            .getString(R.string.api_url_version) + resources
            .getString(R.string.api_url_warehouse) + "list_stock_racking.php"

        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("session_token", userSession)
        postData.put("warehouse_code", selectedWarehouse)
        // The raw search-field text is sent as "args", and it is sent even when empty.
        postData.put("args", productSearch.text.toString())

        // Log the request without the session token
        val logData = JSONObject(postData.toString())
        logData.remove("session_token")
        Log.d("TEST", logData.toString())

        lifecycleScope.launch(Dispatchers.IO) {
            // The rows are parsed into this search's own list; itemArrayList is only changed on
            // the UI thread.
            val loaded = ArrayList<ItemArrayList>()
            // The request blocks, so it runs inside the IO coroutine rather than on the main
            // thread.
            var result = handlerApi.httpPostJson(urlStr, postData)
            // Element 1 of the result is taken as the response body.
            val contentStr: String = result[1]
            try {
                // The expected response is a "session" object with "status" and, on "YES", a
                // "stock_list" array. A missing key throws JSONException, which ends parsing, and
                // the list stays empty.
                val contentObject: JSONObject = JSONObject(contentStr)
                val sessionJson: JSONObject = contentObject.getJSONObject("session")
                if (sessionJson.getString("status") == "YES") {
                    val stockArray: JSONArray = contentObject.getJSONArray("stock_list")

                    val ma_len = stockArray.length()
                    for (i in 0 until ma_len) {
                        val map = stockArray.getJSONObject(i)
                        // Each row's rack code is logged as it is parsed.
                        Log.w("RACK", map.getString("rack_code"))

                        loaded.add(
                            ItemArrayList(
                                map.getString("id"),
                                map.getString("stock_code"),
                                map.getString("stock_name"),
                                map.getString("scan_code"),
                                map.getString("warehouse_code"),
                                map.getString("rack_code")
                            )
                        )
                    }
                    // This search's rows replace the shown ones, so two overlapping searches do
                    // not add up.
                    activity.runOnUiThread {
                        itemArrayList.clear()
                        itemArrayList.addAll(loaded)
                        itemAdapter.notifyDataSetChanged()
                    }
                } else {
                    // Session rejected: clear the stored user and return to the splash screen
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
                    // After this update, the next retrieveProfile finds IS_LOGIN set to NO and
                    // leaves the login fields empty.
                    handlerDatabase.updateData(contentValues, "user")
                    activity.runOnUiThread {
                        Toast.makeText(
                            context, sessionJson.getString("message"),
                            Toast.LENGTH_SHORT
                        ).show()
                        // The 1000 ms delay lets the toast appear before the splash screen starts.
                        // Finishing the activity removes this screen from the back stack.
                        Handler(Looper.getMainLooper()).postDelayed({
                            val i = Intent(context, ActivitySplash::class.java)
                            startActivity(i)
                            activity.finish()
                        }, 1000)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // This step is reached after success, a rejected session or a parse error, so the
            // progress bar is hidden in each of those cases.
            activity.runOnUiThread {
                progressIndicator.visibility = View.GONE
            }
        }
    }

    /**
     * Posts a new rack code for the row at pos. The row's fields are read on the calling UI thread
     * before the coroutine starts, so they reflect the list at confirm time.
     */
    private fun uploadRackAsync(pos: Int, scanRackStr: String) {
        progressIndicator.visibility = View.VISIBLE
        val urlStr: String = resources.getString(R.string.api_url_main) + resources
            .getString(R.string.api_url_version) + resources
            .getString(R.string.api_url_warehouse) + "update_stock_racking.php"

        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)

        // For example, pos 2 sends the id, stock code, stock name and warehouse code of the third
        // shown row, together with the scanned rack.
        postData.put("stock_rack_id", itemArrayList[pos].id)
        postData.put("stock_code", itemArrayList[pos].stockCode)
        postData.put("stock_name", itemArrayList[pos].stockName)
        postData.put("warehouse_code", itemArrayList[pos].warehouseCode)
        postData.put("rack_code", scanRackStr)

        // Log the request without the session token
        val logData = JSONObject(postData.toString())
        logData.remove("session_token")
        Log.w("JSON", logData.toString())
        lifecycleScope.launch(Dispatchers.IO) {
            var result = handlerApi.httpPostJson(urlStr, postData)
            val contentStr: String = result[1]
            try {
                val contentObject: JSONObject = JSONObject(contentStr)
                val sessionJson: JSONObject = contentObject.getJSONObject("session")
                // Success needs two checks: the session status must be YES, and then the status
                // inside "data_response" must also be YES.
                if (sessionJson.getString("status") == "YES") {
                    val responseJson: JSONObject = contentObject.getJSONObject("data_response")
                    if (responseJson.getString("status") == "YES") {
                        activity.runOnUiThread {
                            Toast.makeText(
                                context, "Rack updated",
                                Toast.LENGTH_SHORT
                            ).show()
                            // The list is reloaded so the new rack appears. That reload shows the
                            // progress bar again and hides it when done, so it is not hidden here.
                            retrieveStockRackingAsync()
                        }
                    } else {
                        activity.runOnUiThread {
                            Toast.makeText(
                                context, responseJson.getString("message"),
                                Toast.LENGTH_SHORT
                            ).show()
                            progressIndicator.visibility = View.GONE
                        }
                    }
                } else {
                    // Session rejected: clear the stored user and return to the splash screen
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
                    handlerDatabase.updateData(contentValues, "user")
                    activity.runOnUiThread {
                        progressIndicator.visibility = View.GONE
                        Toast.makeText(
                            context, sessionJson.getString("message"),
                            Toast.LENGTH_SHORT
                        ).show()
                        Handler(Looper.getMainLooper()).postDelayed({
                            val i = Intent(context, ActivitySplash::class.java)
                            startActivity(i)
                            activity.finish()
                        }, 1000)
                    }
                }
            } catch (e: JSONException) {
                // A parse failure only hides the progress bar. No message is shown.
                activity.runOnUiThread {
                    progressIndicator.visibility = View.GONE
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * Routes one scan result. If fromQrScan is true, the value becomes the search text and a
     * search runs when a warehouse is picked. Otherwise the value is taken as a rack code for the
     * row in selectedPosition, after a confirm dialog.
     */
    override fun sendResultValue(value: String) {
        // Trace: the search button sets fromQrScan to true, so the value fills the search field. A
        // row click sets it to false and sets selectedPosition to, for example, 3, so the value
        // becomes row 3's new rack once confirmed.
        if (fromQrScan) {
            productSearch.setText(value)
            if(selectedWarehouse != ""){
                retrieveStockRackingAsync()
            }
        } else {
            // A rack scan that arrives with no selected row is ignored.
            if (selectedPosition != -1) {
                val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)

                dialogBuilder.setTitle("Warning")
                dialogBuilder.setMessage("Do you want to update the item to this rack: " + value + " ?")
                // selectedPosition is read when Proceed is pressed, not when the dialog opens, and
                // is reset to -1 afterwards.
                dialogBuilder.setPositiveButton("Proceed") { dialog, which ->
                    uploadRackAsync(selectedPosition, value)
                    selectedPosition = -1
                    dialog.dismiss()
                }
                // Cancel leaves selectedPosition set, so a later rack scan result would still
                // target that row.
                dialogBuilder.setNegativeButton("Cancel") { dialog, which ->
                    dialog.dismiss()
                }
                val dialog = dialogBuilder.create()
                dialog.show()

            }
        }
        // The reset happens after every string result, whichever branch ran.
        fromQrScan = false
    }

    override fun sendResultValue(value: java.util.ArrayList<String>) {
        TODO("Not yet implemented")
    }

    override fun sendResultValue(value: java.util.HashMap<String, String>) {
        TODO("Not yet implemented")
    }

    /**
     * Binds the stock rows. A click on a row starts a rack scan for that row by setting the
     * fragment's scan state directly.
     */
    private class ItemAdapter(
        list: java.util.ArrayList<ItemArrayList>,
        context: Context,
        activity: Activity,
        fragment: Fragment
    ) : RecyclerView.Adapter<ItemAdapter.MyViewHolder>() {

        /**
         * Holds the same list object as the fragment's itemArrayList, so the fragment's clear and
         * addAll calls change what this adapter shows; the view only updates after
         * notifyDataSetChanged.
         */
        private var dataSet: java.util.ArrayList<ItemArrayList> = list
        private var fragment = fragment
        private var context: Context = context
        private var activity: Activity = activity

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        /**
         * Each view is checked for null because findViewById returns null when the layout lacks
         * that id.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position_: Int) {
            // The position is captured at bind time. The click listener uses this captured index,
            // not the holder's current adapter position.
            val position = position_
            if (holder.stockCode != null) {
                holder.stockCode!!.text = dataSet[position_].stockCode
            }

            if (holder.stockName != null) {
                holder.stockName!!.text = dataSet[position_].stockName
            }

            if (holder.scanCode != null) {
                holder.scanCode!!.text = dataSet[position_].scanCode
            }

            if (holder.rackCode != null) {
                holder.rackCode!!.text = dataSet[position_].rackCode
            }

            // Kotlin lets this nested class set the outer fragment's private fields. The row index
            // and fromQrScan set to false are stored before the dialog opens, so the result is
            // routed as a rack scan.
            if (holder.itemCard != null) {
                holder.itemCard!!.setOnClickListener { v ->
                    if (fragment is FragmentLocationUpdate) {
                        (fragment as FragmentLocationUpdate).selectedPosition = position
                        (fragment as FragmentLocationUpdate).fromQrScan = false
                        var myResultCallback: PResultCallback = (fragment as FragmentLocationUpdate).myResultCallback
                        // Same dialog as the search scan, but with fromQrScan false, so the
                        // result is treated as a rack code for the row clicked.
                        val qrDialogFragment: DialogQrScanning = DialogQrScanning.newInstance(myResultCallback,"Place Rack Qr Code inside the viewfinder rectangle to scan it")
                        qrDialogFragment.show((fragment as FragmentLocationUpdate).childFragmentManager, "SCANNING")
                    }
                }
            }
            // The long click is consumed by returning true, and nothing else happens.
            if (holder.itemCard != null) {
                holder.itemCard!!
                    .setOnLongClickListener{ true}
            }
        }

        /**
         * Reads the shared list, so the count follows the fragment's clear and addAll calls once
         * it is notified.
         */
        override fun getItemCount() = dataSet.size

        /**
         * Inflates view_stock against the parent with attachToRoot false, so RecyclerView attaches
         * the row itself.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(
                inflater.inflate(
                    R.layout.view_stock,
                    parent, false
                )
            ) {
            var itemCard: MaterialCardView? = null
            var stockCode: TextView? = null
            var stockName: TextView? = null
            var scanCode: TextView? = null
            var rackCode: TextView? = null

            /**
             * The views are looked up once per holder and reused each time the holder is rebound.
             */
            init {
                itemCard = itemView.findViewById(R.id.item_card)
                stockCode = itemView.findViewById(R.id.item_code)
                stockName = itemView.findViewById(R.id.item_name)
                scanCode = itemView.findViewById(R.id.item_scan_code)
                rackCode = itemView.findViewById(R.id.item_rack)


            }
        }
    }


    /**
     * One stock row. The constructor order matches the JSON keys read in
     * retrieveStockRackingAsync: id, stock_code, stock_name, scan_code, warehouse_code and
     * rack_code.
     */
    class ItemArrayList(
        id: String,
        stockCode: String,
        stockName: String,
        scanCode: String,
        warehouseCode: String,
        rackCode: String
    ) {
        var id: String = id
        var stockCode: String = stockCode
        var stockName: String = stockName
        var scanCode: String = scanCode
        var warehouseCode: String = warehouseCode
        var rackCode: String = rackCode
    }
}
