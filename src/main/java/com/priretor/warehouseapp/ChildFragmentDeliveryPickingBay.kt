/*
 * Lists the picking documents of one bay for one delivery date, grouped by customer, and fetches
 * them from the server again each time the fragment resumes. onCreateView sets up the views and an
 * adapter over headerArrayList, then reads the logged-in user's id, token and company from the
 * local user table. retrievePickingAsync posts these with the bay code and date, parses the reply
 * off the main thread and swaps the rows in on the UI thread. Tapping a document opens
 * DialogFragmentPickingDocument with this fragment as its callback; a "REFRESH" sent back goes to
 * the parent and then reloads the list, while a rejected session wipes the stored user and returns
 * to ActivitySplash.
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
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * Shows the picking documents of one bay for one delivery date, grouped by customer. "REFRESH"
 * results are passed on to parentResultCallback. The defaults give the empty constructor the
 * system re-creates the fragment with (after a rotation); onCreate then takes the bay and date
 * back and reports to the Delivery Picking fragment that holds it.
 */
class ChildFragmentDeliveryPickingBay(
    var bayCode: String = "",
    var bayNumber: String = "",
    var deliveryDate: String = "",
    var parentResultCallback: PResultCallback? = null,
) : Fragment(), PResultCallback {

    /**
     * Both are set in onCreateView from requireContext and requireActivity. Because they are
     * lateinit, reading them before the view is created throws.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    // OBJECT
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerApi: HandlerApi
    /**
     * Always holds this fragment. It is handed to each picking-document dialog so that the
     * dialog's results arrive in sendResultValue here.
     */
    private lateinit var myResultCallback: PResultCallback

    // VIEW
    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var bayName: TextView
    private lateinit var headerRecyclerView: RecyclerView
    private lateinit var headerAdapter: HeaderAdapter

    // VARIABLE
    private var userId = ""
    /**
     * Filled by retrieveProfile. When no user is logged in they stay empty and are posted to the
     * server as empty strings.
     */
    private var userSession = ""
    private var companyStr = ""
    /**
     * This is the same list object the adapter holds as dataSet, so clearing and refilling it here
     * changes what the adapter shows. onCreateView replaces it just before each new adapter is
     * made.
     */
    private var headerArrayList = ArrayList<HeaderArrayList>()

    // MODEL CLASS
    class HeaderArrayList(
        var customerCode:String,
        var customerName:String,
        var docCount:String,
        var quantityCount:String,
        var itemArrayList: ArrayList<ItemArrayList>
    )

    /**
     * One picking document under a customer. Every field keeps the server's text as it is, counts
     * included, so no numbers are parsed here.
     */
    class ItemArrayList(
        var id:String,
        var docNo:String,
        var remark:String,
        var internalRemark:String,
        var count:String,
        var qty:String,
        var status:String,
    )

    /**
     * Only on re-creation does this restore the bay, number and date from the bundle written by
     * onSaveInstanceState. It then takes the parent fragment as the callback, because that bundle
     * holds no callback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            bayCode = savedInstanceState.getString("bayCode", "")
            bayNumber = savedInstanceState.getString("bayNumber", "")
            deliveryDate = savedInstanceState.getString("deliveryDate", "")
            parentResultCallback = parentFragment as PResultCallback
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in onCreate.
        outState.putString("bayCode", bayCode)
        outState.putString("bayNumber", bayNumber)
        outState.putString("deliveryDate", deliveryDate)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.child_fragment_bay, null)

        context = requireContext()
        activity = requireActivity()
        // Storing this lets the adapter's click handler reach the callback through
        // fragment.myResultCallback.
        myResultCallback = this

        // CLASS
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)

        // VIEW
        progressIndicator = view.findViewById(R.id.progress_indicator)
        bayName = view.findViewById(R.id.bay_name)
        // Shows the bay number only; for example, bayNumber "7" is shown as "Bay: 7". The bayCode
        // is what is sent to the server.
        bayName.text = "Bay: $bayNumber"

        // HEADER RECYCLER VIEW
        headerRecyclerView = view.findViewById(R.id.recycle_view)
        // A fresh list for each new view, so the new adapter starts empty and shares its rows with
        // nothing built before.
        headerArrayList = ArrayList()
        headerAdapter = HeaderAdapter(headerArrayList, context, this)
        val headerVerticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL,false)
        headerRecyclerView.apply {
            layoutManager = headerVerticalLayoutManager
            itemAnimator = DefaultItemAnimator()
            adapter = headerAdapter
        }

        // onCreateView runs before onResume, so the credentials are loaded before the first
        // retrievePickingAsync builds its post body.
        retrieveProfile()

        return view
    }

    /**
     * Reads only the first row of the user table, and takes values only when that row's IS_LOGIN
     * is "YES". Otherwise the three fields keep their earlier values. getColumnIndexOrThrow throws
     * if a named column is missing.
     */
    private fun retrieveProfile() {

        val cursor = handlerDatabase.getAllData("user")

        if (cursor.count > 0) {

            if (cursor.moveToFirst()) {

                if (cursor.getString(cursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {

                    userId = cursor.getString(cursor.getColumnIndexOrThrow("USERID"))
                    userSession = cursor.getString(cursor.getColumnIndexOrThrow("TOKEN"))
                    companyStr = cursor.getString(cursor.getColumnIndexOrThrow("COMPANY"))

                }

            }

        }
        // The cursor is closed on every path, including when the table is empty.
        cursor.close()

    }

    /**
     * Called from onResume and after a REFRESH result. The progress bar shown here is hidden only
     * in the final UI-thread block, which runs whether parsing succeeded, failed or the session
     * was rejected.
     */
    private fun retrievePickingAsync(){

        progressIndicator.visibility = View.VISIBLE

        // API LINKER
        val apiUrlMain = resources.getString(R.string.api_url_main)
        val apiUrlVersion = resources.getString(R.string.api_url_version)
        val apiUrlWarehouse = resources.getString(R.string.api_url_warehouse)
        // No separator is added between the parts, so the string resources must carry their own
        // slashes before "list_picking.php" is appended.
        val urlServer = "$apiUrlMain$apiUrlVersion$apiUrlWarehouse" + "list_picking.php"

        // POST DATA
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("bay_code", bayCode)
        postData.put("delivery_date", deliveryDate)

        // Log the request without the session token
        Log.w("JSON", JSONObject(postData.toString()).apply { remove("session_token") }.toString())

        // EXECUTE COROUTINE SCOPE
        lifecycleScope.launch(Dispatchers.IO) {

            // EXECUTE POST JSON
            val resultApi = handlerApi.httpPostJson(urlServer, postData)

            // Index 1 is parsed as the JSON reply; a body that is not valid JSON ends in the
            // JSONException catch with no rows read.
            val resMessage = resultApi[1]
            // Rows are read into this list of its own; the adapter's list is replaced on the UI
            // thread below.
            val loaded = ArrayList<HeaderArrayList>()

            // HTTP(S) RESPOND CALLBACK
            try {

                val rootJson = JSONObject(resMessage)
                val sessionJson = rootJson.getJSONObject("session")
                val sessionResponds = sessionJson.getString("status")

                // Any status other than exactly "YES" is treated as a lost session.
                if (sessionResponds == "YES") {

                    val pickingListJson = rootJson.getJSONArray("picking_list")
                    // Each entry is one customer. Its items array and its four header keys are all
                    // required, because getJSONArray and getString throw JSONException when a key
                    // is absent.
                    for (a in 0 until pickingListJson.length()){

                        val pickingListChild = pickingListJson.getJSONObject(a)

                        val itemArrayList = ArrayList<ItemArrayList>()
                        val itemJson = pickingListChild.getJSONArray("items")
                        for (b in 0 until itemJson.length()){

                            val itemChild = itemJson.getJSONObject(b)

                            // Every document needs all seven keys; if any one is missing, the
                            // whole customer being read is lost.
                            val id = itemChild.getString("doc_id")
                            val docNo = itemChild.getString("doc_no")
                            val remarks = itemChild.getString("doc_remark")
                            val internalRemarks = itemChild.getString("doc_internal_remark")
                            val count = itemChild.getString("doc_item_count")
                            val qty = itemChild.getString("doc_quantity_count")
                            val status = itemChild.getString("doc_status")

                            itemArrayList.add(ItemArrayList(id, docNo, remarks, internalRemarks, count, qty, status))

                        }

                        val customerCode = pickingListChild.getString("customer_code")
                        val customerName = pickingListChild.getString("customer_name")
                        val docCount = pickingListChild.getString("doc_count")
                        val qtyCount = pickingListChild.getString("quantity_count")

                        // For example, a reply with two customers, holding three documents and one
                        // document, gives two headers. The first header carries three
                        // ItemArrayList rows.
                        loaded.add(HeaderArrayList(customerCode, customerName, docCount, qtyCount, itemArrayList))

                    }

                } else {

                    // CLEAR LOCAL SESSION
                    val insertHandler = ContentValues()
                    // Every stored user field is blanked and IS_LOGIN is set to "NO". After this,
                    // retrieveProfile finds no logged-in user and leaves the credentials as they
                    // were.
                    insertHandler.put("USERID", "")
                    insertHandler.put("USERNAME", "")
                    insertHandler.put("FULLNAME", "")
                    insertHandler.put("EMAIL", "")
                    insertHandler.put("CONTACT", "")
                    insertHandler.put("COMPANY", "")
                    insertHandler.put("BRANCH", "")
                    insertHandler.put("WAREHOUSE", "")
                    insertHandler.put("ZONE", "")
                    insertHandler.put("IMAGE", "")
                    insertHandler.put("TOKEN", "")
                    insertHandler.put("FIREBASE", "")
                    insertHandler.put("IS_LOGIN", "NO")
                    handlerDatabase.updateData(insertHandler, "user")

                    // The toast and the redirect touch UI and start an activity, so they run on
                    // the main thread rather than on the IO coroutine.
                    activity.runOnUiThread {
                        // INITIALIZE POPUP
                        Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                        // Waits 1000 ms after the toast is shown, then starts ActivitySplash and
                        // finishes the current activity.
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }

                }

            } catch (e: JSONException) {
                // Customers fully parsed before the error are kept; the one being read
                // when the error hit is dropped, because it is only added after all its items
                // parse.
                e.printStackTrace()
            }

            // SHOW OBJECTS (UI THREAD)
            // The rows are replaced right before the notify, so a failed or rejected call leaves
            // no stale rows, and two loads that overlap replace the rows rather than add up.
            activity.runOnUiThread {
                headerArrayList.clear()
                headerArrayList.addAll(loaded)
                headerAdapter.notifyDataSetChanged()
                // On a rejected session this block still runs with an empty list, so the screen
                // clears while the redirect is pending.
                progressIndicator.visibility = View.GONE
            }

        }

    }

    /**
     * Binds one card per customer and builds that customer's document rows by hand inside the
     * card. The fragment supplies the inflater and the child fragment manager. When it is a
     * ChildFragmentDeliveryPickingBay, it also supplies the delivery date and the callback used by
     * the dialog.
     */
    private class HeaderAdapter(
        private val list: ArrayList<HeaderArrayList>,
        private val context: Context,
        private val fragment: Fragment
    )
        : RecyclerView.Adapter<HeaderAdapter.MyViewHolder>() {

        /**
         * The same object as list, and therefore the fragment's headerArrayList. getItemCount
         * reports its size at each call.
         */
        private var dataSet: ArrayList<HeaderArrayList> = list

        /**
         * The fields are nullable and accessed with ?. below, so a layout missing one of these ids
         * leaves that view unset instead of throwing.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(inflater.inflate(R.layout.view_delivery_picking, parent, false)) {
            var customerName:TextView? = itemView.findViewById(R.id.customer_name)
            var totalDocument:TextView? = itemView.findViewById(R.id.total_document)
            var totalQuantity:TextView? = itemView.findViewById(R.id.total_quantity)
            var itemHolder:LinearLayout? = itemView.findViewById(R.id.item_holder)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            holder.customerName?.text = dataSet[position].customerName
            holder.totalDocument?.text = dataSet[position].docCount
            holder.totalQuantity?.text = dataSet[position].quantityCount

            // A recycled holder still carries the rows of the customer it showed before, so those
            // rows are removed before this customer's rows are added.
            holder.itemHolder?.removeAllViews()
            val itemArrayList = dataSet[position].itemArrayList
            for(item in itemArrayList.indices){
                val listItem = itemArrayList[item]
                // Each document gets its own inflated row view, so a customer with five documents
                // adds five rows to itemHolder.
                val rowInflater = fragment.layoutInflater
                val rowView = rowInflater.inflate(R.layout.view_child_delivery_picking, null)

                val card:MaterialCardView = rowView.findViewById(R.id.item_card)
                val docNo:TextView = rowView.findViewById(R.id.item_doc_no)
                val status:TextView = rowView.findViewById(R.id.item_status)
                val remark:TextView = rowView.findViewById(R.id.item_remark)
                val internalRemark:TextView = rowView.findViewById(R.id.item_internal_remark)
                val count:TextView = rowView.findViewById(R.id.item_number_of_item)
                val qty:TextView = rowView.findViewById(R.id.item_number_of_unit_count)

                docNo.text = listItem.docNo
                status.text = listItem.status
                remark.text = listItem.remark
                internalRemark.text = listItem.internalRemark
                // For example, count "3" and qty "12" are shown as "3 Item(s)" and "12 Qty(s)".
                count.text =  listItem.count + " Item(s)"
                qty.text =  listItem.qty + " Qty(s)"

                // Only the exact status "PICKING" gets the orange tint. Every other value,
                // including an empty one, gets primary20.
                if(listItem.status == "PICKING"){
                    card.backgroundTintList = context.getColorStateList(R.color.orange20)
                } else {
                    card.backgroundTintList = context.getColorStateList(R.color.primary20)
                }

                // The listener reads the customer name through the position captured when the row
                // was bound, and reads the document fields from listItem.
                card.setOnClickListener {

                    // Rows bound for any other fragment type do nothing when tapped, because the
                    // date and callback come from this class.
                    if(fragment is ChildFragmentDeliveryPickingBay){

                        val customerNameStr = dataSet[position].customerName
                        val idStr = listItem.id
                        val docNoStr = listItem.docNo
                        val remarkStr = listItem.remark
                        val internalRemarkStr = listItem.internalRemark
                        val statusStr = listItem.status
                        val dateStr = fragment.deliveryDate

                        val dataBottomFragment = DialogFragmentPickingDocument.newInstance(
                            customerNameStr,
                            idStr,
                            docNoStr,
                            remarkStr,
                            internalRemarkStr,
                            statusStr,
                            dateStr,
                            fragment.myResultCallback
                        )

                        // Shown on the child fragment manager under the tag "PICKING_DOCUMENT".
                        // The dialog gets myResultCallback, so its results arrive in
                        // sendResultValue below.
                        dataBottomFragment.show(fragment.childFragmentManager, "PICKING_DOCUMENT")

                    }

                }

                holder.itemHolder?.addView(rowView)

            }

        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

    }

    /**
     * Every resume fetches the list again; a REFRESH result also triggers a reload.
     */
    override fun onResume() {
        super.onResume()
        retrievePickingAsync()
    }

    // INTERFACE CALLBACK
    override fun sendResultValue(value: ArrayList<String>) {
        TODO("Not yet implemented")
    }

    override fun sendResultValue(value: HashMap<String, String>) {
        TODO("Not yet implemented")
    }

    /**
     * Only "REFRESH" is acted on, and any other string is ignored. The parent receives the same
     * "REFRESH" first, and then this bay's list reloads.
     */
    override fun sendResultValue(value: String) {
        if(value == "REFRESH"){
            parentResultCallback!!.sendResultValue("REFRESH")
            retrievePickingAsync()
        }
    }

}
