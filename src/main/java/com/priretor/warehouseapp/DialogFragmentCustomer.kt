/*
 * Shows a full-screen picker that lists customers read from a JSON array file and returns the one
 * the user confirms to the caller. newInstance stores the PResultCallback. onCreateView builds the
 * list, wires the search box to the adapter's filter, reads the signed-in user's fields from the
 * database and then loads the customer rows. Typing runs the adapter's Filter, which narrows the
 * shown rows from a full list that filtering never edits. Tapping a card asks for confirmation,
 * then sends the customer as a JSON string through the callback and dismisses the picker.
 */
package com.priretor.warehouseapp

import android.annotation.SuppressLint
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

class DialogFragmentCustomer : DialogFragment() {
    /**
     * Set in onCreateView from requireContext/requireActivity; reading either one before that view
     * is built throws UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerFiles: HandlerFiles

    private lateinit var progressIndicator: LinearProgressIndicator

    private lateinit var customerSearch: EditText
    private lateinit var itemAdapter: ItemAdapter
    private lateinit var itemRecyclerView: RecyclerView
    /**
     * The adapter keeps this same list instance, so the clear and add calls in retrieveGeneral
     * change what the adapter sees without passing it a new list.
     */
    private var itemArrayList = ArrayList<ItemArrayList>()

    private lateinit var closeButton: ImageButton

    /**
     * These three stay empty unless retrieveProfile finds a first user row whose IS_LOGIN is
     * exactly "YES".
     */
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""

