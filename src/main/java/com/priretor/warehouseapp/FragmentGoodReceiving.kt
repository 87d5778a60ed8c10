/*
 * Lets a logged-in user confirm receipt of goods against a purchase order. When the view is
 * created, the fragment reads credentials from the stored user row and loads a vendor list from a
 * local JSON file into the supplier picker. Picking a supplier posts to list_po.php on an IO
 * coroutine, and the reply fills a map from PO id to that PO's item JSON, plus the document-number
 * picker. Picking a document parses that PO's items into itemArrayList, which the nested adapter
 * shows and edits in place through a quantity dialog. Confirming posts each item's id and received
 * quantity to update_po.php and reloads the list on success, while a session status other than YES
 * on either call wipes the stored user row and returns to the splash screen.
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
import android.widget.Button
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

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * State is held in fields rather than passed between methods: selectedSupplier and
 * selectedDocumentNo decide what each request sends, and itemArrayList is the very list object the
 * adapter reads, so after the adapter is built it is only cleared and refilled, never reassigned.
 */
class FragmentGoodReceiving : Fragment() {

    /**
     * Both are set in onCreateView and later used from coroutines through runOnUiThread, for
     * toasts, dialogs and starting the splash activity.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var fragmentFrame: FrameLayout

    /**
     * Built in onCreateView from the context and activity; every network, database and file access
     * in this fragment goes through them.
     */
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles

    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var itemAdapter: ItemAdapter
    private lateinit var itemRecyclerView: RecyclerView
    private lateinit var confirmButton: Button

    private lateinit var supplier: MaterialAutoCompleteTextView
    /**
     * Rebuilt whenever retrieveGeneral runs, from the Globe entries it reads out of vendor.json.
     */
    private lateinit var supplierAdapter: ArrayAdapter<Globe>
    private var supplierList: ArrayList<Globe> = ArrayList()
    /**
     * "0" means no supplier picked yet; the picker listener overwrites it with the chosen entry's
     * id before each list_po request.
     */
    private var selectedSupplier: String = "0"

    private lateinit var documentNo: MaterialAutoCompleteTextView
    private lateinit var documentNoAdapter: ArrayAdapter<Globe>
    private var documentNoList: ArrayList<Globe> = ArrayList()
    /**
     * "0" marks no document chosen: the confirm button refuses to open its dialog while this value
     * is held, and retrievePoAsync resets it to "0" whenever the supplier changes.
     */
    private var selectedDocumentNo: String = "0"

    /**
     * Shared by reference with ItemAdapter, so it must be cleared and refilled rather than
     * replaced; receivedQuantity edits made in the adapter's dialog land here and are exactly what
     * uploadPoAsync sends.
     */
    private var itemArrayList: ArrayList<ItemArrayList> = ArrayList()
    /**
     * Maps each PO id to the raw JSON text of that PO's items array from list_po;
     * retrieveDocumentItem parses only the entry for selectedDocumentNo, on demand.
     */
    private var documentList: HashMap<String, String> = HashMap()

    /**
     * These stay empty until retrieveProfile finds a first user row with IS_LOGIN "YES"; empty
     * values are still sent as they are in every request body.
     */
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""

