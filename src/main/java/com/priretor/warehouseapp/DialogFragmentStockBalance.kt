/*
 * Shows one stock item's balance in one warehouse as a full-screen dialog, with a header of codes,
 * name and total quantity above a list of batch rows. The caller supplies the warehouse code and
 * stock id through newInstance, and the saved-state bundle carries them across re-creation. When
 * the view is built, the logged-in user's id, token and company are read from the local user
 * table. Each resume posts those values with the warehouse and stock id on an IO coroutine. An
 * accepted session fills the header and replaces the list the adapter shares, on the UI thread,
 * while a rejected session wipes the stored login and returns to the splash screen.
 */
package com.priretor.warehouseapp

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class DialogFragmentStockBalance: DialogFragment() {

    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerFiles: HandlerFiles
    /**
     * Assigned in onCreateView before any other method reads them, and reused from the IO
     * coroutine to reach the UI thread.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var progressIndicator: LinearProgressIndicator

    private lateinit var closeButton: ImageButton
    private lateinit var stockCode: TextView
    private lateinit var stockName: TextView
    private lateinit var scanCode: TextView
    private lateinit var totalQuantity: TextView

    private lateinit var itemRecyclerView: RecyclerView
    /**
     * Replaced with a fresh list in onCreateView just before the adapter is built, so from then on
     * it is the same object the adapter reads as its dataSet.
     */
    private var itemArrayList  = arrayListOf<ItemArrayList>()
    private lateinit var itemAdapter: ItemAdapter

    /**
     * The three credentials stay empty unless retrieveProfile finds a row marked as logged in, and
     * they are posted as they are either way.
     */
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""
    private var warehouseCode = ""
    private var stockId = ""

    companion object {
        /**
         * Sets the warehouse code and stock id that retrieveStockBalanceDetail posts when the
         * dialog resumes; onCreate takes them back when the system re-creates the dialog.
         */
        fun newInstance(
            warehouseCode: String, stockId: String
        ): DialogFragmentStockBalance {
            val f = DialogFragmentStockBalance()
            f.warehouseCode = warehouseCode
            f.stockId = stockId
            return f
        }
    }

    /**
     * A non-null bundle means the system re-created the dialog without newInstance, so the keys
     * written by onSaveInstanceState are read back, defaulting to empty.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            warehouseCode = savedInstanceState.getString("warehouseCode", "")
            stockId = savedInstanceState.getString("stockId", "")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("warehouseCode", warehouseCode)
        outState.putString("stockId", stockId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_fragment_stock_detail, null)
        view.setBackgroundColor(resources.getColor(R.color.white))

        // The fragment is attached by this point, so requireContext and requireActivity succeed
        // and the handlers can be built from them.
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

        stockCode = view.findViewById(R.id.stock_code)
        stockName = view.findViewById(R.id.stock_name)
        scanCode = view.findViewById(R.id.scan_code)
        totalQuantity = view.findViewById(R.id.total_quantity)

        itemRecyclerView = view.findViewById(R.id.recycle_view)
        itemArrayList = arrayListOf()
        // The adapter gets the list object itself, so later clear and addAll calls on
        // itemArrayList change what it shows once it is notified.
        itemAdapter = ItemAdapter(itemArrayList, context, activity, this)
        val verticalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        itemRecyclerView.layoutManager = verticalLayoutManager
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        itemRecyclerView.adapter = itemAdapter

        // Runs here, before onResume starts the first fetch, so the credentials are filled in when
        // the post body is built.
        retrieveProfile()

        return view
    }

    /**
     * Reads only the first row of the user table and copies the id, token and company only when
     * IS_LOGIN is exactly "YES". The cursor is closed whether or not a row matched.
     */
    private fun retrieveProfile() {
        val checkCursor: Cursor = handlerDatabase.getAllData("user")
        if (checkCursor.count > 0 && checkCursor.moveToFirst()) {
            val isLogin = checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN"))

            if (isLogin == "YES") {
                userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
            }
        }
        checkCursor.close()
    }

    private fun retrieveStockBalanceDetail() {
        progressIndicator.visibility = View.VISIBLE

        // Each resume fetches again, so the shared list is emptied first, and the adapter is told
        // so at once.
        itemArrayList.clear()
        itemAdapter.notifyDataSetChanged()

        // The endpoint is the three configured URL parts joined with the script name, with no
        // separator added between them.
        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + resources.getString(R.string.api_url_warehouse) + "stock_balance_detail.php"

        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("session_token", userSession)
        postData.put("warehouse_code", warehouseCode)
        postData.put("stock_id", stockId)

        lifecycleScope.launch(Dispatchers.IO) {
            // The batches are parsed into this fetch's own list; itemArrayList is only changed on
            // the UI thread below.
            val loaded = ArrayList<ItemArrayList>()
            val responseArray = handlerApi.httpPostJson(urlStr, postData)
            // The second element of the returned array is taken as the response body text and
            // parsed as a JSON object below.
            val contentStr = responseArray[1]

            try {
                val contentObject = JSONObject(contentStr)
                val sessionObject = contentObject.getJSONObject("session")

                val status = sessionObject.getString("status")

                if (status == "YES") {
                    val stockDetailObject = contentObject.getJSONObject("stock_detail")
                    val baseUOM = stockDetailObject.getString("base_uom")
                    // The total arrives as a string and is converted through Double, so "12.0"
                    // becomes 12 and "12.7" becomes 12, because toInt drops the fraction.
                    val totalQty = stockDetailObject.getString("total_quantity").toDouble().toInt()

                    val itemArray = stockDetailObject.getJSONArray("items")
                    // Every batch row gets the stock's single base UOM, since the items carry no
                    // unit of their own.
                    for (i in 0 until itemArray.length()) {
                        val itemObject = itemArray.getJSONObject(i)
                        val batch = itemObject.getString("batch")
                        val unitCost = itemObject.getString("unit_cost")
                        val quantity = itemObject.getString("quantity").toDouble().toInt()

                        loaded.add(
                            ItemArrayList(batch, unitCost, quantity, baseUOM)
                        )
                    }

                    // The header is written here, because views may only be touched on the main
                    // thread and the coroutine runs on an IO thread.
                    activity.runOnUiThread {
                        stockCode.text = stockDetailObject.getString("stock_code")
                        stockName.text = stockDetailObject.getString("stock_name")
                        scanCode.text = stockDetailObject.getString("scan_code")
                        totalQuantity.text = "$totalQty $baseUOM"

                        // Update Item List: this fetch's rows replace the shown ones, so two
                        // overlapping fetches do not repeat them.
                        itemArrayList.clear()
                        itemArrayList.addAll(loaded)
                        itemAdapter.notifyDataSetChanged()
                    }
                } else {
                    // Session rejected: clear the stored login and go back to the splash screen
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

                    // This database write runs on the IO thread, before the UI work below is
                    // queued.
                    handlerDatabase.updateData(values, "user")

                    activity.runOnUiThread {
                        Toast.makeText(
                            context,
                            sessionObject.getString("message"),
                            Toast.LENGTH_SHORT
                        ).show()

                        // The one-second delay lets the toast with the server message appear
                        // before the splash activity starts and the host activity is finished.
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }

            } catch (e: JSONException) {
                // A malformed body or a missing key ends the parsing here, leaving the header and
                // list as they were and the list empty from the clear at the start.
                e.printStackTrace()
            }

            // Runs after either branch and after a JSON error, so the indicator shown at the start
            // of the fetch is hidden in every one of those cases.
            activity.runOnUiThread {
                progressIndicator.visibility = View.GONE
            }
        }
    }

    /**
     * The window gets a transparent background and is sized to fill the screen, so only the
     * inflated layout's own white background shows.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ad = Dialog(requireContext(), theme)
        ad.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        ad.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return ad
    }

    /**
     * The full-screen size is set again once the dialog has started, so it still fills the screen
     * after being shown.
     */
    override fun onStart() {
        super.onStart()
        val dialog: Dialog? = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.setLayout(width, height)
        }
    }

    /**
     * Fetching on every resume refreshes the balance each time the dialog returns to the
     * foreground, not only when it is first shown.
     */
    override fun onResume() {
        super.onResume()

        retrieveStockBalanceDetail()
    }

    /**
     * Binds batch rows from the list handed in at construction and keeps no copy of its own.
     */
    private class ItemAdapter (private val list: ArrayList<ItemArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment):
        RecyclerView.Adapter<ItemAdapter.MyViewHolder>() {
        private var dataSet = ArrayList<ItemArrayList>()

        init {
            // dataSet points at the same list object as the constructor argument, which is how the
            // fragment's clear and addAll calls reach the adapter.
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        /**
         * The safe calls skip any view the row layout does not contain, and quantity is shown as
         * the truncated whole number.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.batch?.text = dataSet[position].batch
            holder.unitCost?.text = dataSet[position].unitCost
            holder.quantity?.text = dataSet[position].quantity.toString()
            holder.uom?.text = dataSet[position].uom
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Each holder inflates one row layout into the parent without attaching it, as
         * RecyclerView attaches rows itself, and looks its views up once.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.view_stock_balance_item, parent, false)) {
            var itemCard: MaterialCardView? = itemView.findViewById(R.id.item_card)
            var batch: TextView? = itemView.findViewById(R.id.item_batch)
            var unitCost: TextView? = itemView.findViewById(R.id.item_unit_cost)
            var quantity: TextView? = itemView.findViewById(R.id.item_quantity)
            var uom: TextView? = itemView.findViewById(R.id.item_uom)
        }
    }

    /**
     * Holds one batch row: the unit cost stays the text the server sent, and the quantity is
     * already cut to a whole number.
     */
    class ItemArrayList(var batch: String, var unitCost: String, var quantity: Int, var uom: String)
}
