/*
 * Shows one bay's picking documents for a delivery date, grouped by customer. Each time the
 * fragment resumes, it posts the logged-in user's company, id and token, along with the bay code
 * and date, to a warehouse endpoint. The parsed customer headers then replace the rows of a
 * RecyclerView. The profile is read from the local "user" table in onCreateView, which runs before
 * onResume starts the first fetch. If the session is not accepted, the stored user is cleared and
 * the app returns to the splash screen. Tapping a document opens a confirmation dialog that
 * reports back here, and a "REFRESH" reply is passed to the parent before this bay reloads.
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
 * The constructor arguments have defaults, so the system can re-create the fragment with no
 * arguments. In that case onCreate restores the bay, the date and the callback. The fragment also
 * acts as the PResultCallback that its confirmation dialogs report to.
 */
class ChildFragmentPickingConfirmationBay(var bayCode: String = "", var bayNumber: String = "", var deliveryDate: String = "", var parentResultCallback: PResultCallback? = null) : Fragment(), PResultCallback {
    // PUBLIC VARIABLE
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    // PRIVATE VARIABLE
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var progressIndicator: LinearProgressIndicator

    /**
     * Points to this fragment. The adapter reads it when a document card is tapped and hands it to
     * the dialog.
     */
    private lateinit var myResultCallback: PResultCallback
    private lateinit var bayName: TextView

    private lateinit var headerRecyclerView: RecyclerView
    private lateinit var headerAdapter: HeaderAdapter
    private var headerArrayList: ArrayList<HeaderArrayList> = arrayListOf()

    /**
     * These stay empty unless retrieveProfile finds a row marked as logged in. In that case the
     * request is sent with empty values.
     */
    private var userId: String = ""
    private var userSession: String = ""
    private var companyStr: String = ""

