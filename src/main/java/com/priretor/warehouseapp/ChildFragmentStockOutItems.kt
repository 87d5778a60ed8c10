/*
 * Holds the item list of a stock-out form and lets the user add and edit its rows. The add button
 * does not open a picker itself; it sends a request map to parentResultCallback, and
 * setVendorWarehouse opens the inventory dialog with this fragment as the callback. A picked item
 * returns as JSON through sendResultValue(String) and is appended to itemArrayList, the same list
 * instance ItemAdapter renders. Tapping a row opens an edit dialog that rewrites that row in
 * place. checkStatus, generateItems and clearData read or reset the list, and need onCreateView to
 * have run first because they use lateinit fields set there.
 */
package com.priretor.warehouseapp

import android.annotation.SuppressLint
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

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * parentResultCallback receives the add-item request. The class also implements PResultCallback
 * itself so the inventory dialog can hand the chosen item back.
 */
class ChildFragmentStockOutItems(var parentResultCallback: PResultCallback? = null) : Fragment(), PResultCallback {

    /**
     * Both are assigned in onCreateView, so checkStatus, which shows a toast with context, cannot
     * be called before the view exists.
     */
    internal lateinit var context : Context
    internal lateinit var activity : Activity

    /**
     * Always this fragment; it is passed to DialogFragmentInventory as the receiver of the picked
     * item.
     */
    private lateinit var myResultCallback: PResultCallback

    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerUtilities: HandlerUtilities

    private lateinit var itemRecyclerView : RecyclerView
    /**
     * ItemAdapter keeps a reference to this exact list, so rows must be changed in place (add,
     * clear) rather than by assigning a new list after the adapter is built.
     */
    private var itemArrayList = arrayListOf<ItemArrayList>()

    private var userId = ""
    private var userSession = ""
    private var companyStr = ""
    /**
     * Set by setVendorWarehouse and forwarded to the inventory dialog; clearData resets both to
     * "".
     */
    private var selectedVendor = ""
    private var selectedWarehouse = ""

    private var fragmentFrame : FrameLayout? = null
    private lateinit var addItemButton : MaterialButton

    private lateinit var itemAdapter : ItemAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system (rotation, process restore): the screen that holds this tab is
        // its callback again.
        if (savedInstanceState != null) {
            // On re-creation the constructor argument is gone, so the callback is taken from the
            // parent fragment. This requires a parent fragment that implements PResultCallback, or
            // the cast throws.
            parentResultCallback = parentFragment as PResultCallback
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view : View = (inflater.inflate(R.layout.child_fragment_stock_out_items,null))
        // Filled here rather than in a constructor because requireContext and requireActivity only
        // work once the fragment is attached.
        context = requireContext()
        activity = requireActivity()
        myResultCallback = this

        handlerApi = HandlerApi(context,activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context,activity)

        addItemButton = view.findViewById(R.id.add_item_button)
        // Each tap sends a map with CHECK_CONDITION set to YES. The !! throws if no callback was
        // supplied.
        addItemButton.setOnClickListener {
            val tempMap: HashMap<String, String> = hashMapOf()
            tempMap["CHECK_CONDITION"] = "YES"
            parentResultCallback!!.sendResultValue(tempMap)
        }

        itemRecyclerView = view.findViewById(R.id.recycler_view)
        // A fresh list is made before the adapter is built, so the adapter and this fragment share
        // it from here on.
        itemArrayList = arrayListOf()

        // The fragment is passed so the adapter can use its layoutInflater for the edit dialog.
        itemAdapter = ItemAdapter(itemArrayList,context,activity, this)
        val verticalLayoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)
        itemRecyclerView.layoutManager = verticalLayoutManager
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        itemRecyclerView.adapter = itemAdapter

        retrieveProfile()

