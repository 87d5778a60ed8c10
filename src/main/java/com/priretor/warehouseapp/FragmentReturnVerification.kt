/*
 * Shows the return documents for one chosen date, grouped by customer, and opens a verification
 * dialog for a document when the user taps it or scans its QR code. onCreateView wires up the date
 * picker, the scan button and the list, and loads the logged-in user's id, token and company from
 * the local "user" table. onResume then posts those values with the selected date to
 * list_return.php. Replies are parsed off the main thread and handed to the UI thread, which
 * refills the headerArrayList instance that HeaderAdapter reads. Scanner and dialog results come
 * back through sendResultValue, and a rejected session on either request clears the stored user
 * row and returns to the splash screen.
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
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.priretor.warehouseapp.classes.HandlerUtilities
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements PResultCallback, and the fragment itself is passed as the callback to the scanner and
 * verification dialogs, so their results arrive in the sendResultValue overloads below.
 */
class FragmentReturnVerification : Fragment(), PResultCallback{
    /** Section A.1: Create Global Variable for Activity **/
    internal lateinit var context: Context
    /**
     * Kept for runOnUiThread calls made from the IO coroutines and for finishing the activity when
     * the session is rejected.
     */
    internal lateinit var activity: Activity

    /** Section B.1: Initialize Global Variable for Fragment **/
    private lateinit var myResultCallback: PResultCallback

    /** Section B.2: Initialize Global Variable for Handler **/
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerUtilities: HandlerUtilities
    /**
     * Reads the logged-in user from the "user" table and, on a rejected session, overwrites that
     * row with empty values.
     */
    private lateinit var handlerDatabase: HandlerDatabase

    /** Section B.3: Initialize Global Variable for XML **/
    private lateinit var fragmentFrame: FrameLayout
    /**
     * Made visible when a list load starts and hidden only in the UI-thread block that applies
     * that load's reply; scan checks never show it.
     */
    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var headerRecyclerView: RecyclerView
    private lateinit var headerAdapter: HeaderAdapter
    /**
     * Shows selectedDate as yyyy-MM-dd; tapping it opens the date picker instead of accepting
     * typed text.
     */
    private lateinit var returnDate: EditText
    private lateinit var qrCodeButton: FrameLayout

    /** Section B.5: Initialize Global Variable for Others **/
    private var headerArrayList: ArrayList<HeaderArrayList> = ArrayList<HeaderArrayList>()
    /**
     * The yyyy-MM-dd day sent as return_date; it is set to today in onCreateView and replaced
     * whenever a date is picked.
     */
    private var selectedDate = ""
    /**
     * Set just before the scanner opens and cleared once a scan result is handled, so
     * sendResultValue can tell a scanned code from other dialog results.
     */
    private var fromQrScan = false

    /** Section B.6: Initialize Global Variable for Database **/
    private var userId = ""
    /**
     * These three stay empty unless retrieveProfile finds a row whose IS_LOGIN is "YES"; empty
     * values are still sent in every request.
     */
    private var userSession = ""
    private var companyStr = ""

    /**
     * Builds the view, wires every listener and reads the credentials; the first list load is left
     * to onResume, which runs after this in the fragment lifecycle.
     */
    @SuppressLint("SimpleDateFormat")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        /** Section C.1: Initialize View Layout **/
        val view = inflater.inflate(R.layout.fragment_return_verification, null)

