/*
 * Builds a two-tab screen for creating a stock transfer: one child page collects the document
 * header, the other collects the item lines, and a create button merges both into one JSON payload
 * that is posted to the server. View setup wires the pager, tab titles and page tracking, then
 * loads the logged-in user's id, token and company from the local user table, which every upload
 * sends along. Child pages report back through the PResultCallback overloads, and the hash-map
 * overload uses the selected page to decide whether to pass the chosen vendor and warehouse to the
 * items page. The upload runs on an IO coroutine and posts UI changes back to the main thread; a
 * rejected session wipes the stored login and returns to the splash activity.
 */
package com.priretor.warehouseapp

import android.app.Activity
import android.app.AlertDialog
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
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.priretor.warehouseapp.classes.HandlerApi
import com.priretor.warehouseapp.classes.HandlerDatabase
import com.priretor.warehouseapp.classes.HandlerFiles
import com.priretor.warehouseapp.classes.HandlerUtilities
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment is its own PResultCallback, so the child pages it builds call back into this same
 * instance.
 */
@Suppress("DEPRECATION")
class FragmentStockTransfer: Fragment(), PResultCallback {

    /**
     * Both are set in onCreateView and later read from the upload coroutine; reading them before
     * onCreateView throws because they are lateinit.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    /**
     * Holds this fragment and is passed to both child constructors as their callback.
     */
    private lateinit var pResultCallback: PResultCallback

    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var handlerUtilities: HandlerUtilities

    private lateinit var buttonCreate: MaterialButton

    private lateinit var progressIndicator: LinearProgressIndicator

    private lateinit var fragmentFrame: FrameLayout
    private lateinit var fragmentTab: TabLayout
    private lateinit var fragmentPager: ViewPager2

    /**
     * Cleared and refilled in every onCreateView, so it always holds exactly two entries, Document
     * then Items, and each index matches the pager position.
     */
    private var pagerList = ArrayList<PagerArrayList>()
    private lateinit var pagerAdapter: PagerAdapter
    private lateinit var childFragmentStockTransferDocument: ChildFragmentStockTransferDocument
    private lateinit var childFragmentStockTransferItems: ChildFragmentStockTransferItems

    /**
     * Starts at 0 (Document page) and is updated only by onPageSelected; sendResultValue acts only
     * when it is 1.
     */
    private var currentPage = 0

