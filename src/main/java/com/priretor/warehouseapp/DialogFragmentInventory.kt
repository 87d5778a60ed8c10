/*
 * Shows a full-screen dialog that loads a warehouse's inventory from a web API and lists each item
 * with its stock batches. The list can be narrowed by search text, and the user can pick one batch
 * with a quantity and unit of measure, which is sent as a JSON string to the caller's callback
 * before the dialog closes. newInstance supplies the callback and the vendor and warehouse codes.
 * onCreateView builds the handlers and adapter, reads the stored login from the local database,
 * and then posts the inventory request on an IO coroutine. The fragment and adapter share one
 * ArrayList, so loaded rows are written into it in place on the UI thread and the adapter is then
 * told to redraw. If the server reports the session as not valid, the stored user row is blanked
 * and the app restarts at ActivitySplash.
 */
package com.priretor.warehouseapp

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.isVisible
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
import com.google.android.material.textfield.MaterialAutoCompleteTextView

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The dialog needs parentResultCallback set before an item is added, either by newInstance or by
 * onCreate on re-creation, or reading it throws UninitializedPropertyAccessException.
 */
class DialogFragmentInventory : DialogFragment() {

    //INITIALIZE ALL THE CLASSES
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerFiles: HandlerFiles

/**
 * One inventory row as read from the response; stockBalances entries are read for batch, unit_cost
 * and quantity, and uoms entries for rate and code.
 */
class ItemArrayList (
    var id:String, var code:String, var name:String,var scanCode:String,var baseUom:String,var stockBalances: JSONArray,var uoms:JSONArray
)

    // Initialize VIEW - Basic
    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var closeButton: ImageButton

    // Initialize Item - Basic
    private lateinit var itemAdapter: ItemAdapter
    private lateinit var itemRecyclerView: RecyclerView
    private lateinit var productSearch: EditText
    /**
     * After the adapter is built this instance must only be changed in place (clear, addAll),
     * because the adapter keeps the same reference as its unfiltered source.
     */
    private var itemArrayList = arrayListOf<ItemArrayList>()

    // //PRIVATE VAR
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""
    /**
     * vendorCode and warehouseCode come from newInstance or from the saved state in onCreate.
     */
    private var vendorCode = ""
    private var warehouseCode = ""

    //LATEINIT VAR
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    //CALLBACK
    private lateinit var parentResultCallback: PResultCallback




    /**
     * The order matters: the handlers exist before retrieveProfile reads the database, the adapter
     * exists before retrieveInventoryAsync calls notifyDataSetChanged, and the profile is read
     * before the request body is built from it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_fragment_inventory, null)

        // ASSIGN COLOR
        view.setBackgroundColor(resources.getColor(R.color.white))

        // DECLARE ESSENTIAL DATA
        context = requireContext()
        activity = requireActivity()

        // DECLARE CLASSES
        handlerUtilities = HandlerUtilities(context, activity)
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerFiles = HandlerFiles(context, activity)

        progressIndicator = view.findViewById(R.id.progress_indicator)
        closeButton = view.findViewById(R.id.button_close)
        closeButton.setOnClickListener(View.OnClickListener { dismiss() })

        // Index Item
        itemRecyclerView = view.findViewById(R.id.recycle_view)

        //CREATE ARRAY
        itemArrayList = arrayListOf()

        //INITIALIZE ADAPTER
        itemAdapter = ItemAdapter(itemArrayList, context, activity, this)
        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        itemRecyclerView.layoutManager = linearLayoutManager
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        itemRecyclerView.adapter = itemAdapter

        productSearch = view.findViewById(R.id.product_search)
        productSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Each edit starts a new filter pass; the Filter works on a background thread and
                // swaps the adapter's list on the UI thread.
                itemAdapter.getFilter().filter(s.toString())
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        //LOAD THE PROFILE AND THE INVENTORY
        retrieveProfile()
        // retrieveProfile runs first because the request reads userId, userSession and companyStr.
        retrieveInventoryAsync()

        return view
    }
    //INVENTORY LIST ADAPTER
    class ItemAdapter(
        private val list: ArrayList<ItemArrayList>,
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment
    ) : RecyclerView.Adapter<ItemAdapter.MyViewHolder>(), Filterable {


        // DECLARE ARRAYLIST
        private var dataSet = ArrayList<ItemArrayList>()
        /**
         * dataSet is what is displayed; dataSetCopy is the unfiltered source that each search is
         * run against.
         */
        private var dataSetCopy = ArrayList<ItemArrayList>()