        /** Section C.2: Initialize Handler for Context, Activity, Custom Interface, Api, Database, and Utilities **/
        context = requireContext()
        activity = requireActivity()
        // Handed to both dialogs so they can report back to this fragment.
        myResultCallback = this
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context,activity)

        /** Section C.3: Initialize Variable for XML Component **/
        fragmentFrame = view.findViewById(R.id.fragment_frame)
        progressIndicator = view.findViewById(R.id.progress_indicator)
        returnDate = view.findViewById(R.id.return_date)
        returnDate.setOnClickListener {
            val builder = MaterialDatePicker.Builder.datePicker()
            val picker = builder.build()
            picker.show(childFragmentManager, picker.toString())
            picker.addOnPositiveButtonClickListener {
                // The yyyy-MM-dd text is sent as return_date and also passed to the verification
                // dialog, so the edit box and the request always show the same day. The picker
                // gives midnight UTC of the picked day, so it is read in UTC.
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val date = Date(it)
                selectedDate = sdf.format(date)
                returnDate.setText(selectedDate)
                // Each picked date reloads the list at once, replacing the rows from the previous
                // date.
                retrieveReturnAsync()
            }
        }
        // Today is formatted in the device's default time zone, while picked dates are read in
        // UTC; both give the calendar day the user sees, since the picker's value is midnight UTC
        // of the chosen day.
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd")
        val today: String = dateFormat.format(Date())
        selectedDate = today
        returnDate.setText(selectedDate)
        qrCodeButton = view.findViewById(R.id.qr_code_button)
        qrCodeButton.setOnClickListener {
            // Must be set before the scanner is shown, or its result would be taken for a non-scan
            // result and only "REFRESH" would act on it.
            fromQrScan = true
            val dataBottomFragment = DialogQrScanning.newInstance(myResultCallback)
            dataBottomFragment.show(childFragmentManager,"SCANNING")
        }
        /** Initialize Main RecyclerView **/
        headerRecyclerView = view.findViewById(R.id.recycle_view)
        // Reassigned before the adapter is built so the fragment and the adapter hold the same
        // list; a later reassignment would leave the adapter showing a stale list.
        headerArrayList = ArrayList()
        headerAdapter = HeaderAdapter(headerArrayList, context, this)
        val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        headerRecyclerView.layoutManager = verticalLayoutManager
        headerRecyclerView.itemAnimator = DefaultItemAnimator()
        headerRecyclerView.adapter = headerAdapter
        /** Section C.5: Retrieve Data for Validation **/
        retrieveProfile()
        /** Section C.6: Return Layout Structure **/
        return view
    }

    /**
     * Reads only the first row of the "user" table and copies its id, token and company when
     * IS_LOGIN is "YES"; an empty table or a logged-out row leaves the fields unchanged.
     */
    private fun retrieveProfile() {
        /** Section D.1: Query data from Database by Cursor **/
        /** Section D.1.1: Query Validation Records **/
        val checkCursor = handlerDatabase.getAllData("user")
        if (checkCursor.count > 0) {
            if(checkCursor.moveToFirst()) {
                if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                    userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                    userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                    companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
                }
            }
        }
        // Closed after the read so the cursor is not held while the fragment stays open.
        checkCursor.close()
    }

    /**
     * Posts the credentials and selectedDate to list_return.php, builds the customer groups off
     * the main thread, then swaps them into the shared list on the UI thread; a rejected session
     * logs the user out instead.
     */
    private fun retrieveReturnAsync() {
        /** Section D.1: Show Progress **/
        progressIndicator.visibility = View.VISIBLE
        /** Section D.2: Create Link from String Resources **/
        val urlStr = resources.getString(R.string.api_url_main)+ resources.getString(R.string.api_url_version)+ resources.getString(R.string.api_url_warehouse) + "list_return.php"

        /** Section D.3: Create JSON Object Body and Put Values **/
        val postData = JSONObject()
        postData.put("company",companyStr)
        postData.put("user_id",userId)
        postData.put("session_token",userSession)
        postData.put("return_date",selectedDate)
        // Logs a copy made by re-parsing the body's text, so removing session_token from the copy
        // leaves postData intact for the request.
        Log.w("JSON", JSONObject(postData.toString()).apply { remove("session_token") }.toString())
        // Runs in the fragment's lifecycleScope on the IO dispatcher, so the network call stays
        // off the main thread and the coroutine is cancelled with the view's owner.
        lifecycleScope.launch(Dispatchers.IO) {
            // Parsed into this request's own list; headerArrayList only changes on the UI thread.
            val loaded = ArrayList<HeaderArrayList>()
            val result = handlerApi.httpPostJson(urlStr,postData)
            // The second element of the result is taken as the reply body; text that is not a JSON
            // object raises JSONException and leaves the list empty.
            val contentStr = result[1]
            try {
                val contentObject = JSONObject(contentStr)
                val sessionJson = contentObject.getJSONObject("session")
                // The session block is checked first; any status other than "YES" is treated as an
                // expired or rejected login.
                if (sessionJson.getString("status") == "YES"){
                    // Each return_list entry is one customer with its own items array; for
                    // example, two customers with three and one documents give two header rows
                    // showing three and one cards.
                    val pickingArray = contentObject.getJSONArray("return_list")
                    for (i in 0 until pickingArray.length()) {
                        val pickingObject = pickingArray.getJSONObject(i)
                        val itemList = ArrayList<ItemArrayList>()
                        val itemArray = pickingObject.getJSONArray("items")
                        for (k in 0 until itemArray.length()) {
                            val itemObject = itemArray.getJSONObject(k)
                            val docId = itemObject.getString("doc_id")
                            val docNo = itemObject.getString("doc_no")
                            val docRemark = itemObject.getString("doc_remark")
                            val docInternalRemark = itemObject.getString("doc_internal_remark")
                            val docItemCount = itemObject.getString("doc_item_count")
                            val docStatus = itemObject.getString("doc_status")
                            itemList.add(ItemArrayList(docId,docNo,docRemark,docInternalRemark, docItemCount, docStatus))
                        }
                        // Counts are kept as the strings the server sent and are displayed
                        // unchanged.
                        loaded.add(HeaderArrayList(pickingObject.getString("customer_code"), pickingObject.getString("customer_name"), pickingObject.getString("doc_count"), pickingObject.getString("quantity_count"), itemList))
                    }
                } else {
                    /** Section D.5.1: Update Database then return Login Page **/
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
                    activity.runOnUiThread(Runnable {
                        Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                        // The one-second delay keeps the toast readable before the splash screen
                        // starts and this activity finishes.
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)})
                }
            } catch (e: JSONException) {
                // A parse failure only prints the trace; rows parsed before it remain in loaded
                // and are still shown by the block below.
                e.printStackTrace()
            }
            // Runs after both success and JSONException, so the progress bar is always hidden and
            // the rows from the previously selected date are replaced by this reply's rows (none,
            // or those parsed before a failure). Two overlapping loads each replace the rows.
            activity.runOnUiThread(Runnable {
                headerArrayList.clear()
                headerArrayList.addAll(loaded)
                headerAdapter.notifyDataSetChanged()
                progressIndicator.visibility = View.GONE
            })
        }
    }

    /**
     * Sends a scanned code to check_return.php and, when the server accepts it, opens the
     * verification dialog for that document; otherwise it only shows the server's message, or logs
     * out on a rejected session.
     */
    private fun checkReturnAsync(qrCode: String) {
        /** Section D.2: Create Link from String Resources **/
        val urlStr = resources.getString(R.string.api_url_main)+ resources.getString(R.string.api_url_version)+ resources.getString(R.string.api_url_warehouse) + "check_return.php"

        /** Section D.3: Create JSON Object Body and Put Values **/
        val postData = JSONObject()
        postData.put("company",companyStr)
        postData.put("user_id",userId)
        postData.put("session_token",userSession)
        postData.put("qr_code",qrCode)
        Log.e("TEST", JSONObject(postData.toString()).apply { remove("session_token") }.toString())
        lifecycleScope.launch(Dispatchers.IO) {
            // Unlike the list load, this request shows no progress indicator and does not touch
            // the list.
            val result = handlerApi.httpPostJson(urlStr,postData)
            val contentStr = result[1]
                try {
                    val contentObject = JSONObject(contentStr)
                    val sessionJson = contentObject.getJSONObject("session")
                    if (sessionJson.getString("status") == "YES"){
                        val scanData: JSONObject = contentObject.getJSONObject("return_check")
                        // The return_check status is separate from the session status: a valid
                        // session with a rejected code only shows a toast.
                        if (scanData.getString("status") == "YES") {
                            activity.runOnUiThread(Runnable {
                                /** Section D.4: Open Return Verification Dialog for Scanned Document **/
                                Toast.makeText(context, scanData.getString("message"), Toast.LENGTH_SHORT).show()
                                val customerName = scanData.getString("doc_customer_name")
                                val docId = scanData.getString("doc_id")
                                val docNo = scanData.getString("doc_no")
                                val docRemark = scanData.getString("doc_remark")
                                val docInternalRemark = scanData.getString("doc_internal_remark")
                                val docStatus = scanData.getString("doc_status")
                                // The return date comes from the server's reply here, while a
                                // tapped card passes the date selected in the field.
                                val docReturnDate = scanData.getString("doc_return_date")
                                // The dialog gets this fragment as its callback, so a "REFRESH"
                                // result from it reloads the list for the selected date.
                                val dataBottomFragment = DialogFragmentReturnVerification.newInstance(customerName, docId, docNo, docRemark, docInternalRemark, docStatus,docReturnDate, myResultCallback)
                                dataBottomFragment.show(childFragmentManager,"RETURN_VERIFICATION")
                            })
                        }else {
                            activity.runOnUiThread(Runnable {
                                /** Section D.1.2: Show Scan Check Message **/
                                Toast.makeText(context, scanData.getString("message"), Toast.LENGTH_SHORT).show()
                            })
                        }
                    } else {
                        /** Section D.5.1: Update Database then return Login Page **/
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
                        activity.runOnUiThread(Runnable {
                            Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                            Handler(Looper.getMainLooper()).postDelayed({
                                val intent = Intent(context, ActivitySplash::class.java)
                                startActivity(intent)
                                activity.finish()
                            }, 1000)})
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
        }
    }

    /**
     * dataSet is the fragment's own headerArrayList instance, so the fragment's clear and addAll
     * calls show up here once notifyDataSetChanged runs.
     */
    private class HeaderAdapter(private val list: ArrayList<HeaderArrayList>, private val context: Context, private val fragment: Fragment) : RecyclerView.Adapter<HeaderAdapter.MyViewHolder>() {
        var dataSet = ArrayList<HeaderArrayList>()
        init {
            this.dataSet = list
        }

        /**
         * Each row's views are looked up once when the holder is created and reused on every bind.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_return_verification,parent,false)) {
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
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }
        /**
         * Removes the row's old child cards before inflating one card per document, since a
         * recycled holder would otherwise keep cards from an earlier row; a customer with three
         * documents gets exactly three cards.
         */
        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.customerName?.text = dataSet[position].customerName
            holder.totalDocument?.text = dataSet[position].docCount
            holder.totalQuantity?.text = dataSet[position].quantityCount
            holder.itemHolder?.removeAllViews()
            for (i in 0 until dataSet[position].itemArrayList.size) {
                val itemList = dataSet[position].itemArrayList.get(i)
                val view = fragment.layoutInflater.inflate(R.layout.view_child_return_verification, null)

                val itemCard = view.findViewById<MaterialCardView>(R.id.item_card)
                val itemDocNo = view.findViewById<TextView>(R.id.item_doc_no)
                val itemStatus = view.findViewById<TextView>(R.id.item_status)
                val itemRemark = view.findViewById<TextView>(R.id.item_remark)
                val itemInternalRemark = view.findViewById<TextView>(R.id.item_internal_remark)
                val itemCount = view.findViewById<TextView>(R.id.item_number_of_item)

                itemDocNo.text = itemList.docNo
                itemStatus.text = itemList.status
                itemRemark.text = itemList.remark
                itemInternalRemark.text = itemList.internalRemark
                // The count string gets a suffix, so "5" is shown as "5 Items".
                itemCount.text = itemList.count+" Items"

                // The listener captures this bind's position and document, so a tap opens the
                // dialog for the document shown on that card.
                itemCard.setOnClickListener {
                    // The type check smart-casts fragment, giving access to selectedDate,
                    // myResultCallback and childFragmentManager.
                    if (fragment is FragmentReturnVerification) {
                        val customerName = dataSet[position].customerName
                        val docId = itemList.id
                        val docNo = itemList.docNo
                        val docRemark = itemList.remark
                        val docInternalRemark = itemList.internalRemark
                        val docStatus = itemList.status
                        // The date is read when the card is tapped, so it is whatever date the
                        // field shows at that moment.
                        val docReturnDate = fragment.selectedDate
                        val callback = fragment.myResultCallback
                        val dataBottomFragment = DialogFragmentReturnVerification.newInstance(customerName, docId, docNo, docRemark, docInternalRemark, docStatus, docReturnDate, callback)
                        dataBottomFragment.show(fragment.childFragmentManager,"RETURN_VERIFICATION")
                    }
                }
                holder.itemHolder?.addView(view)
            }
        }

        /**
         * Counts the shared list directly, so the row count follows the fragment's clear and
         * addAll once notifyDataSetChanged runs.
         */
        override fun getItemCount(): Int {
            return dataSet.size
        }
    }
    /**
     * One customer row; docCount and quantityCount are shown as-is and itemArrayList holds that
     * customer's documents.
     */
    class HeaderArrayList (var customerCode:String, var customerName:String, var docCount:String, var quantityCount:String, var itemArrayList: ArrayList<ItemArrayList>)
    /**
     * One return document; the constructor order is id, docNo, remark, internalRemark, count,
     * status, which the parser must follow.
     */
    class ItemArrayList(var id: String, var docNo:String, var remark:String, var internalRemark:String, var count:String, var status:String)

    /**
     * Checks a code directly without involving fromQrScan, so no scanner state is needed.
     */
    fun qrCodeTrigger(qrcode:String) {
        checkReturnAsync(qrcode)
    }

    /**
     * Reloads the list on every resume, including the first display and each return to this
     * screen, using the date currently selected.
     */
    override fun onResume() {
        super.onResume()
        Log.w("RESUME", "CALLED")
        retrieveReturnAsync()
    }

    override fun sendResultValue(value: String) {
        // A result that does not come from a scan only matters when it is "REFRESH", which reloads
        // the list for the selected date. A scanner closed without a code leaves fromQrScan set,
        // so a result that arrives while no scanner is shown is not a scan either.
        if (!fromQrScan || childFragmentManager.findFragmentByTag("SCANNING") == null) {
            if (value == "REFRESH") {
                retrieveReturnAsync()
            }
        } else {
            // An empty scan only shows a toast; no request is sent.
            if (value == "") {
                Toast.makeText(context,"Scan code is empty. Please try again.",Toast.LENGTH_SHORT).show()
            } else {
                checkReturnAsync(value)
            }
            // Cleared after any scan result so the next dialog result goes through the non-scan
            // branch.
            fromQrScan = false
        }
    }

    override fun sendResultValue(value: ArrayList<String>) {
        TODO("Not yet implemented")
    }

    override fun sendResultValue(value: HashMap<String, String>) {
        TODO("Not yet implemented")
    }
}