    /**
     * A bay that the system re-creates (after a rotation or process death) takes its bay and date
     * back from the saved state and reports to the screen whose pager holds it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            bayCode = savedInstanceState.getString("bayCode", "")
            bayNumber = savedInstanceState.getString("bayNumber", "")
            deliveryDate = savedInstanceState.getString("deliveryDate", "")
            // The cast fails if the parent fragment is null or does not implement PResultCallback.
            parentResultCallback = parentFragment as PResultCallback
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("bayCode", bayCode)
        outState.putString("bayNumber", bayNumber)
        outState.putString("deliveryDate", deliveryDate)
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated without a parent, so layout params on the root of the XML are not
        // applied.
        val rootView = inflater.inflate(R.layout.child_fragment_bay, null)
        context = requireContext()
        activity = requireActivity()

        myResultCallback = this

        // INSTANTIATION
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)

        progressIndicator = rootView.findViewById(R.id.progress_indicator)

        bayName = rootView.findViewById(R.id.bay_name)
        // The label shows bayNumber, while bayCode is the value sent to the API.
        bayName.text = "Bay: $bayNumber"

        headerRecyclerView = rootView.findViewById(R.id.recycle_view)
        headerArrayList = arrayListOf()
        // The adapter keeps this same list instance, so the fetch clears and refills
        // headerArrayList in place, on the UI thread. Assigning a new list to headerArrayList
        // after this point would leave the adapter showing the old one.
        headerAdapter = HeaderAdapter(headerArrayList, context, this)
        val verticalLayout = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        headerRecyclerView.layoutManager = verticalLayout
        headerRecyclerView.itemAnimator = DefaultItemAnimator()
        headerRecyclerView.adapter = headerAdapter

        // This must run here, before onResume calls retrievePickingAsync, so the request carries
        // the stored credentials.
        retrieveProfile()

        return rootView
    }

    /**
     * Reads only the first row of the "user" table. The fields are copied only when IS_LOGIN is
     * exactly "YES"; otherwise they keep their current values.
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
        cursor.close()
    }

    private fun retrievePickingAsync() {
        // The indicator is hidden only by the UI block at the end of the coroutine, which runs on
        // success, on logout and after a parse error.
        progressIndicator.visibility = View.VISIBLE

        // API URL
        val baseUrl = resources.getString(R.string.api_url_main) +
                resources.getString(R.string.api_url_version) +
                resources.getString(R.string.api_url_warehouse) +
                "list_checking.php"

        // SET POST VALUE
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("bay_code", bayCode)
        postData.put("delivery_date", deliveryDate)
        // Log the request without the session token
        val logData = JSONObject(postData, arrayOf("company", "user_id", "bay_code", "delivery_date"))
        Log.w("JSON", "" + logData)

        // The coroutine is tied to the fragment's lifecycle, so it is cancelled when the fragment
        // is destroyed. The network call and the JSON parsing run on the IO dispatcher.
        lifecycleScope.launch(Dispatchers.IO) {
            val asyncResultData = handlerApi.httpPostJson(baseUrl, postData)
            // Element 1 of the result is parsed as the JSON response body.
            val result = asyncResultData[1]
            // The headers are parsed into a list of this request's own, which replaces the shown
            // rows on the UI thread below, so repeated or overlapping refreshes replace the rows
            // instead of adding to them.
            val loaded = ArrayList<HeaderArrayList>()

            // Any missing key or malformed value throws a JSONException and stops parsing. Headers
            // finished before the error stay in the list. For example, if the third customer lacks
            // "doc_count", two rows are shown.
            try {
                val data = JSONObject(result)
                val session = data.getJSONObject("session")
                // Any status other than "YES" is treated as an ended session, and the user is
                // logged out.
                if (session.getString("status") == "YES") {
                    val pickingList = data.getJSONArray("picking_list")
                    val pickingListSize = pickingList.length()

                    // Each customer header owns the list of its documents, which is built fully
                    // before the header is added.
                    for (i in 0 until pickingListSize) {
                        val pickingObject = pickingList.getJSONObject(i)
                        val itemArrayList: ArrayList<ItemArrayList> = arrayListOf()
                        val pickingItem = pickingObject.getJSONArray("items")
                        val pickingItemSize = pickingItem.length()
                        for (j in 0 until pickingItemSize) {
                            val itemObject = pickingItem.getJSONObject(j)
                            itemArrayList.add(
                                ItemArrayList(
                                    itemObject.getString("doc_id"),
                                    itemObject.getString("doc_no"),
                                    itemObject.getString("doc_remark"),
                                    itemObject.getString("doc_internal_remark"),
                                    itemObject.getString("doc_item_count"),
                                    itemObject.getString("doc_quantity_count"),
                                    itemObject.getString("doc_status")
                                )
                            )
                        }

                        loaded.add(
                            HeaderArrayList(
                                pickingObject.getString("customer_code"),
                                pickingObject.getString("customer_name"),
                                pickingObject.getString("doc_count"),
                                pickingObject.getString("quantity_count"),
                                itemArrayList
                            )
                        )
                    }

                } else {
                    // Blanks every profile column and sets IS_LOGIN to "NO". After this,
                    // retrieveProfile finds no logged-in user and leaves the credentials unset.
                    val values = ContentValues()
                    values.put("USERID", "")
                    values.put("USERNAME", "")
                    values.put("FULLNAME", "")
                    values.put("EMAIL", "")
                    values.put("CONTACT", "")
                    values.put("COMPANY", "")
                    values.put("BRANCH", "")
                    values.put("WAREHOUSE", "")
                    values.put("ZONE", "")
                    values.put("IMAGE", "")
                    values.put("TOKEN", "")
                    values.put("FIREBASE", "")
                    values.put("IS_LOGIN", "NO")
                    handlerDatabase.updateData(values, "user")

                    // The toast must be shown from the main thread. The 1000 ms delay lets the
                    // server's message appear before the splash screen starts and this activity
                    // finishes.
                    activity.runOnUiThread {
                        Toast.makeText(context, session.getString("message"), Toast.LENGTH_SHORT).show()
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // The list is cleared and refilled in place because the adapter holds this same
            // instance. On the logout path, or when the first header fails to parse, the list
            // becomes empty.
            activity.runOnUiThread {
                headerArrayList.clear()
                headerArrayList.addAll(loaded)
                headerAdapter.notifyDataSetChanged()
                progressIndicator.visibility = View.GONE
            }
        }
    }


    /**
     * Fetching on every resume reloads the bay whenever the user returns to it, for example after
     * leaving the app.
     */
    override fun onResume() {
        super.onResume()
        retrievePickingAsync()
    }

    /**
     * Only "REFRESH" is acted on. The parent is told first so it can update its own view, then
     * this bay fetches again. parentResultCallback must be non-null here, or the call throws.
     */
    override fun sendResultValue(value: String) {
        if (value == "REFRESH") {
            parentResultCallback!!.sendResultValue("REFRESH")
            retrievePickingAsync()
        }
    }

    override fun sendResultValue(value: ArrayList<String>) {
        TODO("Not yet implemented")
    }

    override fun sendResultValue(value: HashMap<String, String>) {
        TODO("Not yet implemented")
    }

    /**
     * Each row shows one customer, and its document cards are built by hand into a LinearLayout
     * instead of a nested list.
     */
    private class HeaderAdapter(private val list: ArrayList<HeaderArrayList>, private val context: Context, private val fragment: Fragment) : RecyclerView.Adapter<HeaderAdapter.MyViewHolder>() {
        /**
         * The init block replaces this empty default with the list passed in, so dataSet is the
         * fragment's headerArrayList itself.
         */
        private var dataSet: ArrayList<HeaderArrayList> = arrayListOf()

