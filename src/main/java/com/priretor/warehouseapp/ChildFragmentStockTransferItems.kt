/*
 * Keeps the list of items for a stock transfer, shows them in a RecyclerView and turns them into a
 * JSON array for the parent screen. The add button sends a CHECK_CONDITION map to the parent
 * callback. setVendorWarehouse opens the inventory picker with this fragment as its callback, and
 * each pick returns as a JSON string to sendResultValue, which appends a row. Tapping a row opens
 * a dialog that changes its unit of measure and quantity in place. The fragment and the adapter
 * share one list object, so checkStatus, generateItems and clearData all act on the rows the user
 * sees.
 */
package com.priretor.warehouseapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priretor.warehouseapp.classes.HandlerApi
import com.priretor.warehouseapp.classes.HandlerDatabase
import com.priretor.warehouseapp.classes.HandlerUtilities
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.MaterialAutoCompleteTextView

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.util.Locale

/**
 * parentResultCallback defaults to null and is dereferenced with !! in the add button listener, so
 * a fragment built without a callback and never restored throws when the button is pressed.
 */
class ChildFragmentStockTransferItems(var parentResultCallback: PResultCallback? = null) : Fragment(), PResultCallback {
    /**
     * onCreateView replaces this list and passes the new instance to the adapter, so adds and
     * clears made here are what the adapter displays.
     */
    private var itemArrayList = arrayListOf<ItemArrayList>()
    private lateinit var itemRecyclerView: RecyclerView
    private lateinit var itemAdapter: ItemAdapter

    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerApi: HandlerApi

    /**
     * context and activity are only set in onCreateView, so checkStatus and the adapter's dialogs
     * need the view to have been created first.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    /**
     * This fragment is passed to the inventory dialog so that a picked item comes back through
     * sendResultValue(String).
     */
    private lateinit var myResultCallback: PResultCallback

    private var fragmentFrame: FrameLayout? = null
    private lateinit var addItemButton: MaterialButton

    // User Information
    private var userId: String = ""
    private var userSession: String = ""
    private var companyStr: String = ""

    // Selected vendor and warehouse
    private var selectedVendor: String = ""
    /**
     * These hold the values from the last setVendorWarehouse call, and clearData resets both to
     * empty strings.
     */
    private var selectedWarehouse: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system (rotation, process restore) through the empty constructor: the
        // callback is the stock transfer screen that holds this tab.
        if (savedInstanceState != null) {
            // The cast throws ClassCastException if the parent fragment is null or does not
            // implement PResultCallback.
            parentResultCallback = parentFragment as PResultCallback
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.child_fragment_stock_transfer_items, null)