        return view
    }

    /**
     * Reads the first row of the user table and copies USERID, TOKEN and COMPANY only when
     * IS_LOGIN is YES. With no rows or a logged-out row, the fields keep their previous values.
     */
    private fun retrieveProfile() {
        // Retrieve user profile
        val checkCursor: Cursor = handlerDatabase.getAllData("user")
        if (checkCursor.count > 0 && checkCursor.moveToFirst()) {
            if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
            }
        }
        checkCursor.close()
    }

    /**
     * Only the row count is checked. An empty list shows a toast and returns false, while one or
     * more rows return true whatever their contents.
     */
    fun checkStatus() : Boolean {
        var isFilled = true
        if (itemArrayList.size == 0) {
            isFilled = false
            Toast.makeText(context, "Please add item", Toast.LENGTH_SHORT).show()
        }
        return isFilled
    }

    /**
     * Builds one object per row, in list order. The costs are formatted with Locale.ROOT so the
     * decimal separator is always a dot, for example unitPrice 7.0 becomes "7.00". uom_conversion
     * is the stored rate string, and quantity is sent as text.
     */
    fun generateItems() : JSONArray {
        val tempArray = JSONArray()
        for (i in 0 until itemArrayList.size) {
            val tempObject = JSONObject()
            tempObject.put("stock_code",itemArrayList[i].code)
            tempObject.put("stock_name",itemArrayList[i].name)
            tempObject.put("batch",itemArrayList[i].batch)
            tempObject.put("uom",itemArrayList[i].uom)
            tempObject.put("uom_conversion",itemArrayList[i].rate)
            tempObject.put("quantity",itemArrayList[i].quantity.toString())
            tempObject.put("unit_cost", String.format(Locale.ROOT, "%.2f",itemArrayList[i].unitPrice))
            tempObject.put("total_cost", String.format(Locale.ROOT, "%.2f",itemArrayList[i].totalAmount))
            tempArray.put(tempObject)
        }
        return tempArray
    }

    /**
     * Clears the shared list in place so the adapter's reference stays valid, then redraws every
     * row.
     */
    fun clearData() {
        selectedVendor = ""
        selectedWarehouse = ""

        itemArrayList.clear()
        itemAdapter.notifyDataSetChanged()
    }

    /**
     * Stores the vendor and warehouse, then shows the inventory dialog in the child fragment
     * manager under tag PRODUCT. The chosen item comes back through sendResultValue(String).
     */
    fun setVendorWarehouse(vendorStr: String, warehouseStr: String) {
        selectedVendor = vendorStr
        selectedWarehouse = warehouseStr

        val dataBottomFragment = DialogFragmentInventory.newInstance(
            myResultCallback,
            selectedVendor,
            selectedWarehouse
        )
        dataBottomFragment.show(childFragmentManager,"PRODUCT")
    }

    /**
     * An empty string is ignored. Every key must be present; a missing one raises a JSONException,
     * which is caught and printed, and no row is added. On success the row is appended and only
     * the new last position is announced to the adapter.
     */
    override fun sendResultValue(value: String) {
        Log.w("ITEM",value)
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

                itemArrayList.add(ItemArrayList(id,code,name,scanCode,batch,uom,rate,unitPrice,quantity,totalAmount,uoms))
                itemAdapter.notifyItemInserted(itemArrayList.size - 1)
            } catch (e : JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The map and list variants are not used by this fragment and do nothing.
     */
    override fun sendResultValue(value: HashMap<String, String>) {
    }

    override fun sendResultValue(value: ArrayList<String>) {
    }

    /**
     * Renders the shared row list and opens a per-row edit dialog on tap.
     */
    class ItemAdapter (private val list: ArrayList<ItemArrayList>,
                       private val context : Context,
                       private val activity: Activity,
                       private val fragment: Fragment) : RecyclerView.Adapter<ItemAdapter.MyViewHolder>() {
        /**
         * Views are looked up once per holder. They are nullable, so a layout without one of these
         * ids simply skips that field when binding.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_stock_out_item,parent,false)) {
            var itemCard : MaterialCardView? = itemView.findViewById(R.id.item_card)
            var itemIndex : TextView? = itemView.findViewById(R.id.item_index)
            var stockCode : TextView? = itemView.findViewById(R.id.item_code)
            var stockName : TextView? = itemView.findViewById(R.id.item_name)
            var batchCode : EditText? = itemView.findViewById(R.id.item_batch)
            var itemTotalQuantity : TextView? = itemView.findViewById(R.id.item_total_quantity)
            var itemTotalCost : TextView? = itemView.findViewById(R.id.item_total_price)
        }

        private var dataSet = arrayListOf<ItemArrayList>()

        init {
            // dataSet becomes the caller's list itself, so changes made by the fragment show up
            // here after a notify call.
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater,parent)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Rows are numbered from 1 for display, so position 0 shows "1".
            val idx = position + 1

            holder.itemIndex?.text = "" + idx
            holder.stockCode?.text = dataSet[position].code
            holder.stockName?.text = dataSet[position].name
            holder.itemTotalQuantity?.text = dataSet[position].quantity.toString() + " " + dataSet[position].uom
            // Uses the device locale, so the displayed total may use a comma, while generateItems
            // always uses a dot.
            holder.itemTotalCost?.text = String.format("%.2f",dataSet[position].totalAmount)
            holder.batchCode?.setText(dataSet[position].batch)

            // The position is captured at bind time. Rows are only appended at the end or all
            // cleared, so a row's position does not shift after binding.
            holder.itemCard?.setOnClickListener {
                updateAmount(position)
            }
            // Long presses are consumed and do nothing.
            holder.itemCard?.setOnLongClickListener {
                return@setOnLongClickListener true
            }
        }

        /**
         * Edits one row's quantity and UOM in a dialog. Working copies are kept in locals and
         * written back only on Add. The stored quantity is the entered number times the UOM rate,
         * and the total is that times the unit price. For example, entering 3 with rate 12 and
         * unit price 1.5 stores quantity 36, rate "12.00" and totalAmount 54.0. Cancel leaves the
         * row untouched.
         */
        @SuppressLint("SetTextI18n")
        fun updateAmount(position: Int) {
            var uomRate = dataSet[position].rate.toFloat()
            var totalPrice = dataSet[position].totalAmount
            var costPrice = dataSet[position].unitPrice
            var totalQuantity = dataSet[position].quantity.toFloat()

            val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)

            //inflating view with id
            val inflater: LayoutInflater = fragment.layoutInflater
            @SuppressLint("InflateParams") val view: View = (inflater.inflate(R.layout.dialog_inventory, null))
            dialogBuilder.setView(view)

            view.findViewById<TextView>(R.id.item_name).text = dataSet[position].name

            //initiate widget for text view an number
            val quantityEditText = view.findViewById<EditText>(R.id.item_quantity)
            // Stays 0, the first option, when the row's current uom matches no code in uoms.
            var selectedUom = 0

            val uomList : ArrayList<Globe> = arrayListOf()
            val uomArray = dataSet[position].uoms
            // Each uoms entry becomes a Globe built from its rate and code. The entry whose code
            // equals the row's uom is chosen as the initial selection.
            for (i in 0 until uomArray.length()) {
                val uomObject = uomArray.getJSONObject(i)
                val rate = uomObject.getString("rate")
                val code = uomObject.getString("code")

                uomList.add(Globe(rate,code))

                if (dataSet[position].uom == uomObject.getString("code")) {
                    selectedUom = i
                }
            }
            val uomSelect = view.findViewById<MaterialAutoCompleteTextView>(R.id.item_uom)
            val uomAdapter = ArrayAdapter(context,android.R.layout.simple_spinner_dropdown_item ,uomList)
            uomSelect.setAdapter(uomAdapter)
            uomSelect.setOnItemClickListener { _, _, i, _ ->
                val cpy = uomAdapter.getItem(i) as Globe
                // Picking a UOM replaces the rate used by later quantity edits, even when no valid
                // number has been typed yet.
                uomRate = cpy.id.toFloat()
                // Recalculate only when a number has been entered (not a lone "." or "-")
                if (quantityEditText.text.toString().toFloatOrNull() != null) {
                    totalQuantity = ((quantityEditText.text.toString().toFloat() + 0) * uomRate)
                    totalPrice = totalQuantity * costPrice
                }
            }
            // Preselects the matching option; false stops the field from filtering its list. uoms
            // must have at least one entry for getItem(0) to exist.
            uomSelect.setText(uomSelect.adapter.getItem(selectedUom).toString(),false)

            quantityEditText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Recomputes on every edit. Until a UOM is picked, the row's stored rate is used.
                override fun afterTextChanged(s: Editable?) {
                    if (s.toString().toFloatOrNull() != null) {
                        val temp = (s.toString().toFloat() + 0f)
                        totalQuantity = temp * uomRate
                        totalPrice = totalQuantity * costPrice
                    }
                }
            })

            //set listener for buttons
            val addBtn = view.findViewById<Button>(R.id.button_add)
            val cancelBtn = view.findViewById<Button>(R.id.button_cancel)

            //finally creating the alert dialog and displaying it
            val dialog = dialogBuilder.create()
            dialog.show()
            addBtn.setOnClickListener {
                // Nothing is written back unless both a quantity and a UOM are present, so
                // cancelling or leaving the field blank (or a lone "." or "-") keeps the row as it
                // was.
                if (quantityEditText.text.toString().toFloatOrNull() != null && uomSelect.text.toString() != "") {
                    dataSet[position].uom = uomSelect.text.toString()
                    // The rate is stored as text with two decimals and the root locale, so
                    // updateAmount can parse it back later.
                    dataSet[position].rate = String.format(Locale.ROOT, "%.2f",uomRate)
                    // toInt drops the fraction, so 1.5 base units become 1.
                    dataSet[position].quantity = totalQuantity.toInt()
                    // Rounds the total to two decimals by formatting and then parsing it back to a
                    // float.
                    dataSet[position].totalAmount = String.format(Locale.ROOT, "%.2f",totalPrice).toFloat()

                    notifyItemChanged(position)
                    dialog.dismiss()
                } else {
                    Toast.makeText(context, "Please fill in all fields", Toast.LENGTH_SHORT).show()
                }
            }
            // Closes the dialog without touching the row.
            cancelBtn.setOnClickListener { dialog.dismiss() }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }
    }

    /**
     * One item row. Its fields are var because updateAmount rewrites uom, rate, quantity and
     * totalAmount. rate is kept as a numeric string, and uoms holds the code and rate choices
     * offered in the edit dialog.
     */
    class ItemArrayList(var id : String,
                        var code : String,
                        var name : String,
                        var scanCode : String,
                        var batch : String,
                        var uom : String,
                        var rate : String,
                        var unitPrice : Float,
                        var quantity : Int,
                        var totalAmount : Float,
                        var uoms : JSONArray
    )
}