    /**
     * Must be set before a row is confirmed, because the Select button reads it and a lateinit
     * read throws if it is unset.
     */
    private lateinit var parentResultCallback: PResultCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system (rotation, process restore): the form that showed the picker
        // is its callback again, as it is what newInstance is given.
        if (savedInstanceState != null) {
            parentResultCallback = parentFragment as PResultCallback
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with a null root, so the layout's own root layout params are not applied; the
        // window size comes from onCreateDialog and onStart instead.
        val view: View = inflater.inflate(R.layout.dialog_fragment_customer, null)

        view.setBackgroundColor(resources.getColor(R.color.white))

        context = requireContext()
        activity = requireActivity()

        handlerUtilities = HandlerUtilities(context, activity)
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerFiles = HandlerFiles(context, activity)

        progressIndicator = view.findViewById(R.id.progress_indicator)

        closeButton = view.findViewById(R.id.button_close)

        closeButton.setOnClickListener {
            dismiss()
        }

        itemRecyclerView = view.findViewById(R.id.recycle_view)
        // A fresh list is made just before the adapter is built, so the adapter and
        // retrieveGeneral work on the same instance.
        itemArrayList = ArrayList<ItemArrayList>()
        itemAdapter = ItemAdapter(itemArrayList, context, activity, this)

        val verticalLayoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        itemRecyclerView.layoutManager = verticalLayoutManager
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        itemRecyclerView.adapter = itemAdapter

        customerSearch = view.findViewById(R.id.customer_search)
        customerSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Each keystroke passes the whole current text; Filter.filter runs asynchronously
                // and cancels any earlier request that has not run yet.
                itemAdapter.filter.filter(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        // retrieveGeneral must come after the adapter exists, since it ends by notifying
        // itemAdapter.
        retrieveProfile()
        retrieveGeneral()

        return view
    }

    private fun retrieveProfile() {
        // Only the first row of the user table is read; an empty table leaves userId, userSession
        // and companyStr empty.
        val cursor = handlerDatabase.getAllData("user")
        if (cursor.count > 0) {
            if (cursor.moveToFirst()) {
                if (cursor.getString(cursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                    userId =
                        cursor.getString("USERID".let {
                            cursor.getColumnIndexOrThrow(
                                it
                            )
                        })
                    userSession =
                        cursor.getString("TOKEN".let { cursor.getColumnIndexOrThrow(it) })
                    companyStr =
                        cursor.getString("COMPANY".let { cursor.getColumnIndexOrThrow(it) })
                }
            }
        }
        cursor.close()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun retrieveGeneral() {
        // Clearing first means a repeat call replaces the rows instead of appending duplicates.
        itemArrayList.clear()
        val customer = handlerFiles.readFile(
            "GENERAL",
            "customers.json"
        )
        // The file text must be a JSON array of objects that each have id, code, name and address;
        // otherwise org.json throws JSONException. For example,
        // [{"id":"7","code":"C01","name":"North Store","address":"Dock 2"}] yields one row with
        // those four strings.
        val customerArray = JSONArray(customer)
        for (i in 0 until customerArray.length()) {
            val customerObject = customerArray.getJSONObject(i)
            itemArrayList.add(
                ItemArrayList(
                    customerObject.getString("id"),
                    customerObject.getString("code"),
                    customerObject.getString("name"),
                    customerObject.getString("address"),
                )
            )
        }
        // The whole list was rebuilt, so the full refresh is used instead of per-item
        // notifications.
        itemAdapter.notifyDataSetChanged()
    }

    /**
     * Holds one customer row; despite its name it is not a list.
     */
    class ItemArrayList(
        var id: String,
        var code: String,
        var name: String,
        var address: String,
    )

    private class ItemAdapter(
        private val list: ArrayList<ItemArrayList>,
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment
    ) : RecyclerView.Adapter<ItemAdapter.MyViewHolder?>(),
        Filterable {
        /**
         * dataSet is what the list shows and dataSetCopy is the full set searched by the filter.
         * Both start as the same list instance. publishResults only repoints dataSet, to a new
         * list or back to dataSetCopy, so dataSetCopy keeps every customer.
         */
        private var dataSet: ArrayList<ItemArrayList>
        private var dataSetCopy: ArrayList<ItemArrayList>

        init {
            dataSet = list
            dataSetCopy = list
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(
            holder: MyViewHolder,
            @SuppressLint("RecyclerView") position: Int
        ) {
            // The holder views are nullable because findViewById returns null when an id is absent
            // from view_customer, so each set is skipped then.
            holder.itemCode?.text = dataSet[position].code
            holder.itemName?.text = dataSet[position].name
            holder.itemAddress?.text = dataSet[position].address

            // The listener is set again on every bind. The row is read from dataSet by position
            // only when a button is pressed.
            holder.itemCard?.setOnClickListener {
                val builder = AlertDialog.Builder(
                    context, R.style.RoundedCornersDialog
                )
                builder.setTitle("Warning")
                builder.setMessage(
                    "Confirm to select this customer: " + dataSet[position].name + " ?"
                )
                builder.setPositiveButton(
                    "Select"
                ) { dialog, _ ->
                    dialog.dismiss()
                    // Builds the result sent to the caller, for example {"id":"7","name":"North
                    // Store","code":"C01","address":"Dock 2"}.
                    val tempObject = JSONObject()
                    tempObject.put("id", dataSet[position].id)
                    tempObject.put("name", dataSet[position].name)
                    tempObject.put("code", dataSet[position].code)
                    tempObject.put("address", dataSet[position].address)

                    // The smart cast gives access to the outer fragment's callback and dismiss;
                    // onCreateView passes this picker as the fragment.
                    if (fragment is DialogFragmentCustomer) {
                        // The result is sent before the picker closes, so the caller receives it
                        // while this dialog still exists.
                        fragment.parentResultCallback.sendResultValue(tempObject.toString())
                        fragment.dismiss()

                    }
                }
                builder.setNegativeButton(
                    "Cancel"
                ) { dialog, _ -> dialog.dismiss() }
                val dialog = builder.create()
                dialog.show()
            }

            // Returning true consumes long presses, so a long press does not also count as a
            // click.
            holder.itemCard?.setOnLongClickListener {
                return@setOnLongClickListener true
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    val charSearch = constraint.toString()
                    // An empty query shows every row. Otherwise a row is kept if its name or its
                    // code contains the query, ignoring case with Locale.ROOT. The else-if adds
                    // each row at most once. For example, "ab" keeps a row named "Tabby" and a row
                    // coded "AB12". This runs on a worker thread, so the result is only handed to
                    // publishResults, which shows it.
                    val filtered = if (charSearch.isEmpty()) {
                        dataSetCopy
                    } else {
                        val resultList = ArrayList<ItemArrayList>()
                        for (row: ItemArrayList in dataSetCopy) {
                            if (row.name.lowercase(Locale.ROOT)
                                    .contains(charSearch.lowercase(Locale.ROOT))
                            ) {
                                resultList.add(row)
                            } else if (
                                row.code.lowercase(Locale.ROOT)
                                    .contains(charSearch.lowercase(Locale.ROOT))
                            ) {
                                resultList.add(row)
                            }
                        }
                        resultList
                    }
                    val filterResults = FilterResults()
                    filterResults.values = filtered
                    return filterResults
                }

                @SuppressLint("NotifyDataSetChanged")
                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    // Runs on the main thread with the list from performFiltering. An empty query
                    // puts dataSet back to dataSetCopy, restoring every row.
                    dataSet = results?.values as ArrayList<ItemArrayList>
                    notifyDataSetChanged()
                }

            }
        }

        /**
         * Inflates view_customer against the RecyclerView for its layout params, but with
         * attachToRoot false, because the RecyclerView adds the view itself.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.view_customer, parent, false)) {
            var itemCard: MaterialCardView? = itemView.findViewById(R.id.item_card)
            var itemCode: TextView? = itemView.findViewById(R.id.item_code)
            var itemName: TextView? = itemView.findViewById(R.id.item_name)
            var itemAddress: TextView? = itemView.findViewById(R.id.item_address)
        }
    }

    companion object {
        fun newInstance(
            parentResultCallback: PResultCallback,
        ): DialogFragmentCustomer {
            val fragment = DialogFragmentCustomer()
            // parentResultCallback is lateinit and set here; a picker the system re-creates takes
            // the fragment that showed it (onCreate).
            fragment.parentResultCallback = parentResultCallback
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), theme)
        // The transparent window background lets the layout's white view background, set in
        // onCreateView, be the only visible backdrop.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        return dialog
    }

    /**
     * After super.onStart, when DialogFragment shows the dialog, the window is set to full width
     * and height again. This keeps the size from onCreateDialog in effect once the dialog is on
     * screen.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.setLayout(width, height)
        }
    }
}