        /**
         * Both start as the caller's list, so rows added to that list show up after
         * notifyDataSetChanged as long as no search has replaced dataSet.
         */
        init {
            this.dataSet = list
            this.dataSetCopy = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemAdapter.MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        /**
         * Fills the item's texts and then builds one child view per stock balance entry inside
         * itemHolder; tapping a child opens selectItemDialog for that item and batch.
         */
        override fun onBindViewHolder(holder: ItemAdapter.MyViewHolder, position: Int) {

            holder.productCode?.text = dataSet[position].code
            holder.productName?.text = dataSet[position].name
            holder.productScanCode?.text = dataSet[position].scanCode

            // A recycled holder still holds the batch views of the item it showed before, so they
            // are removed first or rows would pile up.
            holder.itemHolder?.removeAllViews()

            // STORE BATCH BALANCES
            var stockBalances = dataSet[position].stockBalances
            for (i in 0 until stockBalances.length()) {
                val stockObject = stockBalances.getJSONObject(i)

                // INITIALIZE THE VIEW
                val view = fragment.layoutInflater.inflate(R.layout.view_inventory_item, null)

                // //INITIALIZE VIEWHOLDER
                val batchName: TextView = view.findViewById(R.id.item_batch)
                batchName.text = stockObject.getString("batch")

                val batchPrice: TextView = view.findViewById(R.id.item_price)
                batchPrice.text = stockObject.getString("unit_cost")

                val batchQuantity: TextView = view.findViewById(R.id.item_quantity)
                // The quantity text is parsed as a float and truncated toward zero, so "12.75"
                // shows 12; a non-numeric value throws NumberFormatException.
                val tempQty = stockObject.getString("quantity").toFloat().toInt()
                batchQuantity.text = tempQty.toString()

                val batchBaseUom: TextView = view.findViewById(R.id.item_base_uom)
                batchBaseUom.text = dataSet[position].baseUom

                val itemCard: MaterialCardView = view.findViewById(R.id.item_card)
                itemCard.setOnClickListener {
                    // position is the index into dataSet when the row was bound, and
                    // selectItemDialog reads dataSet at that index again.
                    selectItemDialog(position, i)
                }

                holder.itemHolder?.addView(view)
            }
        }

        /**
         * Builds and shows an AlertDialog for one batch. uomRate, totalQuantity and totalPrice are
         * local variables captured by the dropdown and quantity listeners, which keep them
         * current, and the Add button reads them. Example: quantity 3, a unit rate of 12 and a
         * unit_cost of 2.5 give totalQuantity 36 and totalPrice 90.
         */
        @SuppressLint("MissingInflatedId")
        private fun selectItemDialog(position: Int, batchPosition: Int) {
            var stockBalances = dataSet[position].stockBalances
            val selectedStockBalance = stockBalances.getJSONObject(batchPosition)

            // //SETUP DEFAULT DATA
            var uomRate = 1f
            var costPrice = 0f
            var totalQuantity = 1f
            var totalPrice = 0f

            // GET COST PRICE
            costPrice = selectedStockBalance.getString("unit_cost").toFloat()

            // //SETUP DATA
            val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
            val view = fragment.layoutInflater.inflate(R.layout.dialog_inventory, null)
            dialogBuilder.setView(view)

            val itemNameText = view.findViewById<TextView>(R.id.item_name)
            itemNameText.text = dataSet[position].name

            // //DATA QUANTITY
            val quantityEditText = view.findViewById<EditText>(R.id.item_quantity)!!

            // DATA UOM
            val uomList = arrayListOf<Globe>()
            var uomArray = dataSet[position].uoms
            for (i in 0 until uomArray.length()) {
                val stockObject = uomArray.getJSONObject(i)
                // Built with the rate first and the code second; the dropdown listener reads the
                // rate back through cpy.id.
                uomList.add(Globe(stockObject.getString("rate"), stockObject.getString("code")))

                // The first unit's rate is the default, matching the first entry that is shown in
                // the dropdown below.
                if (i == 0) {
                    uomRate = stockObject.getString("rate").toFloat()
                }
            }

            // CALCULATE DEFAULT DATA
            totalQuantity = (quantityEditText.text.toString().toFloat() + 0f) * uomRate
            // The starting total is the converted quantity times the batch cost, for example 1 × 6
            // = 6 base units at 2.00 gives 12.00.
            totalPrice = totalQuantity * costPrice

            // //SELECT THE UOM DROPDOWN
            val uomSelect = view.findViewById<MaterialAutoCompleteTextView>(R.id.item_uom)!!
            val uomAdapter = ArrayAdapter(
                context, android.R.layout.simple_spinner_dropdown_item, uomList
            )
            uomSelect.setAdapter(uomAdapter)
            // Inside this lambda, position is the dropdown index and hides the item position of
            // the outer function. Totals are recomputed only when the quantity field currently
            // parses as a number.
            uomSelect.onItemClickListener =
                AdapterView.OnItemClickListener() { parent, view, position, id ->
                    val cpy = uomAdapter.getItem(position) as Globe
                    uomRate = cpy.id.toFloat()

                    // CALC
                    if (quantityEditText.text.toString().toFloatOrNull() != null) {
                        totalQuantity =
                            (quantityEditText.text.toString().toFloat() + 0f) * uomRate
                        totalPrice = totalQuantity * costPrice
                    }
                }
            // Passing false sets the text without filtering the dropdown. If an item has no uoms
            // entries, getItem(0) throws because the list is empty.
            uomSelect.setText(uomSelect.adapter.getItem(0).toString(), false)

            quantityEditText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // An empty field, or a start that is not a number yet (a lone "."), is skipped,
                    // so the totals keep their last computed values until a number is entered.
                    if (s.toString().toFloatOrNull() != null) {
                        val temp = s.toString().toFloat() + 0f
                        // The typed quantity is scaled by the chosen unit, e.g. "2" with rate 6
                        // gives 12.
                        totalQuantity = uomRate * temp
                        totalPrice = totalQuantity * costPrice
                    }
                }
            })

            // //BUTTON DATA
            val addBtn = view.findViewById<Button>(R.id.button_add)
            val cancelBtn = view.findViewById<Button>(R.id.button_cancel)

            // //BUILD DIALOG
            val dialog = dialogBuilder.create()
            // Add and Cancel are buttons in the custom view rather than builder buttons, so the
            // dialog closes only through the explicit dismiss calls below.
            dialog.show()

            addBtn.setOnClickListener {
                // Both fields must be filled (the quantity with a number, not a lone "." or "-")
                // before a result is sent. Otherwise the dialog stays open and a toast is shown.
                if (quantityEditText.text.toString().toFloatOrNull() != null && uomSelect.text.toString() != "") {
                    val newObject = JSONObject()
                    newObject.put("id", dataSet[position].id)
                    newObject.put("code", dataSet[position].code)
                    newObject.put("name", dataSet[position].name)
                    newObject.put("scan_code", dataSet[position].scanCode)
                    newObject.put("batch", selectedStockBalance.getString("batch"))
                    newObject.put("uom", uomSelect.text.toString())
                    // Locale.ROOT keeps "." as the decimal separator whatever the device locale,
                    // e.g. rate 12 becomes "12.00".
                    newObject.put("rate", String.format(Locale.ROOT, "%.2f", uomRate))
                    newObject.put("unit_price", String.format(Locale.ROOT, "%.2f", costPrice))
                    // The quantity is truncated to a whole number, so 36.9 is sent as "36".
                    newObject.put("quantity", totalQuantity.toInt().toString())
                    newObject.put("total_amount", String.format(Locale.ROOT, "%.2f", totalPrice))
                    newObject.put("uoms", uomArray)
                    // The alert closes first, then the parent receives the JSON string, and then
                    // the whole inventory dialog closes itself.
                    dialog.dismiss()
                    (fragment as DialogFragmentInventory).parentResultCallback.sendResultValue(newObject.toString())
                    (fragment as DialogFragmentInventory).dismiss()
                } else {
                    // The dialog stays open so the user can correct the input.
                    Toast.makeText(context, "Please fill in all fields", Toast.LENGTH_SHORT).show()
                }
            }

            cancelBtn.setOnClickListener {
                dialog.dismiss()
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                /**
                 * Each row is kept if the search text, lowercased with Locale.ROOT, occurs in its
                 * name, code or scanCode; the else-if chain adds a row at most once. Example: "ab"
                 * matches the name "Cable".
                 */
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    var charSearch = constraint.toString()
                    // Worked out apart from dataSet, which publishResults replaces on the UI thread.
                    val filteredList: ArrayList<ItemArrayList>
                    if (charSearch.isEmpty()) {
                        // An empty search hands back the dataSetCopy instance itself, so dataSet
                        // shares the fragment's list again.
                        filteredList = dataSetCopy
                    } else {
                        // //CREATE NEW ARRAY FOR FILTER DATA
                        var resultList = arrayListOf<ItemArrayList>()
                            for (row in dataSetCopy) {
                                if (row.name.lowercase(Locale.ROOT)
                                        .contains(charSearch.lowercase(Locale.ROOT))
                                ) {
                                    resultList.add(row)
                                } else if (row.code.lowercase(Locale.ROOT)
                                        .contains(charSearch.lowercase(Locale.ROOT))
                                ) {
                                    resultList.add(row)
                                } else if (row.scanCode.lowercase(Locale.ROOT)
                                        .contains(charSearch.lowercase(Locale.ROOT))
                                ) {
                                    resultList.add(row)
                                }
                            }
                        filteredList = resultList
                    }
                    val filterResults = FilterResults() //Filter Object
                    filterResults.values = filteredList
                    return filterResults
                }

                /**
                 * Runs on the UI thread; dataSet is swapped for the result and every row is
                 * rebound.
                 */
                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {

                    // //FORCE TO DASET
                    dataSet = results?.values as ArrayList<ItemArrayList>
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * Inflated with attachToRoot false because RecyclerView attaches the item view itself.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_inventory, parent, false)) {

            // //FIND VIEWS
            var productCode : TextView? = null
            var productName : TextView? = null
            var productScanCode: TextView? = null
            var itemHolder: LinearLayout? = null

            // //ASSIGN VIEWS
            init {
                productCode = itemView.findViewById(R.id.product_code)
                productName = itemView.findViewById(R.id.product_name)
                productScanCode = itemView.findViewById(R.id.product_scan_code)
                itemHolder = itemView.findViewById(R.id.item_holder)
            }
        }
    }

    // Retrieve Profile
    private fun retrieveProfile() {
        // Reads the first row of the "user" table, and copies its id, token and company only when
        // IS_LOGIN is "YES". The cursor is closed whether or not a row was found.
        val checkCursor = handlerDatabase.getAllData("user")

        if (checkCursor.count > 0) {
            if (checkCursor.moveToFirst()) {
                val loginStatus = checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN"))

                if (loginStatus == "YES") {
                    userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                    userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                    companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
                }
            }
        }
        checkCursor.close()
    }

    /**
     * Shows the progress bar and empties the list on the calling thread, then posts vendor,
     * warehouse and session data to an endpoint built from three string resources plus
     * "inventory.php".
     */
    private fun retrieveInventoryAsync() {
        progressIndicator.isVisible = true
        itemArrayList.clear()
        itemAdapter.notifyDataSetChanged()
        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + resources.getString(R.string.api_url_warehouse) + "inventory.php"
        var postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("session_token", userSession)
        postData.put("vendor_code", vendorCode)
        postData.put("warehouse_code", warehouseCode)

        // USING COROUTINE
        lifecycleScope.launch(Dispatchers.IO) {
            // The element at index 1 of the returned value is parsed below as the JSON body.
            var response = handlerApi.httpPostJson(urlStr, postData)
            val contentStr = response[1]

            try {
                // A malformed body or any missing key throws JSONException, which the catch below
                // handles, leaving the list empty.
                val contentObject = JSONObject(contentStr)
                val sessionJson = contentObject.getJSONObject("session")

                // All rows are parsed before any are published, so one bad row drops the whole
                // load.
                if (sessionJson.getString("status") == "YES") {
                    val inventoryArray = contentObject.getJSONArray("inventory")
                    val loaded = ArrayList<ItemArrayList>()
                    for (i in 0 until inventoryArray.length()) {
                        val inventoryObject = inventoryArray.getJSONObject(i)
                        // Rows go into a list of their own. The list the adapter shares takes them,
                        // and the adapter is told, on the UI thread after the loop.
                        loaded.add(
                            ItemArrayList(
                                inventoryObject.getString("id"),
                                inventoryObject.getString("code"),
                                inventoryObject.getString("name"),
                                inventoryObject.getString("scan_code"),
                                inventoryObject.getString("base_uom"),
                                inventoryObject.getJSONArray("stock_balance"),
                                inventoryObject.getJSONArray("uoms")
                            )
                        )
                    }

                    // The shared list is changed only on the UI thread, where the RecyclerView
                    // reads it.
                    activity.runOnUiThread(java.lang.Runnable {
                        itemArrayList.clear()
                        itemArrayList.addAll(loaded)
                        itemAdapter.notifyDataSetChanged()
                    })

                } else {
                    // The stored user row is blanked and marked IS_LOGIN "NO", so later reads of
                    // the profile find no login.
                    val sqlValuesUser = ContentValues()
                    sqlValuesUser.put("USERID", "")
                    sqlValuesUser.put("USERNAME", "")
                    sqlValuesUser.put("FULLNAME","")
                    sqlValuesUser.put("EMAIL", "")
                    sqlValuesUser.put("CONTACT", "")
                    sqlValuesUser.put("COMPANY", "")
                    sqlValuesUser.put("BRANCH", "")
                    sqlValuesUser.put("WAREHOUSE", "")
                    sqlValuesUser.put("ZONE", "")
                    sqlValuesUser.put("IMAGE", "")
                    sqlValuesUser.put("TOKEN", "")
                    sqlValuesUser.put("FIREBASE", "")
                    sqlValuesUser.put("IS_LOGIN", "NO")
                    handlerDatabase.updateData(sqlValuesUser, "user")

                    activity.runOnUiThread(java.lang.Runnable {
                        Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                        // The 1000 ms delay lets the server's message show before ActivitySplash
                        // starts and this activity finishes.
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    })
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Runs after a successful load, a rejected session or a caught JSONException, so the
            // progress bar is hidden in each of these cases.
            activity.runOnUiThread(java.lang.Runnable {
                progressIndicator.isVisible = false
            })
        }
    }


    /**
     * The transparent background and match-parent size make the dialog fill the screen with the
     * layout's own white background.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), theme)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system (rotation, process restore): the codes come back from the saved
        // state, and the callback is the items tab that showed this dialog.
        if (savedInstanceState != null) {
            vendorCode = savedInstanceState.getString("vendorCode", "")
            warehouseCode = savedInstanceState.getString("warehouseCode", "")
            // The cast throws if there is no parent fragment or it does not implement
            // PResultCallback, so on re-creation the dialog needs such a parent.
            parentResultCallback = parentFragment as PResultCallback
        }
    }

    /**
     * The callback is not saved; onCreate takes it from parentFragment instead.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("vendorCode", vendorCode)
        outState.putString("warehouseCode", warehouseCode)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // Applies the full-screen size again each time the fragment starts.
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    companion object {
        /**
         * Sets parentResultCallback, which onCreate sets again when the system re-creates the
         * dialog. vendorCode and warehouseCode must be set before the view is created, because
         * the inventory request reads them; they are saved with the dialog's state.
         */
        fun newInstance(parentResultCallback: PResultCallback, vendorCode:String, warehouseCode:String): DialogFragmentInventory {
            // The fields are set directly on the instance rather than through a fragment arguments
            // Bundle.
            val f = DialogFragmentInventory()
            f.parentResultCallback = parentResultCallback
            f.vendorCode = vendorCode
            f.warehouseCode = warehouseCode
            return f
        }
    }
}