        context = requireContext()
        activity = requireActivity()
        myResultCallback = this

        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)

        addItemButton = view.findViewById(R.id.add_item_button)
        addItemButton.setOnClickListener {
            // The map carries only CHECK_CONDITION=YES, and the parent decides what follows from
            // it.
            val tempMap = HashMap<String, String>()
            tempMap["CHECK_CONDITION"] = "YES"
            parentResultCallback!!.sendResultValue(tempMap)
        }

        itemRecyclerView = view.findViewById(R.id.recycler_view)
        // A fresh list here means every new view starts with no items.
        itemArrayList = ArrayList()
        itemAdapter = ItemAdapter(itemArrayList, context, activity, this)
        itemRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        itemRecyclerView.adapter = itemAdapter

        retrieveProfile()

        return view
    }

    /**
     * The user fields keep their empty defaults unless the user table has a first row whose
     * IS_LOGIN is "YES". getColumnIndexOrThrow throws IllegalArgumentException if a column is
     * missing.
     */
    private fun retrieveProfile() {
        val checkCursor: Cursor = handlerDatabase.getAllData("user")
        if (checkCursor.count > 0) {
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
     * Returns false and shows a toast when no item has been added, and true otherwise.
     */
    fun checkStatus(): Boolean {
        var isFilled = true

        if (itemArrayList.size == 0) {
            isFilled = false
            Toast.makeText(context, "Please add item", Toast.LENGTH_SHORT).show()
        }

        return isFilled
    }

    @Throws(JSONException::class)
    fun generateItems(): JSONArray {
        val tempArray = JSONArray()

        for (i in itemArrayList.indices) {
            val tempObject = JSONObject()
            tempObject.put("stock_code", itemArrayList[i].code,)
            tempObject.put("stock_name", itemArrayList[i].name,)
            tempObject.put("batch", itemArrayList[i].batch,)
            tempObject.put("uom", itemArrayList[i].uom,)
            tempObject.put("uom_conversion", itemArrayList[i].rate)
            tempObject.put("quantity", itemArrayList[i].quantity.toString())
            tempObject.put("unit_cost", String.format(Locale.ROOT, "%.2f", itemArrayList[i].unitPrice))
            tempObject.put("total_cost", String.format(Locale.ROOT, "%.2f", itemArrayList[i].totalAmount))
            tempArray.put(tempObject)
        }

        return tempArray
    }

    fun clearData() {
        selectedVendor = ""
        selectedWarehouse = ""

        itemArrayList.clear()
        // Every row is removed at once, so the whole adapter is refreshed rather than each removal
        // being notified.
        itemAdapter.notifyDataSetChanged()
    }

    /**
     * This has to run after onCreateView, because myResultCallback is set there. The picker is
     * shown on the child fragment manager under the tag "PRODUCT".
     */
    fun setVendorWarehouse(vendorStr: String, warehouseStr: String) {
        selectedVendor = vendorStr
        selectedWarehouse = warehouseStr

        // init dialog fragment
        val dataBottomFragment = DialogFragmentInventory.newInstance(myResultCallback, selectedVendor, selectedWarehouse)
        dataBottomFragment.show(this.childFragmentManager, "PRODUCT")
    }

    override fun sendResultValue(value: String) {
        Log.w("ITEM", value)
        // An empty string is ignored. A missing key makes getString throw JSONException, which is
        // caught and logged, and no row is added. A non-numeric unit_price, quantity or
        // total_amount throws NumberFormatException, which this catch does not cover.
        if (value != "") {
            try {
                val tempObject = JSONObject(value)
                val id = tempObject.getString("id")
                val code = tempObject.getString("code")
                val name = tempObject.getString("name")
                val scanCode = tempObject.getString("scan_code")
                val batch = tempObject.getString("batch")
                val uom = tempObject.getString("uom")
                val rate = tempObject.getString("rate")
                val unitPrice = tempObject.getString("unit_price").toFloat()
                val quantity = tempObject.getString("quantity").toInt()
                val totalAmount = tempObject.getString("total_amount").toFloat()
                val uoms = tempObject.getJSONArray("uoms")

                itemArrayList.add(ItemArrayList(id, code, name, scanCode, batch, uom, rate, unitPrice, quantity, totalAmount, uoms))
                // The new row is always appended last, so only that index is notified.
                itemAdapter.notifyItemInserted(itemArrayList.size - 1)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The map and list results carry nothing for this tab and are ignored.
     */
    override fun sendResultValue(value: HashMap<String, String>) {}
    override fun sendResultValue(value: ArrayList<String>) {}

    private class ItemAdapter(private val list: ArrayList<ItemArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment) :
        RecyclerView.Adapter<ItemAdapter.MyViewHolder>() {
        private var dataSet: ArrayList<ItemArrayList> = ArrayList()

        init {
            // dataSet is the fragment's own list object, not a copy.
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // The shown index is 1-based.
            holder.itemIndex?.text = "" + (position + 1)
            holder.stockCode?.text = dataSet[position].code
            holder.stockName?.text = dataSet[position].name
            // Shows the quantity followed by the unit code, for example "5 BOX".
            holder.itemTotalQuantity?.text = dataSet[position].quantity.toString() + " " + dataSet[position].uom
            // Without a locale, this uses the device locale and may show a comma as the decimal
            // separator, unlike the Locale.ROOT strings in generateItems.
            holder.itemTotalCost?.text = String.format("%.2f", dataSet[position].totalAmount,)
            holder.batchCode?.setText(dataSet[position].batch)
            holder.itemCard?.setOnClickListener {
                updateAmount(position)
            }
            // The long click is consumed by returning true, and nothing else happens.
            holder.itemCard?.setOnLongClickListener {
                true
            }
        }

        /**
         * Works on local copies of the row's rate, quantity and total, and writes them back only
         * when Add is pressed. For example, unit rate 12, typed quantity 3 and unit price 2.5 give
         * totalQuantity 36 and totalPrice 90. The row then stores quantity 36, rate "12.00" and
         * total 90.0.
         */
        fun updateAmount(position: Int) {
            var uomRate: Float = dataSet[position].rate.toFloat()
            var totalPrice = dataSet[position].totalAmount
            val costPrice = dataSet[position].unitPrice
            var totalQuantity: Float = dataSet[position].quantity.toFloat()

            val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
            val inflater: LayoutInflater = fragment.layoutInflater

            val view: View = inflater.inflate(R.layout.dialog_inventory, null)
            dialogBuilder.setView(view)

            val itemNameText = view.findViewById<TextView>(R.id.item_name)
            itemNameText.text = dataSet[position].name

            val quantityEditText = view.findViewById<EditText>(R.id.item_quantity)

            // selectedUom stays 0, the first entry, when no unit code matches the row's uom. An
            // empty uoms array leaves no entry 0 for the preselection below.
            var selectedUom = 0
            val uomList: ArrayList<Globe> = ArrayList()
            val uomArray = dataSet[position].uoms
            for (i in 0 until uomArray.length()) {
                val uomObject = uomArray.getJSONObject(i)
                val rate = uomObject.getString("rate")
                val code = uomObject.getString("code")
                // Each unit's rate goes into the entry's first argument, which the click listener
                // reads back as id.
                uomList.add(Globe(rate, code))
                if (dataSet[position].uom == uomObject.getString("code")) {
                    selectedUom = i
                }
            }

            val uomSelect = view.findViewById<MaterialAutoCompleteTextView>(R.id.item_uom)
            val uomAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, uomList)
            uomSelect.setAdapter(uomAdapter)

            uomSelect.setOnItemClickListener { parent: AdapterView<*>, clickedView: View, index: Int, rowId: Long ->
                run {
                    val cpy = uomAdapter.getItem(index)
                    // The new rate always replaces uomRate, but the totals are recalculated only
                    // when the quantity field holds a number.
                    uomRate = cpy!!.id.toFloat()
                    // Totals can only be recalculated once a quantity has been entered
                    if (quantityEditText.text.toString().toFloatOrNull() != null) {
                        totalQuantity = (quantityEditText.text.toString().toFloat().plus(0F)).times(uomRate)
                        totalPrice = totalQuantity.times(costPrice)
                    }
                }
            }

            // Passing false stops the dropdown from filtering on this text. Setting the text does
            // not fire the item click listener, so uomRate stays the row's stored rate until
            // another unit is picked.
            uomSelect.setText(uomSelect.adapter.getItem(selectedUom).toString(), false)

            quantityEditText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Clearing the field, or a start that is not a number yet (a lone "."), leaves
                    // the last computed totals in place.
                    if (s.toString().toFloatOrNull() != null) {
                        val temp = s.toString().toFloat().plus(0F)
                        // The typed quantity is multiplied by the unit rate, so the stored
                        // quantity is in converted units, not in the units typed.
                        totalQuantity = uomRate.times(temp)
                        totalPrice = totalQuantity.times(costPrice)
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })

            val addBtn: Button = view.findViewById(R.id.button_add)
            val cancelBtn: Button = view.findViewById(R.id.button_cancel)

            val dialog: AlertDialog = dialogBuilder.create()
            dialog.show()

            addBtn.setOnClickListener {
                // Without any edit, the stored quantity and total are written back unchanged, but
                // the rate is still reformatted. A lone "." or "-" is no quantity.
                if (quantityEditText.text.toString().toFloatOrNull() != null && uomSelect.text.toString() != "") {
                    dataSet[position].uom = uomSelect.text.toString()
                    dataSet[position].rate = String.format(Locale.ROOT, "%.2f", uomRate)
                    // toInt truncates, so a converted quantity of 2.5 is stored as 2. The total is
                    // rounded to two decimals by formatting and parsing it back, and Locale.ROOT
                    // keeps the dot that toFloat needs.
                    dataSet[position].quantity = totalQuantity.toInt()
                    dataSet[position].totalAmount = String.format(Locale.ROOT, "%.2f", totalPrice).toFloat()
                    notifyItemChanged(position)
                    dialog.dismiss()
                } else {
                    Toast.makeText(context, "Please fill in all fields", Toast.LENGTH_SHORT).show()
                }
            }

            // Cancel discards the local copies and leaves the row unchanged.
            cancelBtn.setOnClickListener { dialog.dismiss() }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Inflates view_stock_out_item and caches its views once per holder. The fields are
         * nullable because findViewById returns null for an id the layout lacks.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.view_stock_out_item, parent, false)) {
            var itemCard: MaterialCardView? = null
            var itemIndex: TextView? = null
            var stockCode: TextView? = null
            var stockName: TextView? = null
            var batchCode: EditText? = null
            var itemTotalQuantity: TextView? = null
            var itemTotalCost: TextView? = null

            init {
                itemCard = itemView.findViewById(R.id.item_card)
                itemIndex = itemView.findViewById(R.id.item_index)
                stockCode = itemView.findViewById(R.id.item_code)
                stockName = itemView.findViewById(R.id.item_name)
                batchCode = itemView.findViewById(R.id.item_batch)
                itemTotalQuantity = itemView.findViewById(R.id.item_total_quantity)
                itemTotalCost = itemView.findViewById(R.id.item_total_price)
            }
        }
    }

    /**
     * rate is kept as a string and parsed with toFloat in updateAmount, so it must hold a number.
     * uoms holds objects with "rate" and "code" keys, which the edit dialog reads.
     */
    internal class ItemArrayList(
        var id: String,
        var code: String,
        var name: String,
        var scanCode: String,
        var batch: String,
        var uom: String,
        var rate: String,
        var unitPrice: Float,
        var quantity: Int,
        var totalAmount: Float,
        var uoms: JSONArray
    )
}
