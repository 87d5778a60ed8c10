/*
 * Shows one picking document's item history as a full-screen dialog. The caller fills the document
 * fields through newInstance, and they survive re-creation through the saved-state bundle.
 * onCreateView binds those fields to the header views, then reads the logged-in user's id, token
 * and company from the local user table before posting them, with the document id, to the
 * warehouse API. The request runs on an IO coroutine; the header's box total and box code, and a
 * freshly parsed list of item rows, are handed back to the UI thread, where the rows replace the
 * contents of the list the adapter shares. A session the server rejects logs the user out locally
 * and returns the app to the splash screen, while ItemAdapter colours each row by its picked
 * status and by whether its batch date lies after today.
 */
package com.priretor.warehouseapp

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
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
import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DialogFragmentDocumentHistory : DialogFragment() {
    /**
     * Set in onCreateView from requireContext and requireActivity; the background request uses
     * activity to post its results back to the UI thread, so nothing may touch these before
     * onCreateView runs.
     */
    internal lateinit var context: Context;
    internal lateinit var activity: Activity;
    /**
     * All four handlers are built in onCreateView before retrieveProfile and the history request
     * use them.
     */
    private lateinit var handlerUtilities: HandlerUtilities;
    private lateinit var handlerApi: HandlerApi;
    private lateinit var handlerDatabase: HandlerDatabase;
    private lateinit var handlerFiles: HandlerFiles;

    // Dialog
    private var snackbar: Snackbar? = null
    private lateinit var closeButton: ImageButton;
    private lateinit var infoButton: ImageButton;
    private lateinit var progressIndicator: LinearProgressIndicator;
    /**
     * Shown behind the document information snackbar while it is open, and hidden again by that
     * snackbar's dismiss button.
     */
    private lateinit var coverFrame: FrameLayout
    private lateinit var dialogFrame: FrameLayout
    private lateinit var docNo: TextView;
    private lateinit var docStatus: TextView;
    /**
     * Both start at "0" and "[]" in onCreateView and are overwritten once the history response
     * carries the picking header.
     */
    private lateinit var totalBoxQuantity: TextView;
    private lateinit var boxCode: TextView;

    // Items List
    private lateinit var itemAdapter: ItemAdapter;
    private lateinit var itemRecyclerView: RecyclerView;

    // Private Variables
    private var resultTag: String = ""
    /**
     * The same list object is handed to ItemAdapter, which keeps the reference; results are
     * therefore copied into it with clear and addAll, because assigning a new list here would
     * leave the adapter drawing the old one.
     */
    private var itemArrayList: ArrayList<ItemArrayList> = ArrayList();
    /**
     * Filled by retrieveProfile only when the first user row is marked as logged in; otherwise
     * they stay empty and are still sent in the request as empty strings.
     */
    private var userId: String = "";
    private var userSession: String = "";
    private var companyStr: String = "";
    private var customerName: String = "";
    /**
     * documentID is sent as header_id; the other document fields only feed the header views and
     * the information snackbar.
     */
    private var documentID: String = "";
    private var documentNo: String = "";
    private var documentRemark: String = "";
    private var documentStatus: String = "";
    private var deliveryDate: String = "";
    /**
     * Last box total and box code received from the server; boxCodeStr is shown wrapped in
     * brackets, so "B7" appears as "[B7]".
     */
    private var totalBoxStr: String = "0";
    private var boxCodeStr: String = "";

    /**
     * The values are kept in fields rather than in fragment arguments. onSaveInstanceState keeps
     * them for a dialog that the system re-creates.
     */
    companion object {
        /**
         * Each argument is copied into the matching field of a new instance; onCreateView reads
         * these fields when the dialog's view is built.
         */
        fun newInstance(
            customerName: String,
            documentID: String,
            documentNo: String,
            documentRemark: String,
            documentStatus: String,
            deliveryDate : String,
        ): DialogFragmentDocumentHistory {
            val f = DialogFragmentDocumentHistory()
            f.customerName = customerName
            f.documentID = documentID
            f.documentNo = documentNo
            f.documentRemark = documentRemark
            f.documentStatus = documentStatus
            f.deliveryDate = deliveryDate
            return f
        }
    }

    /* overridden methods */
    /**
     * A dialog re-created by the system (after a rotation or process death) takes the document
     * back from the saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            customerName = savedInstanceState.getString("customerName", "")
            documentID = savedInstanceState.getString("documentID", "")
            documentNo = savedInstanceState.getString("documentNo", "")
            documentRemark = savedInstanceState.getString("documentRemark", "")
            documentStatus = savedInstanceState.getString("documentStatus", "")
            deliveryDate = savedInstanceState.getString("deliveryDate", "")
        }
    }

    /**
     * Keys here must match those read back in onCreate. Only the document fields are saved; the
     * profile and the item list are fetched again because onCreateView runs again after
     * re-creation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("customerName", customerName)
        outState.putString("documentID", documentID)
        outState.putString("documentNo", documentNo)
        outState.putString("documentRemark", documentRemark)
        outState.putString("documentStatus", documentStatus)
        outState.putString("deliveryDate", deliveryDate)
    }

    /**
     * Inflates the layout, builds the handlers, binds the views, then starts the fetch. The order
     * matters: retrieveProfile has to fill userId, userSession and companyStr before
     * retrieveItemHistoryAsync copies them into the request body.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent; the window size comes from onCreateDialog and onStart
        // instead.
        val rootView = inflater.inflate(R.layout.dialog_fragment_document_history, null)
        rootView.setBackgroundColor(resources.getColor(R.color.white))

        /*  initialize fields  */
        context = requireContext()
        activity = requireActivity()
        handlerUtilities = HandlerUtilities(context, activity)
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerFiles = HandlerFiles(context, activity)

        /*  assign variables to fields  */
        progressIndicator = rootView.findViewById(R.id.progress_indicator)
        dialogFrame = rootView.findViewById(R.id.dialog_frame)
        coverFrame = rootView.findViewById(R.id.cover_frame)
        closeButton = rootView.findViewById(R.id.button_close)
        closeButton.setOnClickListener { view: View? -> dismiss() }
        docNo = rootView.findViewById(R.id.document_no)
        docStatus = rootView.findViewById(R.id.document_status)
        docNo.text = documentNo;
        docStatus.text = documentStatus;

        // Document Information
        infoButton = rootView.findViewById(R.id.button_info)
        // Each tap builds a new indefinite snackbar pinned to the top of dialogFrame, with padding
        // and background removed so the inflated info view fills it; the cover frame stays visible
        // until that view's dismiss button is pressed.
        infoButton.setOnClickListener {
            coverFrame.visibility = View.VISIBLE
            snackbar = Snackbar.make(dialogFrame, "", Snackbar.LENGTH_INDEFINITE)
            val customView: View = layoutInflater.inflate(R.layout.view_picking_document_info, null)
            val custName: TextView = customView.findViewById(R.id.customer_name)
            custName.text = customerName
            val rem: TextView = customView.findViewById(R.id.remark)
            rem.text = documentRemark
            val dismissButton: Button = customView.findViewById(R.id.dismiss_button)
            val snackbarView = snackbar!!.view as FrameLayout
            val params = snackbarView.layoutParams as FrameLayout.LayoutParams
            params.gravity = Gravity.TOP
            snackbarView.layoutParams = params
            snackbarView.setPadding(0, 0, 0, 0)
            snackbarView.setBackgroundColor(Color.TRANSPARENT) // or any other transparent color

            // Inserted at index 0 so the custom view comes before the snackbar's own child views.
            snackbarView.addView(customView, 0)

            snackbar!!.animationMode = Snackbar.ANIMATION_MODE_FADE
            snackbar!!.show()

            dismissButton.setOnClickListener {
                coverFrame.visibility = View.GONE
                snackbar!!.dismiss()
            }
        }

        // Box & Box Code
        totalBoxQuantity = rootView.findViewById(R.id.total_box_qty)
        // Placeholders until the response arrives; an empty box code shows as "[]".
        boxCode = rootView.findViewById(R.id.box_code)
        totalBoxQuantity.text = "0"
        totalBoxStr = "0";
        boxCode.text = "[]"
        boxCodeStr = "";

        // Items List
        itemRecyclerView = rootView.findViewById(R.id.recycle_view)
        // A fresh list each time the view is created, so rows from an earlier view are not kept;
        // the adapter receives this exact instance.
        itemArrayList = ArrayList()
        itemAdapter = ItemAdapter(itemArrayList, context, activity, this)
        val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        itemRecyclerView.layoutManager = verticalLayoutManager
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        itemRecyclerView.adapter = itemAdapter;

        retrieveProfile();
        retrieveItemHistoryAsync();

        return rootView
    }


    /**
     * Reads the first row of the local user table. Values are taken only when IS_LOGIN is "YES";
     * an empty table or a logged-out row leaves the three fields at their previous values, which
     * are empty on a new instance. The cursor is closed afterwards.
     */
    private fun retrieveProfile() {
        val checkCursor: Cursor = handlerDatabase.getAllData("user")
        if (checkCursor.count > 0) {
            if (checkCursor.moveToFirst()) {
                if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                    userId =
                        checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                    userSession =
                        checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                    companyStr =
                        checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
                }
            }
        }
        checkCursor.close()
    }


    /**
     * Posts the document id with the session data and fills the header and item list from the
     * reply. The progress bar shown here is hidden only in the final UI-thread block, which runs
     * whether the rows parsed, the session failed or a JSONException stopped parsing.
     */
    private fun retrieveItemHistoryAsync() {
        progressIndicator.visibility = View.VISIBLE;
        // The rows are parsed into a list of this request's own; they replace the list, and the
        // adapter is told, on the UI thread when the request finishes.

        // create file url
        val urlStr: String =
            resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + resources.getString(
                R.string.api_url_warehouse
            ) + "list_item_history.php"
        // Body fields company, user_id, session_token and header_id, all strings.
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("header_id", documentID)

        // Launched in the fragment's lifecycleScope on the IO dispatcher, so the blocking HTTP
        // call stays off the main thread and the coroutine is cancelled along with that lifecycle.
        lifecycleScope.launch(context = Dispatchers.IO) {
            val result = handlerApi.httpPostJson(urlStr, postData)
            // Only the element at index 1 of the result is used, as the JSON body.
            val contentStr: String = result[1]
            val loaded: ArrayList<ItemArrayList> = ArrayList()

            try {
                // The reply must hold a session object; its status decides between filling the
                // list and logging the user out.
                val contentObject = JSONObject(contentStr)
                val sessionJson: JSONObject = contentObject.getJSONObject("session")
                if (sessionJson.getString("status") == "YES") {
                    val pickingHeaderObject: JSONObject = contentObject.getJSONObject("picking_header");

                    // The header values go out in their own UI-thread post, so they can appear
                    // before the rows do.
                    activity.runOnUiThread{
                        totalBoxStr = pickingHeaderObject.getString("total_box");
                        boxCodeStr = pickingHeaderObject.getString("box_code");

                        totalBoxQuantity.text = totalBoxStr
                        boxCode.text = "[${boxCodeStr}]"
                    }

                    val pickingItemArray : JSONArray = contentObject.getJSONArray("picking_item_list");
                    for (i in 0 until pickingItemArray.length()){
                        val pickingItemObject: JSONObject = pickingItemArray.getJSONObject(i);
                        // Spaces are removed from the batch before it is stored, so "A 12 3"
                        // becomes "A123"; onBindViewHolder later parses this value as a yyyy-MM-dd
                        // date when it is not blank or "0000-00-00".
                        var itemBatchStr = pickingItemObject.getString("item_batch");
                        itemBatchStr = itemBatchStr.replace(" ","")
                        // These rows go into the adapter's list, and appear, only on the UI
                        // thread at the end.
                        loaded.add(
                            ItemArrayList(
                                pickingItemObject.getString("item_id"),
                                pickingItemObject.getString("item_stock_code"),
                                pickingItemObject.getString("item_stock_name"),
                                pickingItemObject.getString("item_scan_code"),
                                itemBatchStr,
                                pickingItemObject.getString("item_uom"),
                                pickingItemObject.getString("item_original_quantity"),
                                pickingItemObject.getString("item_quantity"),
                                pickingItemObject.getString("item_status"),
                                pickingItemObject.getString("item_rack"),
                                pickingItemObject.getString("item_tag"),
                                pickingItemObject.getString("item_discount_applied"),
                            )
                        );
                    }
                } else {
                    // Any status other than "YES" blanks every profile column and sets IS_LOGIN to
                    // "NO" in the local user row, so the next retrieveProfile finds no logged-in
                    // user. loaded stays empty, so the list is cleared at the end.
                    val contentValues: ContentValues = ContentValues()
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
                    activity.runOnUiThread{
                        Toast.makeText(
                            context,
                            sessionJson.getString("message"),
                            Toast.LENGTH_SHORT
                        ).show()
                        // The server's message shows as a toast; 1000 ms later the splash activity
                        // is started and the host activity is finished.
                        Handler(Looper.getMainLooper())
                            .postDelayed({
                                val intent = Intent(context, ActivitySplash::class.java)
                                startActivity(intent)
                                activity.finish()
                            }, 1000)
                    }
                }
            } catch (e: JSONException) {
                // On a JSONException the rows already parsed stay in loaded and are still shown by
                // the block below; a missing session, header or item list leaves it empty.
                e.printStackTrace()
            }

            // Replaces the shared list's contents in place and tells the adapter to rebind every
            // row, then hides the progress bar.
            activity.runOnUiThread {
                itemArrayList.clear()
                itemArrayList.addAll(loaded)
                itemAdapter.notifyDataSetChanged()
                progressIndicator.visibility = View.GONE;
            }
        }
    }

    /**
     * Uses the fragment's theme, a transparent window background and a full-screen window, so the
     * layout's own frames define what is visible.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), theme)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return dialog
    }

    /**
     * Sets the window to full width and height again each time the dialog starts; nothing is done
     * when no dialog exists.
     */
    override fun onStart() {
        super.onStart()
        val dialog = getDialog()
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.setLayout(width, height)
        }
    }


    /* Custom Adapters */
    private class ItemAdapter(
        private val list: ArrayList<ItemArrayList>,
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment
    ) : RecyclerView.Adapter<ItemAdapter.MyViewHolder>() {

        /**
         * dataSet is the very list passed in, so changes made to the fragment's itemArrayList,
         * followed by notifyDataSetChanged, are what this adapter draws.
         */
        private var dataSet: ArrayList<ItemArrayList> = list;
        /**
         * Each holder inflates one item row layout for the parent without attaching it, and looks
         * up its views once in init.
         */
        class MyViewHolder (inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_delivery_picking_item, parent, false)) {
            var itemCard: MaterialCardView? = null
            var itemIndex: TextView? = null
            var itemTag: TextView? = null
            var stockCode: TextView? = null
            var stockName: TextView? = null
            var rackCode: TextView? = null
            var itemDefaultQuantity: TextView? = null
            var itemPickQuantity: TextView? = null
            var batchCode: EditText? = null;

            init {
                itemCard = itemView.findViewById(R.id.item_card)
                itemIndex = itemView.findViewById(R.id.item_index)
                itemTag = itemView.findViewById(R.id.item_tag)
                stockCode = itemView.findViewById(R.id.item_code)
                stockName = itemView.findViewById(R.id.item_name)
                batchCode = itemView.findViewById(R.id.item_batch)
                rackCode = itemView.findViewById(R.id.item_rack)
                itemDefaultQuantity = itemView.findViewById(R.id.item_base_quantity)
                itemPickQuantity = itemView.findViewById(R.id.item_picked_quantity)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater: LayoutInflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }


        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            var currentColor: Int = Color.TRANSPARENT;
            // Rows are numbered from 1: position 0 shows "1".
            val idx: Int = position + 1;
            holder.itemIndex?.text = "${idx}"
            holder.itemTag?.text = dataSet[position].tag
            holder.stockCode?.text = dataSet[position].stockCode
            holder.stockName?.text = dataSet[position].stockName
            holder.rackCode?.text = dataSet[position].rack
            // Quantities keep the server's string form, joined to the unit with a space, so "5"
            // and "BOX" give "5 BOX".
            holder.itemDefaultQuantity?.text =
                "${dataSet[position].originalQuantity} ${dataSet[position].uom}"
            holder.batchCode?.setText(dataSet[position].batch)
            Log.e("BATCH", dataSet[position].batch)
            // Blank batches and the all-zero date are left uncoloured. For a dated batch, today is
            // formatted and parsed back so its time of day is dropped; a batch date after today
            // gets the primary colour, and one equal to or before today gets red. If today is the
            // 10th, a batch dated the 11th is primary and one dated the 10th is red.
            if(dataSet[position].batch.isNotBlank() && dataSet[position].batch != "0000-00-00") {
                val sdf1 = SimpleDateFormat("yyyy-MM-dd");
                val sdf = SimpleDateFormat("yyyy-MM-dd");
                val currentDate = sdf.parse(sdf1.format(Date()));
                val docDate = sdf.parse(dataSet[position].batch);
                if (!docDate.before(currentDate) && !docDate.equals(currentDate)) {
                    holder.batchCode?.setTextColor(fragment.resources.getColor(R.color.primary))
                } else {
                    holder.batchCode?.setTextColor(fragment.resources.getColor(R.color.red))
                }
            }


            currentColor = ContextCompat.getColor(context, android.R.color.transparent);

            // Only status "PICKED" tints the card with primary20 and shows the scanned quantity;
            // every other status resets the tint to transparent and clears the text, so a recycled
            // holder keeps neither from its previous row.
            if(dataSet[position].status == "PICKED"){
                currentColor = ContextCompat.getColor(context, R.color.primary20);
                holder.itemPickQuantity?.text =
                    "${dataSet[position].scanQuantity} ${dataSet[position].uom}"
                holder.itemCard?.backgroundTintList =  ColorStateList.valueOf(currentColor)
            }
            else {
                currentColor = ContextCompat.getColor(context, android.R.color.transparent);
                holder.itemPickQuantity?.text =  ""
                holder.itemCard?.backgroundTintList =  ColorStateList.valueOf(currentColor)
            }


            holder.itemCard?.setOnClickListener {

            }

            // Returning true marks the long press as handled.
            holder.itemCard?.setOnLongClickListener {
                true
            }
        }
        /**
         * Counts the shared list, so it is zero until the response has been applied.
         */
        override fun getItemCount(): Int {
            return dataSet.size
        }
    }

    /**
     * One item row as received from the server, every value kept as a string in the order the
     * reply's item fields are read; batch is stored with its spaces removed.
     */
    class ItemArrayList (
        var id: String,
        var stockCode: String,
        var stockName: String,
        var scanCode: String,
        var batch: String,
        var uom: String,
        var originalQuantity: String,
        var scanQuantity: String,
        var status: String,
        var rack: String,
        var tag: String,
        var discountApplied: String
    )

}
