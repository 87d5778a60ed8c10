/*
 * Shows a full-screen, searchable list of vendors read from a stored JSON file and hands the
 * chosen vendor back to the screen that opened it. onCreateView wires the views and builds the
 * adapter over a list, then loads the logged-in user's row from the database and fills that same
 * list from the file. Each edit in the search box runs the adapter's filter, which swaps the shown
 * list but keeps the full one for later queries. Tapping a card asks for confirmation, sends the
 * vendor as a JSON string through the result callback and closes the picker.
 */
package com.priretor.warehouseapp

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priretor.warehouseapp.classes.HandlerApi
import com.priretor.warehouseapp.classes.HandlerDatabase
import com.priretor.warehouseapp.classes.HandlerFiles
import com.priretor.warehouseapp.classes.HandlerUtilities
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class DialogFragmentVendor : DialogFragment() {

    companion object {
        /**
         * The callback is stored only on this instance and is not put in the arguments Bundle, so
         * after re-creation onCreate has to recover it.
         */
        fun newInstance(parentResultCallback: PResultCallback): DialogFragmentVendor {
            return DialogFragmentVendor().apply {
                this.parentResultCallback = parentResultCallback
            }
        }
    }

    /**
     * The list the adapter holds by reference; retrieveGeneral clears and refills this same
     * object, so the adapter sees new rows after notifyDataSetChanged.
     */
    private var itemArrayList = arrayListOf<ItemArrayList>()
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var parentResultCallback: PResultCallback
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    /**
     * Left as empty strings unless the first user row is marked as logged in.
     */
    private var userId: String = ""
    private var userSession: String = ""
    private var companyStr: String = ""
    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var itemAdapter: ItemAdapter
    private lateinit var itemRecyclerView: RecyclerView
    private lateinit var closeButton: ImageButton
    private lateinit var vendorSearch: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system (rotation, process restore): the form that showed the picker
        // is its callback again, as it is what newInstance is given.
        if (savedInstanceState != null) {
            parentResultCallback = parentFragment as PResultCallback
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.dialog_fragment_vendor,null)
        rootView.setBackgroundColor(resources.getColor(R.color.white))
        context = requireContext()
        activity = requireActivity()
        handlerUtilities = HandlerUtilities(context, activity)
        handlerApi = HandlerApi(context,activity)
        handlerDatabase = HandlerDatabase(context)
        handlerFiles = HandlerFiles(context,activity)

        progressIndicator = rootView.findViewById(R.id.progress_indicator)
        closeButton = rootView.findViewById(R.id.button_close)
        closeButton.setOnClickListener{
            dismiss()
        }

        //Set RecyclerView Adapter
        itemRecyclerView = rootView.findViewById(R.id.recycle_view)
        // A fresh list is made before the adapter is built, so the adapter and retrieveGeneral
        // work on the same object.
        itemArrayList = arrayListOf()
        itemAdapter = ItemAdapter(itemArrayList,context,activity,this)
        val verticalLayoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)
        itemRecyclerView.layoutManager = verticalLayoutManager
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        itemRecyclerView.adapter = itemAdapter

        //Set OnChange Listener for Search View
        vendorSearch = rootView.findViewById(R.id.vendor_search)
        vendorSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, including deletions, so clearing the box also runs the
                // filter and brings back the full list.
                itemAdapter.filter.filter(s.toString())
            }
        })

        // Must come after the adapter is set, because retrieveGeneral calls
        // itemAdapter.notifyDataSetChanged on the lateinit field.
        retrieveProfile()
        retrieveGeneral()

        return rootView
    }

    //Retrieve user data from the database
    private fun retrieveProfile(){
        // Only the first row of the user table is read; if its IS_LOGIN column is anything other
        // than "YES", the three fields keep their previous values.
        val userData = handlerDatabase.getAllData("user")
        userData.apply {
            if (count > 0) {
                if (moveToFirst()){
                    if ((getString(getColumnIndexOrThrow("IS_LOGIN"))) == "YES"){
                        userId = (getString(getColumnIndexOrThrow("USERID")))
                        userSession = (getString(getColumnIndexOrThrow("TOKEN")))
                        companyStr = (getString(getColumnIndexOrThrow("COMPANY")))
                    }
                }
            }
        }
        // Closed on every path, including an empty table, because the cursor is released outside
        // the checks.
        userData.close()
    }

    /**
     * Rebuilds the vendor list from vendor.json in the GENERAL folder; each array element must be
     * an object with id, code, name and address, or getString throws JSONException and the list
     * stays partly filled.
     */
    private fun retrieveGeneral(){
        itemArrayList.clear()
        val vendorString = handlerFiles.readFile("GENERAL","vendor.json")
        val vendorArray = JSONArray(vendorString)
        for (i in 0 until vendorArray.length()){
            val vendorObject =  vendorArray.getJSONObject(i)
            // The constructor order is id, code, name, address, which differs from the order the
            // dialog later puts the keys in the result JSON.
            itemArrayList.add(ItemArrayList(vendorObject.getString("id"),vendorObject.getString("code"),vendorObject.getString("name"),vendorObject.getString("address")))
        }
        itemAdapter.notifyDataSetChanged()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), theme).apply {
            // A transparent window background lets the layout, whose root is painted white in
            // onCreateView, fill the whole screen.
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onStart() {
        super.onStart()
        val dialog: Dialog? = dialog

        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            // Sets the full-screen size again each time the dialog starts, once the window is
            // showing.
            dialog.window!!.setLayout(width, height)
        }
    }

    private class ItemAdapter (private val list : ArrayList<ItemArrayList>,
                               private val context : Context,
                               private val activity: Activity,
                               private val fragment: Fragment) : RecyclerView.Adapter<ItemAdapter.MyViewHolder>(), Filterable {

        /**
         * dataSet is the list currently shown and dataSetCopy is the full list; both start as the
         * same object, and only dataSet is replaced by filtering.
         */
        private var dataSet : ArrayList<ItemArrayList> = list
        private var dataSetCopy : ArrayList<ItemArrayList> = list

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater,parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.itemCode?.text = dataSet[position].code
            holder.itemName?.text = dataSet[position].name
            holder.itemAddress?.text = dataSet[position].address

            //Set OnClick Listener for Card Views
            holder.itemCard?.setOnClickListener{
                // The listener captures the position from bind time and reads dataSet only on tap,
                // so it shows the row that was at that position in the list current when the tap
                // happens.
                val dialog = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                    .setTitle("Warning")
                    .setMessage("Confirm to select this vendor: ${dataSet[position].name} ?")
                    .setPositiveButton("Select") { dialogPositive, _ ->
                        dialogPositive.dismiss()
                        // For a vendor with id "3", code "V01", name "North Depot", the result
                        // string is {"id":"3","name":"North Depot","code":"V01","address":"…"}.
                        val tempObject = JSONObject()
                        tempObject.put("id",dataSet[position].id)
                        tempObject.put("name",dataSet[position].name)
                        tempObject.put("code",dataSet[position].code)
                        tempObject.put("address",dataSet[position].address)

                        // The adapter holds a plain Fragment, so the callback and dismiss are
                        // reached only after this type check; the confirmation dialog is dismissed
                        // first, then the picker.
                        if (fragment is DialogFragmentVendor){
                            fragment.parentResultCallback.sendResultValue(tempObject.toString())
                            fragment.dismiss()
                        }
                    }
                    .setNegativeButton("Cancel") { dialogNegative, _ ->
                        dialogNegative.dismiss()
                    }
                    .create()
                dialog.show()
            }

            // Returning true consumes the long press, so nothing further happens on it.
            holder.itemCard?.setOnLongClickListener{
                return@setOnLongClickListener true
            }

        }

        /**
         * Counts the filtered list, so the rows shown always match what the last search returned.
         */
        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Each view is nullable, and the bind code uses safe calls, so a layout without one of
         * these ids leaves that field blank instead of crashing.
         */
        class MyViewHolder(inflater : LayoutInflater, parent : ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_vendor,parent,false)){
            var itemCard : MaterialCardView? = itemView.findViewById(R.id.item_card)
            var itemCode : TextView? = itemView.findViewById(R.id.item_code)
            var itemName : TextView? = itemView.findViewById(R.id.item_name)
            var itemAddress : TextView? = itemView.findViewById(R.id.item_address)
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    val charSearch = constraint.toString()
                    // An empty query restores the full list, so clearing the search box shows
                    // every vendor again. This runs on a worker thread, so the result is only handed
                    // to publishResults, which shows it.
                    val filtered = if (charSearch.isEmpty()) {
                        dataSetCopy
                    } else {
                        val resultList = ArrayList<ItemArrayList>()
                        for (row in dataSetCopy) {
                            // Both sides are lowercased with Locale.ROOT, so the match is
                            // case-insensitive: the query "dep" matches the name "North Depot".
                            if (row.name.lowercase(Locale.ROOT).contains(charSearch.lowercase(Locale.ROOT))) {
                                resultList.add(row)
                            } else if (row.code.lowercase(Locale.ROOT).contains(charSearch.lowercase(Locale.ROOT))) {
                                resultList.add(row)
                            }
                        }
                        resultList
                    }
                    val filterResults = FilterResults()
                    filterResults.values = filtered
                    return filterResults
                }

                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    // Runs on the UI thread. The values are always the ArrayList built in
                    // performFiltering, so the cast holds.
                    dataSet = results?.values as ArrayList<ItemArrayList>
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Holds one vendor's four text fields, filled from vendor.json and read by the adapter for
     * display and for the result JSON.
     */
    class ItemArrayList(
        var id : String,
        var code : String,
        var name : String,
        var address : String
    )

}
