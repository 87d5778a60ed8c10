/*
 * Runs a full-screen dialog where the user verifies the items of one return document and then
 * submits it. newInstance sets the document fields and the parent callback. onCreateView builds
 * the views and reads the logged-in user and the reason list, and onResume then loads the item
 * rows from the server. ItemAdapter shares the fragment's itemArrayList and reaches into the
 * fragment for its credentials, handlers, reasonList and progressIndicator when the user edits a
 * row. Each of the three server calls runs on Dispatchers.IO and changes views only inside
 * runOnUiThread, and a rejected session clears the stored user and opens ActivitySplash.
 */
package com.priretor.warehouseapp

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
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
import android.widget.ArrayAdapter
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
import com.google.android.material.textfield.MaterialAutoCompleteTextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DialogFragmentReturnVerification : DialogFragment() {

    /**
     * Set in onCreateView from requireContext and requireActivity, and shared with the handlers
     * and the adapter, so they are only usable once the view exists.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerFiles: HandlerFiles

    /**
     * Receives "REFRESH" from onDismiss. It is set by newInstance, or by onCreate when the system
     * re-creates the dialog.
     */
    private lateinit var parentResultCallback: PResultCallback

    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var dialogFrame: FrameLayout
    /**
     * Made visible while the document info snackbar is open and hidden again by that snackbar's
     * dismiss button.
     */
    private lateinit var coverFrame: FrameLayout

    private lateinit var closeButton: ImageButton
    private lateinit var docNo: TextView
    private lateinit var docStatus: TextView

    private lateinit var infoButton: ImageButton
    private lateinit var doneCard: MaterialCardView

    private lateinit var itemRecyclerView: RecyclerView
    private lateinit var itemAdapter: ItemAdapter
    /**
     * The rows shown by itemAdapter. Each row's status decides its card colour, whether the
     * document is marked CHECKING, and whether the done card may submit.
     */
    private var itemArrayList: ArrayList<ItemArrayList> = arrayListOf()

    /**
     * Filled by retrieveProfile from the local user table, sent with every request, and left at
     * their old values when no row is logged in.
     */
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""
    private var customerName = ""
    private var documentID = ""
    private var documentNo = ""
    private var documentRemark = ""
    private var documentInternalRemark = ""
    private var documentStatus = ""

    private var returnDate = ""

    /**
     * Choices for the reason dropdown in returnItemDialog, which reads this list through a cast of
     * the adapter's fragment.
     */
    private val reasonList = arrayListOf<String>()

    /**
     * Holds the document info snackbar so that its dismiss button can close the one the info tap
     * created.
     */
    private var snackbar: Snackbar? = null

    /**
     * A dialog the system re-creates (rotation, process restore) gets back the values newInstance
     * set, and its callback is the FragmentReturnVerification that showed it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            customerName = savedInstanceState.getString("customerName", "")
            documentID = savedInstanceState.getString("documentID", "")
            documentNo = savedInstanceState.getString("documentNo", "")
            documentRemark = savedInstanceState.getString("documentRemark", "")
            documentInternalRemark = savedInstanceState.getString("documentInternalRemark", "")
            documentStatus = savedInstanceState.getString("documentStatus", "")
            returnDate = savedInstanceState.getString("returnDate", "")
            parentResultCallback = parentFragment as PResultCallback
        }
    }

    /**
     * Only the document fields are saved. The user credentials are read again in onCreateView, and
     * the callback comes back from parentFragment in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("customerName", customerName)
        outState.putString("documentID", documentID)
        outState.putString("documentNo", documentNo)
        outState.putString("documentRemark", documentRemark)
        outState.putString("documentInternalRemark", documentInternalRemark)
        outState.putString("documentStatus", documentStatus)
        outState.putString("returnDate", returnDate)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.dialog_fragment_return_verification, null)
        view.setBackgroundColor(resources.getColor(R.color.white))

        context = requireContext()
        activity = requireActivity()

        handlerUtilities = HandlerUtilities(context, activity)
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerFiles = HandlerFiles(context, activity)

        progressIndicator = view.findViewById(R.id.progress_indicator)
        dialogFrame = view.findViewById(R.id.dialog_frame)
        coverFrame = view.findViewById(R.id.cover_frame)

        closeButton = view.findViewById(R.id.button_close)
        closeButton.setOnClickListener {
            dismiss()
        }

        docNo = view.findViewById(R.id.document_no)
        docStatus = view.findViewById(R.id.document_status)

        // These values come from newInstance or from the bundle restored in onCreate, both of
        // which run before onCreateView.
        docNo.text = documentNo
        docStatus.text = documentStatus

        infoButton = view.findViewById(R.id.button_info)
        infoButton.setOnClickListener {

            coverFrame.visibility = View.VISIBLE

            // The snackbar gets empty text and no timeout. Its content is replaced by customView,
            // so it stays until the dismiss button closes it.
            snackbar = Snackbar.make(dialogFrame, "", Snackbar.LENGTH_INDEFINITE)

            val customView = layoutInflater.inflate(R.layout.view_picking_document_info, null)

            val custName: TextView = customView.findViewById(R.id.customer_name)
            custName.text = customerName

            val rem: TextView = customView.findViewById(R.id.remark)
            rem.text = documentRemark

            val comt: TextView = customView.findViewById(R.id.comments)
            comt.text = documentInternalRemark

            val dismissButton: Button = customView.findViewById(R.id.dismiss_button)

            // Snackbar's root view is cast to a FrameLayout and pinned to the top with no padding
            // or background, so only the inflated info layout shows.
            val view = snackbar!!.view as FrameLayout
            val params = view.layoutParams as FrameLayout.LayoutParams
            params.gravity = Gravity.TOP
            view.layoutParams = params
            view.setPadding(0, 0, 0, 0)
            view.setBackgroundColor(Color.TRANSPARENT)
            view.addView(customView, 0)

            snackbar!!.animationMode = Snackbar.ANIMATION_MODE_FADE
            snackbar!!.show()

            // This is the only place that hides coverFrame again. Each tap on the info button
            // builds a new snackbar.
            dismissButton.setOnClickListener {
                coverFrame.visibility = View.GONE
                snackbar!!.dismiss()
            }
        }

        // The red tint marks that the document carries a remark or an internal remark worth
        // opening.
        if (documentRemark != "" || documentInternalRemark != "") {
            infoButton.imageTintList = ContextCompat.getColorStateList(context, R.color.dark_red)
        }

        doneCard = view.findViewById(R.id.done_card)
        doneCard.setOnClickListener {
            // Submitting requires every row to be CHECKED. With 4 rows and 3 checked, 3 != 4 shows
            // the toast. With no rows, 0 == 0, so the header is submitted.
            var isDataReady = true
            val checked: List<ItemArrayList> = itemArrayList.filter { it.status == "CHECKED" }
            if (checked.size != itemArrayList.size) {
                Toast.makeText(context, "Please check all item(s) before proceed", Toast.LENGTH_SHORT).show()
                isDataReady = false
            }

            if (isDataReady) {
                updateReturnHeaderAsync()
            }
        }

        itemRecyclerView = view.findViewById(R.id.recycle_view)
        // The adapter keeps this exact list instance (dataSet = list). Later loads only clear and
        // refill it, so assigning a new list after this line would leave the adapter showing the
        // old one.
        itemArrayList = arrayListOf()
        itemAdapter = ItemAdapter(itemArrayList, context, activity, this)

        // A vertical, non-reversed list with default change animations, so notifyItemChanged after
        // an item update animates that card.
        val verticalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        itemRecyclerView.layoutManager = verticalLayoutManager
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        itemRecyclerView.adapter = itemAdapter

        // Both run synchronously before the view is returned. The credentials are therefore in
        // place before onResume sends the first item request.
        retrieveProfile()
        retrieveGeneral()

        return view

    }

    /**
     * Reads only the first row of the user table. It takes USERID, TOKEN and COMPANY only when
     * IS_LOGIN is "YES", and closes the cursor afterwards.
     */
    private fun retrieveProfile() {
        val checkCursor: Cursor = handlerDatabase.getAllData("user")
        if (checkCursor.count > 0) {
            if (checkCursor.moveToFirst()) {
                val isLogin: String = checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN"))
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
     * reason.json must hold a JSON array, because JSONArray throws JSONException otherwise and
     * nothing here catches it. Each element is added as its toString, so a string entry goes in as
     * its text.
     */
    private fun retrieveGeneral() {
        // Cleared first so that building the view again does not repeat the reasons.
        reasonList.clear()
        val reasonString = handlerFiles.readFile("GENERAL", "reason.json")
        val reasonArray = JSONArray(reasonString)
        val length = reasonArray.length()
        for (i in 0 until length) {
            Log.w("REASON", reasonArray[i].toString())
            val reasonString = reasonArray[i].toString()
            reasonList.add(reasonString)
        }
    }

    /**
     * Moves the shown status to CHECKING as soon as one row is CHECKED and never moves it back. It
     * runs after each item load and each item update.
     */
    private fun checkStatus() {
        if (itemArrayList.any { it.status == "CHECKED" }) {
            documentStatus = "CHECKING"
            docStatus.text = documentStatus
        }
    }

    /**
     * Posts a HEADER update with an empty upload_data for documentID. On success the dialog
     * closes; otherwise it stays open with a toast.
     */
    private fun updateReturnHeaderAsync() {

        var isCompleted = false

        progressIndicator.visibility = View.VISIBLE
        // The endpoint is the three api_url string resources joined in order, followed by the
        // script name.
        var urlStr: String = resources.getString(R.string.api_url_main)
        urlStr += resources.getString(R.string.api_url_version)
        urlStr += resources.getString(R.string.api_url_warehouse)
        urlStr += "update_return.php"

        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("type", "HEADER")
        postData.put("header_id", documentID)

        val jsonObject = JSONObject()
        postData.put("upload_data", jsonObject)

        // Logs a copy of the payload with session_token removed, so the token itself is not
        // written to the log.
        Log.w("JSON", JSONObject(postData.toString()).apply { remove("session_token") }.toString())

        lifecycleScope.launch(Dispatchers.IO) {

            // Only the second element of the returned array is used, as the response body.
            val result: Array<String> = handlerApi.httpPostJson(urlStr, postData)
            val contentStr: String = result[1]

            try {

                val contentObject = JSONObject(contentStr)

                val sessionJson = contentObject.getJSONObject("session")
                if (sessionJson.getString("status") == "YES") {

                    val responseJson: JSONObject = contentObject.getJSONObject("data_response")
                    if (responseJson.getString("status") == "YES") {

                        // Written on the IO thread and read by the runOnUiThread block at the end
                        // of this coroutine, which runs after this assignment.
                        isCompleted = true

                        activity.runOnUiThread {
                            Toast.makeText(context, responseJson.getString("message"), Toast.LENGTH_SHORT).show()
                        }

                    } else {
                        activity.runOnUiThread {
                            Toast.makeText(context, responseJson.getString("message"), Toast.LENGTH_SHORT).show()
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

                    // The 1000 ms delay leaves the session message on screen before the splash
                    // activity starts and this activity finishes.
                    activity.runOnUiThread {
                        Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }

                }

            } catch (e: JSONException) {
                // A body that is not the expected JSON only prints the trace. Control still
                // reaches the block below, so the progress bar hides and the dialog stays open.
                e.printStackTrace()
            }

            // Runs on every outcome, including a JSON failure, so the progress bar never stays
            // visible after a finished request.
            activity.runOnUiThread {
                progressIndicator.visibility = View.GONE

                if (isCompleted) {
                    // After success the parent gets "REFRESH" from onDismiss when dismiss() runs.
                    dismiss()
                }
            }

        }

    }

    /**
     * Fetches the item rows for documentID and swaps them into itemArrayList on the UI thread.
     */
    private fun retrieveReturnItemAsync() {
        progressIndicator.visibility = View.VISIBLE

        var urlStr: String = resources.getString(R.string.api_url_main)
        urlStr += resources.getString(R.string.api_url_version)
        urlStr += resources.getString(R.string.api_url_warehouse)
        urlStr += "list_return_item.php"

        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("header_id", documentID)

        Log.w("JSON", JSONObject(postData.toString()).apply { remove("session_token") }.toString())

        lifecycleScope.launch(Dispatchers.IO) {

            // Parsed into this load's own list; itemArrayList is only changed on the UI thread.
            val loaded = ArrayList<ItemArrayList>()
            val result: Array<String> = handlerApi.httpPostJson(urlStr, postData)
            val contentStr: String = result[1]

            try {

                val contentObject = JSONObject(contentStr)

                val sessionJson = contentObject.getJSONObject("session")
                if (sessionJson.getString("status") == "YES") {

                    // getJSONObject throws when return_header is absent, which skips the whole
                    // item list and leaves loaded empty.
                    contentObject.getJSONObject("return_header")
                    val returnItemArray: JSONArray = contentObject.getJSONArray("return_item_list")

                    val length = returnItemArray.length()
                    // Every item needs all ten keys, because getString throws on a missing key. If
                    // the third of five items lacks item_batch, the loop stops there and only the
                    // first two rows are shown.
                    for (i in 0 until length) {
                        val returnItemObject = returnItemArray.getJSONObject(i)
                        // The arguments follow the ItemArrayList constructor order, with
                        // item_scan_code going to scanCode and item_status to status.
                        loaded.add(ItemArrayList(
                            returnItemObject.getString("item_id"),
                            returnItemObject.getString("item_stock_code"),
                            returnItemObject.getString("item_stock_name"),
                            returnItemObject.getString("item_scan_code"),
                            returnItemObject.getString("item_batch"),
                            returnItemObject.getString("item_uom"),
                            returnItemObject.getString("item_quantity"),
                            returnItemObject.getString("item_status"),
                            returnItemObject.getString("item_rack"),
                            returnItemObject.getString("item_reason")
                        ))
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
                        Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                        // Same 1000 ms pause as the header update before the splash screen
                        // replaces this activity.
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

            // Each load replaces the rows, so repeated calls from onResume do not duplicate them.
            activity.runOnUiThread {
                itemArrayList.clear()
                itemArrayList.addAll(loaded)
                itemAdapter.notifyDataSetChanged()
                checkStatus()
                progressIndicator.visibility = View.GONE
            }

        }
    }

    /**
     * Casts fragment to DialogFragmentReturnVerification to reach its reasonList, credentials and
     * progressIndicator, so it only works with that fragment.
     */
    class ItemAdapter(private val list: ArrayList<ItemArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment): RecyclerView.Adapter<ItemAdapter.MyViewHolder>() {

        /**
         * Replaced in init by the list passed in, so the adapter and the fragment share one list
         * instance.
         */
        private var dataSet = arrayListOf<ItemArrayList>()

        init {
            dataSet = list
        }

        /**
         * Looks up the row's views once per inflated holder, so binding only sets their values.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_return_verification_item, parent, false)) {

            var itemCard: MaterialCardView? = null
            var itemIndex: TextView? = null
            var stockCode: TextView? = null
            var stockName: TextView? = null
            var batchCode: EditText? = null
            var reason: EditText? = null
            var rackCode: TextView? = null
            var itemPickQuantity: TextView? = null

            init {
                itemCard = itemView.findViewById(R.id.item_card)
                itemIndex = itemView.findViewById(R.id.item_index)
                stockCode = itemView.findViewById(R.id.item_code)
                stockName = itemView.findViewById(R.id.item_name)
                batchCode = itemView.findViewById(R.id.item_batch)
                reason = itemView.findViewById(R.id.item_reason)
                rackCode = itemView.findViewById(R.id.item_rack)
                itemPickQuantity = itemView.findViewById(R.id.item_picked_quantity)
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // Shown as a 1-based number, so position 0 displays "1".
            holder.itemIndex?.text = "${position + 1}"
            holder.stockCode?.text = dataSet[position].stockCode
            holder.stockName?.text = dataSet[position].stockName
            holder.rackCode?.text = dataSet[position].rack
            // Quantity and unit are joined with a space, so quantity "12" and uom "PCS" show as
            // "12 PCS".
            holder.itemPickQuantity?.text = "${dataSet[position].quantity} ${dataSet[position].uom}"
            holder.batchCode?.setText(dataSet[position].batch)
            holder.reason?.setText(dataSet[position].reason)

            val currentColor = ContextCompat.getColor(context, android.R.color.transparent)
            var newColor = currentColor

            // Both branches set the tint because holders are reused. Without the else branch, a
            // recycled card would keep the previous row's CHECKED colour.
            when (dataSet[position].status) {
                "CHECKED" -> {
                    newColor = ContextCompat.getColor(context, R.color.primary20)
                    holder.itemCard?.backgroundTintList = ColorStateList.valueOf(newColor)
                }
                else -> {
                    newColor = ContextCompat.getColor(context, android.R.color.transparent)
                    holder.itemCard?.backgroundTintList = ColorStateList.valueOf(newColor)
                }
            }

            // The listener captures the position bound here, so the dialog and the update act on
            // the row at that position.
            holder.itemCard?.setOnClickListener {
                returnItemDialog(position)
            }

            // The long click is consumed and does nothing.
            holder.itemCard?.setOnLongClickListener { return@setOnLongClickListener true }

        }

        /**
         * Opens an editor prefilled with the row's quantity, batch and reason. Add sends the
         * values through updatePickingItemAsync.
         */
        fun returnItemDialog(position: Int) {

            val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
            val inflater = fragment.layoutInflater
            val view = inflater.inflate(R.layout.dialog_return_verification_item, null)
            dialogBuilder.setView(view)

            val itemName: TextView = view.findViewById(R.id.item_name)
            val itemUom: TextView = view.findViewById(R.id.item_uom)
            val itemQuantity: EditText = view.findViewById(R.id.item_quantity)

            itemName.text = dataSet[position].stockName
            itemUom.text = dataSet[position].uom
            itemQuantity.setText(dataSet[position].quantity)

            val itemBatch: EditText = view.findViewById(R.id.batch)
            itemBatch.setText(dataSet[position].batch)

            val itemReason: MaterialAutoCompleteTextView = view.findViewById(R.id.reason)
            val adapter: ArrayAdapter<String> = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, (fragment as DialogFragmentReturnVerification).reasonList)
            itemReason.setAdapter(adapter)

            // A linear search for the row's saved reason. The value -1 means it is not in
            // reasonList, so the field stays empty and Add refuses until a reason is picked.
            var selectedPosition = -1
            for (i in 0 until fragment.reasonList.size) {
                if (fragment.reasonList[i] == dataSet[position].reason) {
                    selectedPosition = i
                    break
                }
            }

            if (selectedPosition != -1) {
                // The false argument sets the text without filtering, so the dropdown does not pop
                // open when the dialog appears.
                itemReason.setText(itemReason.adapter.getItem(selectedPosition).toString(), false)
            }

            val addBtn: Button = view.findViewById(R.id.button_add)
            val cancelBtn: Button = view.findViewById(R.id.button_cancel)

            // Add and Cancel live in the custom view rather than being dialog buttons, so the
            // dialog closes only through the explicit dismiss calls below.
            val dialog: AlertDialog = dialogBuilder.create()
            dialog.show()

            addBtn.setOnClickListener {
                // Only checks that the three fields are non-empty. The quantity text is sent as
                // typed, without parsing.
                if (itemQuantity.text.toString() != "" && itemReason.text.toString() != "" && itemBatch.text.toString() != "") {
                    updatePickingItemAsync(position, itemQuantity.text.toString(), itemBatch.text.toString(), itemReason.text.toString())
                    dialog.dismiss()
                } else {
                    Toast.makeText(context, "Please filled in all fields", Toast.LENGTH_SHORT).show()
                }
            }

            cancelBtn.setOnClickListener {
                dialog.dismiss()
            }

        }

        /**
         * Posts an ITEM update for one row. On success it stores the server's status and quantity
         * together with the entered batch and reason, then redraws that row.
         */
        fun updatePickingItemAsync(position: Int, quantity: String, batch: String, reason: String) {
            (fragment as DialogFragmentReturnVerification).progressIndicator.visibility = View.VISIBLE

            var urlStr: String = fragment.resources.getString(R.string.api_url_main)
            urlStr += fragment.resources.getString(R.string.api_url_version)
            urlStr += fragment.resources.getString(R.string.api_url_warehouse)
            urlStr += "update_return.php"

            val postData = JSONObject()
            postData.put("company", fragment.companyStr)
            postData.put("user_id", fragment.userId)
            postData.put("session_token", fragment.userSession)
            postData.put("type", "ITEM")
            postData.put("header_id", fragment.documentID)

            val jsonObject = JSONObject()
            jsonObject.put("item_id", dataSet[position].id)
            jsonObject.put("item_quantity", quantity)
            jsonObject.put("item_reason", reason)
            jsonObject.put("item_batch", batch)
            postData.put("upload_data", jsonObject)

            Log.w("JSON", JSONObject(postData.toString()).apply { remove("session_token") }.toString())

            // Runs in the fragment's lifecycleScope, so the request belongs to the dialog's
            // lifecycle rather than the adapter's.
            fragment.lifecycleScope.launch(Dispatchers.IO) {

                val result: Array<String> = fragment.handlerApi.httpPostJson(urlStr, postData)
                val contentStr: String = result[1]

                try {

                    val contentObject = JSONObject(contentStr)

                    val sessionJson = contentObject.getJSONObject("session")
                    if (sessionJson.getString("status") == "YES") {

                        val responseJson: JSONObject = contentObject.getJSONObject("data_response")
                        if (responseJson.getString("status") == "YES") {

                            activity.runOnUiThread {
                                val returnStatus = responseJson.getString("return_status")
                                val returnQuantity = responseJson.getString("return_quantity")

                                // The status comes from the server, so whether the row turns
                                // CHECKED, and so whether the done card can pass, is decided by
                                // the response.
                                dataSet[position].status = returnStatus
                                dataSet[position].quantity = returnQuantity
                                dataSet[position].reason = reason
                                dataSet[position].batch = batch

                                Toast.makeText(context, "Item Update", Toast.LENGTH_SHORT).show()
                            }

                        } else {
                            activity.runOnUiThread {
                                Toast.makeText(context, responseJson.getString("message"), Toast.LENGTH_SHORT).show()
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
                        fragment.handlerDatabase.updateData(contentValues, "user")

                        activity.runOnUiThread {
                            Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                            Handler(Looper.getMainLooper()).postDelayed({
                                val intent = Intent(context, ActivitySplash::class.java)
                                fragment.startActivity(intent)
                                activity.finish()
                            }, 1000)
                        }

                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // Runs on every outcome, so the row is redrawn and the progress bar hidden even
                // after a rejected update or a JSON failure.
                activity.runOnUiThread {
                    notifyItemChanged(position)
                    fragment.checkStatus()
                    fragment.progressIndicator.visibility = View.GONE
                }

            }

        }

        override fun getItemCount(): Int {
            return dataSet.size
        }
    }

    /**
     * Uses the fragment's theme with a transparent, match-parent window, so the inflated layout
     * fills the screen.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), theme)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // Applied again on each start so the window stays full-screen once it is showing.
            dialog.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the rows on every resume. The reload replaces the list, so rows are not added
        // twice.
        retrieveReturnItemAsync()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Sent on every dismissal, whether from the close button, a successful submit or another
        // way of closing.
        parentResultCallback.sendResultValue("REFRESH")
    }

    /**
     * Every field is a mutable String. The adapter rewrites status, quantity, reason and batch in
     * place after an item update, and quantity stays text as the server sent it.
     */
    class ItemArrayList(var id: String, var stockCode: String, var stockName: String, var scanCode: String, var batch: String, var uom: String, var quantity: String, var status: String, var rack: String, var reason: String)

    /**
     * Must be the only way this dialog is created. parentResultCallback is lateinit and is read in
     * onDismiss, and onCreateView reads documentNo and documentStatus. All of them are set here,
     * before the dialog is shown, and onCreate takes them back when the system re-creates it.
     */
    companion object {
        fun newInstance(
            customerName: String,
            documentID: String,
            documentNo: String,
            documentRemark: String,
            documentInternalRemark: String,
            documentStatus: String,
            returnDate: String,
            parentResultCallback: PResultCallback
        ): DialogFragmentReturnVerification {
            // The values are assigned straight to the instance's fields and are not put in an
            // arguments bundle. onSaveInstanceState is what keeps them.
            val fragmentReturnVerification = DialogFragmentReturnVerification()
            fragmentReturnVerification.customerName = customerName
            fragmentReturnVerification.documentID = documentID
            fragmentReturnVerification.documentNo = documentNo
            fragmentReturnVerification.documentRemark = documentRemark
            fragmentReturnVerification.documentInternalRemark = documentInternalRemark
            fragmentReturnVerification.documentStatus = documentStatus
            fragmentReturnVerification.returnDate = returnDate
            fragmentReturnVerification.parentResultCallback = parentResultCallback
            return fragmentReturnVerification
        }
    }
}