    /**
     * These stay empty unless retrieveProfile finds a logged-in row, and in that case the upload
     * sends empty strings.
     */
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_stock_out, null)

        context = requireContext()
        activity = requireActivity()

        pResultCallback = this

        // The helpers are built only after context and activity are set, because each one takes
        // them as arguments.
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerFiles = HandlerFiles(context, activity)

        fragmentFrame = view.findViewById(R.id.fragment_frame)

        progressIndicator = view.findViewById(R.id.progress_indicator)

        fragmentTab = view.findViewById(R.id.tab_layout)
        fragmentPager = view.findViewById(R.id.view_pager)

        pagerList.clear()
        // After a rotation or a recreated view the pager shows the child fragments it restored
        // (tagged "f" + position) without calling createFragment, so those are taken when there;
        // either way the fields here point at the fragments on screen.
        childFragmentStockTransferDocument = childFragmentManager.findFragmentByTag("f0") as? ChildFragmentStockTransferDocument ?: ChildFragmentStockTransferDocument(pResultCallback)
        pagerList.add(PagerArrayList("1", childFragmentStockTransferDocument, "Document"))
        childFragmentStockTransferItems = childFragmentManager.findFragmentByTag("f1") as? ChildFragmentStockTransferItems ?: ChildFragmentStockTransferItems(pResultCallback)
        pagerList.add(PagerArrayList("2", childFragmentStockTransferItems, "Item(s)"))
        pagerAdapter = PagerAdapter(childFragmentManager, lifecycle, pagerList)
        fragmentPager.adapter = pagerAdapter
        // With only two pages, a limit of 1 keeps the unselected page attached, so both children
        // stay alive when the create button reads from them.
        fragmentPager.offscreenPageLimit = 1

        // Tab titles come from pagerList by position: 0 gives "Document" and 1 gives "Item(s)".
        TabLayoutMediator(fragmentTab, fragmentPager) { tab, position ->
            tab.text = pagerList[position].name
        }.attach()

        fragmentPager.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }
            // Records the selected position so callbacks from the children can be routed by page.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                Log.w("PREV PAGE", currentPage.toString())
                currentPage = position
                Log.w("CURR PAGE", currentPage.toString())
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
            }
        })

        buttonCreate = view.findViewById(R.id.button_create)
        buttonCreate.setOnClickListener {
            // The confirm dialog appears only when both child pages pass their own checks.
            if (checkCondition()) {
                try {
                    val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                    dialogBuilder.setTitle("Warning")
                    dialogBuilder.setMessage("Create stock transfer?")
                    dialogBuilder.setPositiveButton("Proceed") { dialog, _ ->
                        val documentHeader = childFragmentStockTransferDocument.generateHeader()
                        val documentItems = childFragmentStockTransferItems.generateItems()
                        var totalQuantity = 0
                        var totalCost = 0.0
                        // Sums the item lines. For example, quantities "3" and "2" with costs
                        // "10.5" and "4.25" give total_quantity "5" and total_cost 14.75.
                        for (i in 0 until documentItems.length()) {
                            val documentObject = documentItems.getJSONObject(i)
                            val quantityStr = documentObject.getString("quantity")
                            totalQuantity += quantityStr.toInt()
                            val totalCostStr = documentObject.getString("total_cost")
                            totalCost += totalCostStr.toDouble()
                        }
                        documentHeader.put("total_quantity", totalQuantity.toString())
                        // Locale.ROOT keeps a dot as the decimal separator whatever the device
                        // locale, so 14.75 is sent as "14.75" and 3.0 as "3.00".
                        documentHeader.put("total_cost", String.format(Locale.ROOT, "%.2f", totalCost))
                        documentHeader.put("items", documentItems)
                        // The dialog is closed before the upload starts, so the progress bar is
                        // the only feedback while the request runs.
                        dialog.dismiss()
                        uploadStockTransferAsync(documentHeader)
                    }
                    dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    val dialog = dialogBuilder.create()
                    dialog.show()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        retrieveProfile()

        return view

    }

    /**
     * Reads only the first row of the user table and fills the three fields only when IS_LOGIN is
     * "YES"; otherwise they keep their earlier values.
     */
    private fun retrieveProfile() {
        val checkCursor = handlerDatabase.getAllData("user")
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
     * The document page is checked first, and the items page is checked only if the document page
     * passes.
     */
    private fun checkCondition(): Boolean {
        var checkStatus = false
        if (childFragmentStockTransferDocument.checkStatus()) {
            if (childFragmentStockTransferItems.checkStatus()) {
                checkStatus = true
            }
        }
        return checkStatus
    }

    private fun uploadStockTransferAsync(document: JSONObject) {
        // Shown here and hidden again at the end of the coroutine, on both the success path and
        // the parse-failure path.
        progressIndicator.visibility =View.VISIBLE
        // The endpoint URL is three string resources joined together, followed by the upload
        // script name.
        val urlStr = resources.getString(R.string.api_url_main) +
                resources.getString(R.string.api_url_version) +
                resources.getString(R.string.api_url_warehouse) +
                "upload_stocktransfer.php"
        // Wraps the document with the company, user id and session token loaded by
        // retrieveProfile.
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("upload_data", document)
        Log.w("JSON", document.toString())
        // The network call runs off the main thread, and the coroutine is tied to the fragment's
        // lifecycleScope, so it is cancelled when that lifecycle is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPostJson(urlStr, postData)
            // Element 1 of the API result is parsed as the JSON response body.
            val contentStr = result[1]
            try {
                // A body that is not JSON, or that lacks session, status, data_response or
                // message, raises JSONException and leads to the generic server toast.
                val contentObject = JSONObject(contentStr)
                val sessionJson = contentObject.getJSONObject("session")
                // Any session status other than "YES" takes the logout branch below.
                if (sessionJson.getString("status") == "YES") {
                    val responseJson = contentObject.getJSONObject("data_response")
                    if (responseJson.getString("status") == "YES") {
                        activity.runOnUiThread {
                            Toast.makeText(context, "Stock transfer completed", Toast.LENGTH_SHORT).show()
                            // The child pages are cleared only on success, so after a server-side
                            // rejection the entered data stays in place for another try.
                            childFragmentStockTransferDocument.clearData()
                            childFragmentStockTransferItems.clearData()
                        }
                    } else {
                        activity.runOnUiThread {
                            Toast.makeText(context, responseJson.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Blanks every stored user column and sets IS_LOGIN to "NO", so the next
                    // retrieveProfile finds no logged-in user.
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
                        // The one-second delay lets the toast appear before the app opens
                        // ActivitySplash and finishes the host activity.
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                activity.runOnUiThread {
                    Toast.makeText(context, "Unable to reach the server. Please try again.", Toast.LENGTH_SHORT).show()
                }
            }
            // Runs after the try/catch whichever branch was taken, so the progress bar is hidden
            // on both the success and failure paths.
            activity.runOnUiThread {
                progressIndicator.visibility =View.GONE
            }
        }
    }

    override fun sendResultValue(value: String) {
        TODO("Not yet implemented")
    }

    override fun sendResultValue(value: java.util.ArrayList<String>) {
        TODO("Not yet implemented")
    }

    override fun sendResultValue(value: java.util.HashMap<String, String>) {
        // Only messages that arrive while the Items page (index 1) is selected are handled;
        // everything else is ignored.
        when (currentPage) {
            1 -> {
                if (value.containsKey("CHECK_CONDITION"))
                {
                    // On "YES", the vendor and warehouse chosen on the Document page are forwarded
                    // only if both are non-empty; otherwise the user sees a toast.
                    if (value["CHECK_CONDITION"].toString() == "YES") {
                        val selectedVendor = childFragmentStockTransferDocument.selectedVendor
                        val selectedWarehouse = childFragmentStockTransferDocument.selectedWarehouse
                        if (selectedVendor != "" && selectedWarehouse != "") {
                            childFragmentStockTransferItems.setVendorWarehouse(selectedVendor, selectedWarehouse)
                        } else {
                            Toast.makeText(context, "Please select warehouse & vendor before proceed", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs a ready-made page fragment with the title shown on its tab.
     */
    class PagerArrayList(
        var id: String,
        var fragment: Fragment,
        var name: String
    )

    /**
     * Serves the prebuilt fragments from the list instead of constructing new ones, and its page
     * count is the list size, which is two.
     */
    class PagerAdapter(
        fragmentManager: FragmentManager,
        lifecycle: Lifecycle,
        private val fragmentList: ArrayList<PagerArrayList>
    ): FragmentStateAdapter(fragmentManager, lifecycle) {
        override fun getItemCount(): Int {
            return fragmentList.size
        }
        /**
         * Returns the same instance stored in pagerList, so the outer fields refer to the
         * fragments the pager displays.
         */
        override fun createFragment(position: Int): Fragment {
            return fragmentList[position].fragment
        }
    }

}
