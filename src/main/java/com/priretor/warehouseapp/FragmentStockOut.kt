/*
 * Runs a stock-out entry screen made of two tabs, a document header and an item list, each handled
 * by its own child fragment. onCreateView wires the pager, the create button and the callbacks,
 * then loads the stored login through retrieveProfile. A click on create goes through
 * checkCondition and a confirm dialog. The header is then merged with item totals and handed to
 * uploadStockOutAsync, which posts it with the session credentials on an IO coroutine and reacts
 * to the reply on the UI thread. The children receive this fragment as their callback, so values
 * they send come back through sendResultValue.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class FragmentStockOut : Fragment(), PResultCallback {

    /**
     * Set once in onCreateView and then read from dialog callbacks and the IO coroutine, so the
     * view must be created before any click or upload.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var pResultCallback: PResultCallback

    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles

    private lateinit var fragmentFrame: FrameLayout
    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var fragmentTab: TabLayout
    private lateinit var fragmentPager: ViewPager2

    private lateinit var buttonCreate: MaterialButton

    /**
     * List order fixes the tab positions, with Document at 0 and Item(s) at 1; the "f0"/"f1"
     * lookups and the currentPage check in sendResultValue depend on this order.
     */
    private val pagerList = ArrayList<PagerArrayList>()
    private lateinit var pagerAdapter: PagerAdapter

    private lateinit var childFragmentStockOutDocument: ChildFragmentStockOutDocument
    private lateinit var childFragmentStockOutItems: ChildFragmentStockOutItems

    /**
     * Changed only in onPageSelected and starts at 0, so sendResultValue does nothing until the
     * Item(s) tab has been selected.
     */
    private var currentPage = 0

    /**
     * These three stay empty unless retrieveProfile finds a logged-in row, and in that case the
     * upload sends empty strings.
     */
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view: View = inflater.inflate(R.layout.fragment_stock_out, null)

        context = requireContext()
        activity = requireActivity()
        pResultCallback = this
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerFiles = HandlerFiles(context, activity)

        fragmentFrame = view.findViewById<FrameLayout>(R.id.fragment_frame)
        progressIndicator = view.findViewById<LinearProgressIndicator>(R.id.progress_indicator)

        fragmentTab = view.findViewById<TabLayout>(R.id.tab_layout)
        fragmentPager = view.findViewById<ViewPager2>(R.id.view_pager)

        // pagerList is a field that outlives the view, so it is cleared to keep a re-created view
        // from adding the two tabs a second time.
        pagerList.clear()

        // These instances are the ones the adapter hands to the pager, or the ones the pager
        // restored after a re-creation (tagged "f" + position), so later calls on them reach the
        // fragments being shown.
        childFragmentStockOutDocument = childFragmentManager.findFragmentByTag("f0") as? ChildFragmentStockOutDocument ?: ChildFragmentStockOutDocument(pResultCallback)
        pagerList.add(PagerArrayList("1", childFragmentStockOutDocument, "Document"))

        childFragmentStockOutItems = childFragmentManager.findFragmentByTag("f1") as? ChildFragmentStockOutItems ?: ChildFragmentStockOutItems(pResultCallback)
        pagerList.add(PagerArrayList("2", childFragmentStockOutItems, "Item(s)"))

        // The adapter is given the same list, so the tab titles and the pages always come from one
        // source.
        pagerAdapter = PagerAdapter(childFragmentManager, lifecycle, pagerList)
        fragmentPager.adapter = pagerAdapter
        // With only two pages this keeps the page not on screen alive as the neighbour, so both
        // children stay created while the user works on either tab.
        fragmentPager.offscreenPageLimit = 1

        // attach() needs the pager's adapter to be set already, which is why this comes after the
        // adapter assignment.
        TabLayoutMediator(fragmentTab, fragmentPager) { tab, position ->
            tab.text = pagerList.get(position).name
        }.attach()

        fragmentPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)

            }

            // Records the newly shown tab and logs the previous and new positions.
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

        buttonCreate = view.findViewById<MaterialButton>(R.id.button_create)
        buttonCreate.setOnClickListener {

            // Nothing happens on the click unless both children report themselves ready.
            if (checkCondition()) {

                try {

                    val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                    dialogBuilder.setTitle("Warning")
                    dialogBuilder.setMessage("Create stock out?")
                    dialogBuilder.setPositiveButton("Proceed") { dialog, i ->

                        val documentHeader = childFragmentStockOutDocument.generateHeader()
                        val documentItems = childFragmentStockOutItems.generateItems()

                        var totalQuantity = 0
                        var totalCost = 0.0

                        // Quantities must parse as integers and costs as decimals. Items of 2 at
                        // "10.50" and 3 at "4.25" give total_quantity "5" and total_cost "14.75";
                        // an empty array gives "0" and "0.00".
                        for (i in 0 until documentItems.length()) {
                            val documentObject = documentItems.getJSONObject(i)
                            totalQuantity += documentObject.getString("quantity").toInt()
                            totalCost += documentObject.getString("total_cost").toDouble()
                        }

                        documentHeader.put("total_quantity", totalQuantity.toString())
                        // Locale.ROOT keeps a dot as the decimal separator whatever the device
                        // locale, so 14.75 is sent as "14.75" and never as "14,75".
                        documentHeader.put("total_cost", "%.2f".format(Locale.ROOT, totalCost))

                        documentHeader.put("items", documentItems)

                        dialog.dismiss()

                        // The dialog is dismissed before the upload starts, so the progress bar
                        // becomes the only feedback while the request runs.
                        uploadStockOutAsync(documentHeader)

                    }
                    dialogBuilder.setNegativeButton("Cancel"){ dialog, i ->
                        dialog.dismiss()
                    }
                    val dialog = dialogBuilder.create()
                    dialog.show()

                } catch (e: JSONException) { e.printStackTrace() }

            }
        }

        retrieveProfile()

        return view
    }

    /**
     * Reads the first row of the local "user" table and copies the id, token and company only when
     * IS_LOGIN is "YES".
     */
    private fun retrieveProfile() {

        val checkCursor = handlerDatabase.getAllData("user")

        // An empty table skips the block and leaves the three fields as they were.
        if ((checkCursor.count > 0) && checkCursor.moveToFirst()) {
            if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")).equals("YES")) {
                userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
            }
        }
        checkCursor.close()
    }

    /**
     * The document tab is checked first, and the items tab's checkStatus runs only when the
     * document passes.
     */
    private fun checkCondition(): Boolean {
        var checkStatus = false
        if (childFragmentStockOutDocument.checkStatus()) {
            if (childFragmentStockOutItems.checkStatus()) {
                checkStatus = true
            }
        }
        return checkStatus
    }

    /**
     * Shows the progress bar and builds the endpoint from three string resources plus the script
     * name. It then wraps the document in an envelope with the company, user id and session token
     * before posting it.
     */
    private fun uploadStockOutAsync(document: JSONObject) {

        progressIndicator.visibility = View.VISIBLE

        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + resources.getString(R.string.api_url_warehouse) + "upload_stockout.php"

        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("upload_data", document)

        Log.w("JSON", document.toString())

        // The network call and the possible database write run off the main thread, and every UI
        // change goes back through runOnUiThread. lifecycleScope cancels the work when the
        // fragment is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {

            // The element at index 1 of the httpPostJson result is parsed as the JSON reply.
            val result = handlerApi.httpPostJson(urlStr, postData)[1]

            try {
                // The reply needs a "session" object. A status other than "YES" logs the user out;
                // otherwise the status in "data_response" decides between success and the server's
                // message.
                val contentObject = JSONObject(result)
                val sessionJson = contentObject.getJSONObject("session")
                if (!sessionJson.getString("status").equals("YES")){

                    // Session no longer valid: clear the stored login and return to the splash screen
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
                    // Because IS_LOGIN is now "NO", retrieveProfile skips this row from now on.
                    handlerDatabase.updateData(contentValues, "user")

                    activity.runOnUiThread {
                        Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                        // The 1000 ms delay gives the toast time to appear before the splash
                        // screen starts and this activity finishes.
                        Handler(Looper.getMainLooper()).postDelayed(Runnable {
                            var mainIntent = Intent(context, ActivitySplash::class.java)
                            startActivity(mainIntent)
                            activity.finish()
                        }, 1000)
                    }

                } else {

                    val responseJson = contentObject.getJSONObject("data_response")
                    if (responseJson.getString("status").equals("YES")) {

                        activity.runOnUiThread {

                            Toast.makeText(context, "Stock out completed", Toast.LENGTH_SHORT).show()
                            // After a successful upload both children are cleared, ready for the
                            // next entry.
                            childFragmentStockOutDocument.clearData()
                            childFragmentStockOutItems.clearData()

                        }

                    } else {

                        activity.runOnUiThread {
                            Toast.makeText(context, responseJson.getString("message"), Toast.LENGTH_SHORT).show()
                        }

                    }
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                activity.runOnUiThread {
                    Toast.makeText(context, "Unable to reach the server. Please try again.", Toast.LENGTH_SHORT).show()
                }
            }

            // Runs after whichever branch completed, the JSON-error path included, so the progress
            // bar shown at the start is hidden again.
            activity.runOnUiThread { progressIndicator.visibility = View.GONE }
        }

    }

    /**
     * createFragment returns the instance already stored in the list instead of building a new
     * one, so the fragments the parent calls directly are the ones on screen. The item count
     * equals the list size.
     */
    class PagerAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle, private val fragmentList: ArrayList<PagerArrayList>) : FragmentStateAdapter(fragmentManager, lifecycle) {
        override fun createFragment(position: Int): Fragment {
            return fragmentList[position].fragment
        }
        override fun getItemCount(): Int {
            return fragmentList.size
        }
    }

    /**
     * Pairs a page fragment with its tab title; id is stored but is not read in this file.
     */
    class PagerArrayList(var id: String, var fragment: Fragment, var name: String)

    override fun sendResultValue(value: String) {
        TODO("Not yet implemented")
    }

    override fun sendResultValue(value: ArrayList<String>) {
        TODO("Not yet implemented")
    }

    /**
     * Acts only while the Item(s) tab (position 1) is current and the map carries CHECK_CONDITION
     * = "YES". In that case it copies the vendor and warehouse chosen on the document tab to the
     * items tab, or shows a toast if either one is empty.
     */
    override fun sendResultValue(value: HashMap<String, String>) {

        when (currentPage) {
            1 -> {
                if (value.containsKey("CHECK_CONDITION")){
                    if (value["CHECK_CONDITION"].toString().equals("YES")) {
                        val selectedVendor = childFragmentStockOutDocument.selectedVendor
                        val selectedWarehouse = childFragmentStockOutDocument.selectedWarehouse
                        if (!selectedVendor.equals("") && !selectedWarehouse.equals("")) {
                            childFragmentStockOutItems.setVendorWarehouse(selectedVendor, selectedWarehouse)
                        } else {
                            Toast.makeText(context, "Please select warehouse & vendor before proceed", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }

    }

}