    /**
     * Views are looked up before retrieveGeneral runs because it attaches the adapter and listener
     * to the supplier field; network requests only start later, from picker and button listeners,
     * after the profile has been read.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_po, null)

        context = requireContext()
        activity = requireActivity()

        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerFiles = HandlerFiles(context, activity)

        fragmentFrame = v.findViewById(R.id.fragment_frame)

        progressIndicator = v.findViewById(R.id.progress_indicator)

        supplier = v.findViewById(R.id.supplier)
        documentNo = v.findViewById(R.id.document_no)

        itemRecyclerView = v.findViewById(R.id.recycler_view)
        // A fresh list is created just before the adapter, so the fragment and the adapter hold
        // the same object from here on.
        itemArrayList = ArrayList()
        itemAdapter = ItemAdapter(itemArrayList, context, activity, this)
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        itemRecyclerView.layoutManager = mLayoutManager
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        itemRecyclerView.adapter = itemAdapter

        confirmButton = v.findViewById(R.id.button_check_in)
        // Confirmation is gated twice: a document must be selected, and then the user must choose
        // Proceed in the dialog before uploadPoAsync sends anything.
        confirmButton.setOnClickListener {
            if (selectedDocumentNo != "0") {
                val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                dialogBuilder.setTitle("Warning")
                dialogBuilder.setMessage("You are about to confirm this document")
                dialogBuilder.setPositiveButton("Proceed") { dialog, _ ->
                    dialog.dismiss()
                    uploadPoAsync()
                }
                dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                }
                val dialog = dialogBuilder.create()
                dialog.show()
            }
            else {
                Toast.makeText(context, "Please select a document before proceed", Toast.LENGTH_SHORT).show()
            }
        }

        retrieveProfile()
        retrieveGeneral()

        return v
    }

    /**
     * Reads only the first row of the user table and copies its credentials only when IS_LOGIN is
     * exactly "YES"; otherwise the fields keep their previous values. getColumnIndexOrThrow throws
     * if a named column is absent from the cursor.
     */
    private fun retrieveProfile() {
        val res: Cursor = handlerDatabase.getAllData("user")

        if (res.count > 0) {
            if (res.moveToFirst()) {
                val isLogin = res.getString(res.getColumnIndexOrThrow("IS_LOGIN"))

                if (isLogin == "YES") {
                    userId = res.getString(res.getColumnIndexOrThrow("USERID"))
                    userSession = res.getString(res.getColumnIndexOrThrow("TOKEN"))
                    companyStr = res.getString(res.getColumnIndexOrThrow("COMPANY"))
                }
            }
        }
        res.close()
    }

    /**
     * Rebuilds supplierList from vendor.json in the GENERAL folder, which must be a JSON array of
     * objects with string id and name fields; for example [{"id":"V1","name":"North"}] yields one
     * entry, and picking it sets selectedSupplier to "V1".
     */
    private fun retrieveGeneral() {
        supplierList.clear()
        val jsonData = handlerFiles.readFile("GENERAL", "vendor.json")

        val jsonArray = JSONArray(jsonData)
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)