        init {
            this.dataSet = list
        }

        /**
         * Looks up the row's views once per holder. They are nullable because findViewById may
         * return null if an id is missing from the layout.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_delivery_confirmation, parent, false)) {
            var customerName: TextView? = itemView.findViewById(R.id.customer_name)
            var totalDocument: TextView? = itemView.findViewById(R.id.total_document)
            var totalQuantity: TextView? = itemView.findViewById(R.id.total_quantity)
            var itemHolder: LinearLayout? = itemView.findViewById(R.id.item_holder)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            return MyViewHolder(LayoutInflater.from(parent.context), parent)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.customerName?.text = dataSet[position].customerName
            holder.totalDocument?.text = dataSet[position].docCount
            holder.totalQuantity?.text = dataSet[position].quantityCount

            // Holders are recycled, so without clearing, a reused row would keep the previous
            // customer's document cards and add new ones below them.
            holder.itemHolder?.removeAllViews()
            // A tap takes the customer bound here, not the list's row at this position, which a
            // refresh may have changed by then.
            val customerName = dataSet[position].customerName
            val itemForLoop = dataSet[position].itemArrayList
            for (j in itemForLoop.indices) {
                val itemI = itemForLoop[j]

                @SuppressLint("InflateParams")
                val itemView = fragment.layoutInflater.inflate(R.layout.view_child_delivery_picking, null)
                val itemCard = itemView.findViewById<MaterialCardView>(R.id.item_card)
                val itemDocNo = itemView.findViewById<TextView>(R.id.item_doc_no)
                val itemStatus = itemView.findViewById<TextView>(R.id.item_status)
                val itemRemark = itemView.findViewById<TextView>(R.id.item_remark)
                val itemInternalRemark = itemView.findViewById<TextView>(R.id.item_internal_remark)
                val itemNumberOfItem = itemView.findViewById<TextView>(R.id.item_number_of_item)
                val itemNumberOfUnitCount = itemView.findViewById<TextView>(R.id.item_number_of_unit_count)

                itemDocNo!!.text = itemI.docNo
                itemStatus!!.text = itemI.status
                itemRemark!!.text = itemI.remark
                itemInternalRemark!!.text = itemI.internalRemark
                itemNumberOfItem!!.text = itemI.count + " Items"
                itemNumberOfUnitCount!!.text = itemI.qty + " Qty(s)"

                // Only the status "CHECKING" gets the orange tint; every other status uses the
                // primary tint.
                if (itemI.status == "CHECKING") {
                    itemCard!!.backgroundTintList = context.getColorStateList(R.color.orange20)
                } else {
                    itemCard!!.backgroundTintList = context.getColorStateList(R.color.primary20)
                }

                // The type check lets the listener read deliveryDate and myResultCallback from the
                // fragment, which the adapter holds only as a plain Fragment.
                itemCard.setOnClickListener {
                    if (fragment is ChildFragmentPickingConfirmationBay) {
                        val documentID = itemI.id
                        val documentNo = itemI.docNo
                        val documentRemark = itemI.remark
                        val documentInternalRemark = itemI.internalRemark
                        val documentStatus = itemI.status
                        val deliveryDate = fragment.deliveryDate
                        // Passing this fragment as the callback routes the dialog's "REFRESH" into
                        // sendResultValue, which reloads the list.
                        val resultCallback = fragment.myResultCallback
                        val dataBottomFragment = DialogFragmentPickingConfirmation.newInstance(customerName, documentID, documentNo, documentRemark, documentInternalRemark, documentStatus, deliveryDate, resultCallback)
                        // The dialog is shown through the child fragment manager, so it belongs to
                        // this bay fragment.
                        dataBottomFragment.show(fragment.childFragmentManager, "PICKING_CONFIRMATION")
                    }
                }

                holder.itemHolder?.addView(itemView)
            }
        }

        /**
         * The count follows the shared list, so it changes when the fragment clears and refills
         * that list.
         */
        override fun getItemCount(): Int {
            return dataSet.size
        }
    }

    /**
     * Holds one customer's group from the response. The counts are kept as the strings received
     * and shown unchanged.
     */
    class HeaderArrayList (
        var customerCode: String,
        var customerName: String,
        var docCount: String,
        var quantityCount: String,
        var itemArrayList: ArrayList<ItemArrayList>
    )

    /**
     * Holds one document of a customer. count and qty are shown with " Items" and " Qty(s)"
     * appended, and status selects the card tint.
     */
    class ItemArrayList (
        var id: String,
        var docNo: String,
        var remark: String,
        var internalRemark: String,
        var count: String,
        var qty: String,
        var status: String
    )
}