            val id = jsonObject.getString("id")
            val name = jsonObject.getString("name")
            supplierList.add(Globe(id, name))
        }

        supplierAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, supplierList)
        supplier.setAdapter(supplierAdapter)
        // Every pick, even a repeat of the current supplier, triggers a fresh PO list request.
        supplier.setOnItemClickListener { _, _, position, _ ->
            val cpy: Globe = supplierAdapter.getItem(position) as Globe
            selectedSupplier = cpy.id
            retrievePoAsync()
        }
    }

    /**
     * Everything before the launch runs on the UI thread and clears the items, the PO map and the
     * document selection, so no item from the previous supplier can be confirmed while the new
     * list loads. The request and the parsing run on Dispatchers.IO inside lifecycleScope, so they
     * are cancelled when the fragment's lifecycle ends.
     */
    private fun retrievePoAsync() {
        progressIndicator.visibility = View.VISIBLE

        itemArrayList.clear()
        itemAdapter.notifyDataSetChanged()
        documentList.clear()
        documentNoList.clear()
        selectedDocumentNo = "0"
        documentNo.setText("")

        // The endpoint is three string resources joined together, followed by the script name.
        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + resources.getString(R.string.api_url_warehouse) + "list_po.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("session_token", userSession)
        postData.put("vendor_code", selectedSupplier)
        // Keep the session token out of the log
        val logData = JSONObject(postData.toString())
        logData.remove("session_token")
        Log.d("TEST", logData.toString())

        lifecycleScope.launch(Dispatchers.IO) {
            // This request's POs are parsed into lists of its own; documentList and documentNoList
            // are only changed on the UI thread.
            val loadedDocuments = HashMap<String, String>()
            val loadedDocumentNos = ArrayList<Globe>()
            // httpPostJson runs on this IO thread, and the second element of its result is read as
            // the reply body.
            val respond = handlerApi.httpPostJson(urlStr, postData)

            val contentStr = respond[1]

            try {
                // The reply is expected to hold session.status, session.message and a po_list of
                // objects with id, document_no and items; any missing key throws JSONException
                // before runOnUiThread is reached, so the lists stay cleared as they were set
                // above.
                val rootJsonObject = JSONObject(contentStr)
                val sessionJsonObject = rootJsonObject.getJSONObject("session")

                if (sessionJsonObject.getString("status") == "YES") {
                    val poJsonArray = rootJsonObject.getJSONArray("po_list")

                    for (i in 0 until poJsonArray.length()) {
                        val poJsonObject = poJsonArray.getJSONObject(i)

                        // The items array is stored as text and parsed only when its document is
                        // picked. If two POs share an id, the map keeps the later one's items,
                        // while the picker still gets one entry for each PO.
                        loadedDocuments.put(poJsonObject.getString("id"), poJsonObject.getJSONArray("items").toString())

                        val id: String = poJsonObject.getString("id")
                        val documentNoStr: String = poJsonObject.getString("document_no")
                        loadedDocumentNos.add(Globe(id, documentNoStr))
                    }

                    // Adapters and listeners touch views, so they are set up on the UI thread and
                    // not on the IO coroutine. This reply's POs replace the lists' contents, so
                    // two overlapping supplier picks do not add up.
                    activity.runOnUiThread {
                        documentList.clear()
                        documentList.putAll(loadedDocuments)
                        documentNoList.clear()
                        documentNoList.addAll(loadedDocumentNos)
                        documentNoAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, documentNoList)
                        documentNo.setAdapter(documentNoAdapter)
                        // The listener is attached again together with the new adapter, so getItem
                        // reads from the list that was just loaded.
                        documentNo.setOnItemClickListener { _, _, position, _ ->
                            val cpy: Globe = documentNoAdapter.getItem(position) as Globe
                            selectedDocumentNo = cpy.id
                            retrieveDocumentItem()
                        }
                        itemAdapter.notifyDataSetChanged()
                    }
                }
                else {
                    // A session status other than YES logs the user out locally: every profile
                    // column is blanked and IS_LOGIN is set to "NO", which retrieveProfile checks
                    // on the next load.
                    val updateData = ContentValues()
                    updateData.put("USERID", "")
                    updateData.put("USERNAME", "")
                    updateData.put("FULLNAME", "")
                    updateData.put("EMAIL", "")
                    updateData.put("CONTACT", "")
                    updateData.put("COMPANY", "")
                    updateData.put("BRANCH", "")
                    updateData.put("WAREHOUSE", "")
                    updateData.put("ZONE", "")
                    updateData.put("IMAGE", "")
                    updateData.put("TOKEN", "")
                    updateData.put("FIREBASE", "")
                    updateData.put("IS_LOGIN", "NO")
                    handlerDatabase.updateData(updateData, "user")

                    activity.runOnUiThread {
                        val responseMessage: String = sessionJsonObject.getString("message")
                        Toast.makeText(context, responseMessage, Toast.LENGTH_SHORT).show()
                        // The one-second delay lets the server's message show before the activity
                        // is replaced by the splash screen.
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            }
            catch (ex: JSONException) {
                // Parse failures are only printed to the log, and control still falls through to
                // hide the progress bar.
                ex.printStackTrace()
            }

            // Reached after both session branches and after a JSONException, so the indicator is
            // hidden once the reply has been handled.
            activity.runOnUiThread {
                progressIndicator.visibility = View.GONE
            }
        }
    }

    /**
     * Sends the whole current itemArrayList, including quantities edited in the adapter's dialog,
     * as the items of header selectedDocumentNo. The body is built on the UI thread before the
     * coroutine starts, so edits made while the request is in flight are not included.
     */
    private fun uploadPoAsync() {
        progressIndicator.visibility = View.VISIBLE

        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + resources.getString(R.string.api_url_warehouse) + "update_po.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("header_id", selectedDocumentNo)

        var tempArray: JSONArray = JSONArray()

        // Each entry carries only id and received_quantity, both as strings; two lines give
        // [{"id":"11","received_quantity":"5"},{"id":"12","received_quantity":"3"}].
        for (i in 0 until itemArrayList.size) {
            var tempObject: JSONObject = JSONObject()
            tempObject.put("id", itemArrayList[i].id)
            tempObject.put("received_quantity", itemArrayList[i].receivedQuantity)

            tempArray.put(tempObject)
        }

        postData.put("items", tempArray)

        // Keep the session token out of the log
        val logData = JSONObject(postData.toString())
        logData.remove("session_token")
        Log.w("JSON", logData.toString())

        lifecycleScope.launch(Dispatchers.IO) {
            val respond = handlerApi.httpPostJson(urlStr, postData)

            val contentStr = respond[1]

            try {
                val rootJsonObject = JSONObject(contentStr)
                val sessionJsonObject = rootJsonObject.getJSONObject("session")

                // There are two status checks: session.status decides whether to log out, then
                // data_response.status decides whether the update itself was accepted.
                if (sessionJsonObject.getString("status") == "YES") {
                    val jsonObject = rootJsonObject.getJSONObject("data_response")

                    if (jsonObject.getString("status") == "YES") {
                        activity.runOnUiThread {
                            Toast.makeText(context, "Confirm completed", Toast.LENGTH_SHORT).show()
                            // Reloading the supplier's PO list also clears the confirmed
                            // document's items and resets the selection, so a document must be
                            // picked again before the next confirm.
                            retrievePoAsync()
                        }
                    }
                    else {
                        activity.runOnUiThread {
                            // When the update is rejected, the server's message is shown as it is,
                            // and the local edits stay in itemArrayList.
                            val responseMessage: String = jsonObject.getString("message")
                            Toast.makeText(context, responseMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                else {
                    val updateData = ContentValues()
                    updateData.put("USERID", "")
                    updateData.put("USERNAME", "")
                    updateData.put("FULLNAME", "")
                    updateData.put("EMAIL", "")
                    updateData.put("CONTACT", "")
                    updateData.put("COMPANY", "")
                    updateData.put("BRANCH", "")
                    updateData.put("WAREHOUSE", "")
                    updateData.put("ZONE", "")
                    updateData.put("IMAGE", "")
                    updateData.put("TOKEN", "")
                    updateData.put("FIREBASE", "")
                    updateData.put("IS_LOGIN", "NO")
                    handlerDatabase.updateData(updateData, "user")

                    activity.runOnUiThread {
                        val responseMessage: String = sessionJsonObject.getString("message")
                        Toast.makeText(context, responseMessage, Toast.LENGTH_SHORT).show()
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            }
            catch (ex: JSONException) {
                ex.printStackTrace()
            }

            activity.runOnUiThread {
                progressIndicator.visibility = View.GONE
            }
        }
    }

    /**
     * Runs on the UI thread from the document picker and parses the stored items text for
     * selectedDocumentNo into itemArrayList. An empty received_quantity falls back to the ordered
     * quantity, so a line with quantity "10" and received_quantity "" shows 10 and sends 10 unless
     * edited. A JSONException stops at the failing item before notifyDataSetChanged, so the items
     * added before it stay in the list but are not redrawn.
     */
    private fun retrieveDocumentItem() {
        itemArrayList.clear()
        val jsonData = documentList[selectedDocumentNo]

        try {
            val jsonArray = JSONArray(jsonData)
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)

                val purchaseQty: String = jsonObject.getString("quantity")
                var receivedQty: String = jsonObject.getString("received_quantity")
                if (receivedQty == "") { receivedQty = purchaseQty }

                val id: String = jsonObject.getString("id")
                val stockCode: String = jsonObject.getString("stock_code")
                val stockName: String = jsonObject.getString("stock_name")
                val batch: String = jsonObject.getString("batch")
                val uom: String = jsonObject.getString("uom")

                itemArrayList.add(ItemArrayList(id, stockCode, stockName, batch, uom, purchaseQty, receivedQty))
            }

            itemAdapter.notifyDataSetChanged()
        }
        catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Shows and edits the fragment's itemArrayList directly, because the constructor list is the
     * same object. Changes the fragment makes appear after a notify call, and quantities changed
     * here are what uploadPoAsync reads.
     */
    private class ItemAdapter (private val list: ArrayList<ItemArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment) : RecyclerView.Adapter<ItemAdapter.MyViewHolder>() {

        /**
         * Inflates view_po_item with attachToRoot false, as RecyclerView expects, and looks up
         * each child view once per holder instead of on every bind.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_po_item, parent, false)) {
            var itemCard: MaterialCardView? = null
            var itemIndex: TextView? = null
            var itemTag: TextView? = null
            var stockCode: TextView? = null
            var stockName: TextView? = null
            var batchCode: EditText? = null
            var itemPurchaseQuantity: TextView? = null
            var itemReceivedQuantity: TextView? = null

            init {
                itemCard = itemView.findViewById(R.id.item_card)
                itemIndex = itemView.findViewById(R.id.item_index)
                itemTag = itemView.findViewById(R.id.item_tag)
                stockCode = itemView.findViewById(R.id.item_code)
                stockName = itemView.findViewById(R.id.item_name)
                batchCode = itemView.findViewById(R.id.item_batch)
                itemPurchaseQuantity = itemView.findViewById(R.id.item_purchase_quantity)
                itemReceivedQuantity = itemView.findViewById(R.id.item_received_quantity)
            }
        }

        /**
         * Replaced by the constructor list in init, so the empty ArrayList created here is never
         * used.
         */
        private var dataSet: ArrayList<ItemArrayList> = ArrayList()

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        /**
         * The index shown is one-based, so position 0 reads "1"; quantities get the unit appended,
         * for example "10" with uom "PCS" shows "10 PCS".
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.itemIndex?.text = "" + (position + 1)
            holder.stockCode?.text = dataSet[position].stockCode
            holder.stockName?.text = dataSet[position].stockName
            holder.itemPurchaseQuantity?.text = dataSet[position].purchaseQuantity + " " + dataSet[position].uom
            holder.itemReceivedQuantity?.text = dataSet[position].receivedQuantity + " " + dataSet[position].uom
            holder.batchCode?.setText(dataSet[position].batch)

            Log.d("DATE", dataSet[position].batch)

            // Batch dates today or earlier are shown in red
            if (dataSet[position].batch != "") {
                // Today is formatted and parsed back through the same yyyy-MM-dd pattern, which
                // drops the time of day, so a batch dated today compares equal and turns red,
                // while one dated tomorrow uses the primary color.
                val sdf1 = SimpleDateFormat("yyyy-MM-dd")
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                val formatted = sdf1.format(Date())
                val currentDate = sdf.parse(formatted)
                val docDate = sdf.parse(dataSet[position].batch)
                val check = docDate.before(currentDate)

                if (check || docDate == currentDate) {
                    holder.batchCode?.setTextColor(fragment.resources.getColor(R.color.red))
                }
                else {
                    holder.batchCode?.setTextColor(fragment.resources.getColor(R.color.primary))
                }
            }

            // Tapping a card opens the quantity dialog for this row; the long-click listener
            // consumes long presses without doing anything.
            holder.itemCard?.setOnClickListener {
                insertReceivedAmount(position)
            }

            holder.itemCard?.setOnLongClickListener {
                return@setOnLongClickListener true
            }
        }

        /**
         * Prefills the field with the row's receivedQuantity parsed as an Int, so "5" shows 5. Add
         * writes the field's text back only when it is non-empty and then redraws that single row;
         * Cancel leaves the item unchanged.
         */
        fun insertReceivedAmount(position: Int) {
            val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
            val inflater = fragment.layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_item_receive, null)
            dialogBuilder.setView(dialogView);

            val itemNameText: TextView = dialogView.findViewById(R.id.item_name)
            itemNameText.text = dataSet[position].stockName

            val itemUom: TextView = dialogView.findViewById(R.id.item_uom)
            itemUom.text = dataSet[position].uom

            val quantityEditText: EditText = dialogView.findViewById(R.id.item_quantity)
            var whatQuantity = dataSet[position].receivedQuantity.toInt()
            quantityEditText.setText("$whatQuantity")

            val addBtn: Button = dialogView.findViewById(R.id.button_add)
            val cancelBtn: Button = dialogView.findViewById(R.id.button_cancel);

            val dialog = dialogBuilder.create()
            dialog.show()

            addBtn.setOnClickListener {
                if (quantityEditText.text.toString() != "") {
                    dialog.dismiss()
                    dataSet[position].receivedQuantity = quantityEditText.text.toString()
                    notifyItemChanged(position)
                }
                else {
                    Toast.makeText(context, "Please do not keep the quantity field empty", Toast.LENGTH_SHORT).show()
                }
            }

            cancelBtn.setOnClickListener {
                dialog.dismiss()
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }
    }

    /**
     * Mutable holder for one PO line. Every value is the string read from the JSON, and after
     * construction only receivedQuantity changes, through the adapter's dialog.
     */
    class ItemArrayList(id: String, stockCode: String, stockName: String, batch: String, uom: String, purchaseQuantity: String, receivedQuantity: String) {
        var id = ""
        var stockCode = ""
        var stockName = ""
        var batch = ""
        var uom = ""
        var purchaseQuantity = ""
        var receivedQuantity = ""

        init {
            this.id = id
            this.stockCode = stockCode
            this.stockName = stockName
            this.batch = batch
            this.uom = uom
            this.purchaseQuantity = purchaseQuantity
            this.receivedQuantity = receivedQuantity
        }
    }
}
