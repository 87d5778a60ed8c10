/*
 * Lets the user pick a delivery date, browse picking bays as tabs and scan a QR code to look up a
 * document. On creation, the stored login is read from the local user table. A bay list request
 * then rebuilds the tab pager with one child fragment per bay, and a count request after it puts
 * number badges on those tabs. A scan result reaches sendResultValue and is posted to the server;
 * on success a confirmation dialog opens, and child fragments and dialogs report back through the
 * same callback, where "REFRESH" reloads the badges. Each request runs on the IO dispatcher and
 * touches views through runOnUiThread, and any response whose session status is not "YES" blanks
 * the stored login and returns to the splash screen.
 */
package com.priretor.warehouseapp

import android.app.Activity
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
import android.widget.EditText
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
import com.priretor.warehouseapp.classes.HandlerUtilities
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FragmentPickingConfirmation : Fragment(), PResultCallback {

    // Handler from another class
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    /**
     * Always this fragment; it is handed to the scanner, the bay fragments and the confirmation
     * dialog so that their results come back through sendResultValue.
     */
    private lateinit var myResultCallback: PResultCallback
    /**
     * Replaced with a new instance each time the bay list loads; it shares pagerList with the tab
     * mediator, so both read the same tab order.
     */
    private lateinit var pagerAdapter: PagerAdapter
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerApi: HandlerApi

    // Layout inflated from XML file
    private lateinit var fragmentFrame: FrameLayout
    /**
     * Shows selectedDate; tapping it opens the date picker, and a confirmed pick reloads the bays
     * for that date.
     */
    private lateinit var deliveryDate: EditText
    private lateinit var qrCodeButton: FrameLayout
    private lateinit var fragmentTab: TabLayout
    private lateinit var fragmentPager: ViewPager2
    /**
     * Index of the tab last selected by the user; a bay reload selects this index again so the
     * user stays on the same tab.
     */
    private var currentPage: Int = 0

    // To identify QR scan button clicker
    private var fromQrScan: Boolean = false

    // Store array of fragment to show at tab layout
    class PagerArrayList(var id: String, var fragment: Fragment, var code: String, var name: String)
    /**
     * The adapter and the tab title lambda both read this same list by position. In the code
     * shown, it is cleared and refilled only on the UI thread, just before a new adapter is
     * attached.
     */
    private val pagerList = ArrayList<PagerArrayList>()

    // Selected delivery date
    private var selectedDate: String = ""

    // User account auth
    private var userId: String = ""
    /**
     * userId, userSession and companyStr stay empty until retrieveProfile finds a logged-in row,
     * and every request body is built from them at call time.
     */
    private var userSession: String = ""
    private var companyStr: String = ""

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        @Suppress("DEPRECATION")
        val layoutView = inflater.inflate(R.layout.fragment_picking_confirmation, null)

        // The handlers below must exist before retrieveProfile and retrieveBayAsync run at the end
        // of this method, because both use them.
        context = requireContext()
        activity = requireActivity()
        myResultCallback = this
        handlerApi = HandlerApi(this.context, this.activity)
        handlerDatabase = HandlerDatabase(this.context)
        handlerUtilities = HandlerUtilities(this.context, this.activity)

        //region === CONTROL DECLARATIONS
        fragmentFrame = layoutView.findViewById(R.id.fragment_frame)
        deliveryDate = layoutView.findViewById(R.id.delivery_date)

        deliveryDate.setOnClickListener {
            val builder: MaterialDatePicker.Builder<Long> = MaterialDatePicker.Builder.datePicker()
            val picker = builder.build()
            // The fragment is shown before the listener is added; the listener only fires on a
            // later confirm tap, so this order still catches the result.
            picker.show(childFragmentManager, picker.toString())
            picker.addOnPositiveButtonClickListener(MaterialPickerOnPositiveButtonClickListener<Long> {
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                // The picker gives midnight UTC of the picked day.
                sdf.timeZone = TimeZone.getTimeZone("UTC")

                val date = Date(it)
                selectedDate = sdf.format(date)
                deliveryDate.setText(selectedDate)
                // Each bay fragment receives the date when it is built, so a new date needs the
                // whole tab set rebuilt, not just the badges.
                retrieveBayAsync()
            })
        }
        // Default delivery date is tomorrow
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val c = Calendar.getInstance()
        // Formatting and reparsing drops the time of day, so the next step moves to midnight of
        // the following local day and the field shows tomorrow's date.
        c.time = sdf.parse(sdf.format(Date()))
        c.add(Calendar.DATE, 1)
        selectedDate = sdf.format(c.time)
        deliveryDate.setText(selectedDate)

        qrCodeButton = layoutView.findViewById(R.id.qr_code_button)
        qrCodeButton.setOnClickListener{
            // Marks the next sendResultValue call as a scan result; the "SCANNING" tag below is
            // what sendResultValue looks for to confirm the scanner is still open.
            fromQrScan = true
            val dataBottomFragment = DialogQrScanning.newInstance(myResultCallback)
            dataBottomFragment.show(childFragmentManager, "SCANNING")
        }
        fragmentTab = layoutView.findViewById(R.id.tab_layout)
        fragmentPager = layoutView.findViewById(R.id.view_pager)

        //endregion

        //region === PAGER FRAGMENT PREPARATION
        pagerList.clear()
        // An empty adapter is attached at once so that the pager and tabs are valid before the
        // first bay response arrives.
        pagerAdapter = PagerAdapter(childFragmentManager, lifecycle, pagerList)
        fragmentPager.adapter = pagerAdapter
        fragmentPager.offscreenPageLimit = 1
        TabLayoutMediator(fragmentTab, fragmentPager){ tab, position ->
            tab.text = pagerList[position].name
        }.attach()
        // Only onPageSelected does any work: it records the index so that a later reload can
        // restore it.
        fragmentPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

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
        //endregion

        retrieveProfile()
        retrieveBayAsync()
        return layoutView
    }

    // Retrieve user auth from database for API connection
    private fun retrieveProfile() {
        // Only the first row is read, and only if IS_LOGIN is "YES"; otherwise the login fields
        // keep their earlier values.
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
     * Builds the request from the current login fields and posts it off the main thread; the body
     * is taken from index 1 of the array that httpPostJson returns.
     */
    private fun retrieveBayAsync() {
        // The bays replace pagerList on the UI thread once the request returns. If the response is
        // malformed or the session is invalid, the pager is rebuilt with no tabs.

        // API endpoint and request body
        val urlStr =
            resources.getString(R.string.api_url_main) +
            resources.getString(R.string.api_url_version) +
            resources.getString(R.string.api_url_warehouse) +
            "list_picking_bay.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        // lifecycleScope ties this coroutine to the fragment's lifecycle, so it is cancelled if
        // the fragment is destroyed while the request is pending.
        lifecycleScope.launch(Dispatchers.IO) {
            // Post request to API
            val result: Array<String> = handlerApi.httpPostJson(urlStr, postData)

            val contentStr = result[1]
            // This request's own bays; two reloads in quick succession each replace the tabs.
            val loaded = ArrayList<PagerArrayList>()
            try {
                val contentObject = JSONObject(contentStr)
                val sessionJson = contentObject.getJSONObject("session")
                val sessionStatus: String = sessionJson.getString("status")
                if (sessionStatus == "YES") {
                    // The server's array order becomes the tab order, and retrieveBayCountAsync
                    // relies on that order to match counts to tabs.
                    val bayArray : JSONArray = contentObject.getJSONArray("bay_list")
                    val jArrLen = bayArray.length()
                    for (x in 0 until jArrLen) {
                        val bayObj = bayArray.getJSONObject(x)
                        // optString yields an empty string for a missing key instead of throwing,
                        // so a bay with missing fields still gets a tab.
                        val id = bayObj.optString("id")
                        val code = bayObj.optString("code")
                        @Suppress("LocalVariableName")
                        val select_date = selectedDate

                        loaded.add(
                            PagerArrayList(
                                id,
                                ChildFragmentPickingConfirmationBay(
                                    bayObj.optString("code"), bayObj.optString("name"),
                                    select_date, myResultCallback),
                                code,
                                bayObj.optString("name"))
                        )
                    }
                } else {
                    // Session invalid: clear stored user login
                    @Suppress("LocalVariableName")
                    val new_values = ContentValues()
                    new_values.put("USERID", "")
                    new_values.put("USERNAME", "")
                    new_values.put("FULLNAME", "")
                    new_values.put("EMAIL", "")
                    new_values.put("CONTACT", "")
                    new_values.put("COMPANY", "")
                    new_values.put("BRANCH", "")
                    new_values.put("WAREHOUSE", "")
                    new_values.put("ZONE", "")
                    new_values.put("IMAGE", "")
                    new_values.put("TOKEN", "")
                    new_values.put("FIREBASE", "")
                    new_values.put("IS_LOGIN", "NO")
                    // The user table is updated on the IO thread before any UI work, so the splash
                    // screen reads the logged-out state.
                    handlerDatabase.updateData(new_values, "user")

                    activity.runOnUiThread {
                        Toast.makeText(this@FragmentPickingConfirmation.context,
                            sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                        // The one-second delay lets the toast appear before this activity is
                        // finished and the splash screen starts.
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            val intent = Intent(this@FragmentPickingConfirmation.context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Runs after both success and failure, so an invalid session or unparsable body leaves
            // the pager with no tabs.
            activity.runOnUiThread {
                pagerList.clear()
                pagerList.addAll(loaded)
                // A new adapter is built over the refilled list so that the pager creates its
                // pages from the new fragment instances.
                pagerAdapter = PagerAdapter(childFragmentManager, lifecycle, pagerList)
                fragmentPager.adapter = pagerAdapter
                fragmentPager.offscreenPageLimit = 1
                TabLayoutMediator(fragmentTab, fragmentPager){ tab, position ->
                    tab.text = pagerList[position].name
                }.attach()
                fragmentPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                    }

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
                // Badge counts are only requested when at least one tab exists. currentPage goes
                // back to 0 only when it is greater than the new tab count; for example, with 3
                // tabs and a saved index of 5, tab 0 is selected.
                if (pagerAdapter.itemCount > 0) {
                    if (pagerAdapter.itemCount < currentPage)
                        currentPage = 0
                    fragmentPager.setCurrentItem(currentPage, true)
                    retrieveBayCountAsync()
                }
            }
        }
    }

    /**
     * Fetches per-bay counts for selectedDate and shows them as badges; it is called after each
     * bay load and on a "REFRESH" result.
     */
    private fun retrieveBayCountAsync() {
        // API endpoint and request body
        val urlStr =
            resources.getString(R.string.api_url_main) +
                    resources.getString(R.string.api_url_version) +
                    resources.getString(R.string.api_url_warehouse) +
                    "list_checking_bay_count.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("delivery_date", selectedDate)
        lifecycleScope.launch(Dispatchers.IO) {
            // Post request to API
            val result: Array<String> = handlerApi.httpPostJson(urlStr, postData)

            val contentStr = result[1]
            try {
                val contentObject = JSONObject(contentStr)
                val sessionObject = contentObject.getJSONObject("session")
                val sessionStatus: String = sessionObject.getString("status")
                if (sessionStatus == "YES") {
                    val bayCountArray = contentObject.getJSONArray("bay_count")
                    activity.runOnUiThread {
                        // Entry x goes to tab x. For example, ["3", "", "0"] gives tab 0 a badge
                        // of 3, removes any badge on tab 1, and gives tab 2 a badge of 0. getTabAt
                        // returns null past the last tab, so extra entries do nothing.
                        for (x in 0 until bayCountArray.length()) {
                            val bayCount = bayCountArray.getString(x)
                            if (bayCount == "")
                                fragmentTab.getTabAt(x)?.removeBadge()
                            else
                                fragmentTab.getTabAt(x)?.getOrCreateBadge()?.number = bayCount.toInt()
                        }
                    }
                } else {
                    // Session invalid: clear stored user login
                    @Suppress("LocalVariableName")
                    val new_values = ContentValues()
                    new_values.put("USERID", "")
                    new_values.put("USERNAME", "")
                    new_values.put("FULLNAME", "")
                    new_values.put("EMAIL", "")
                    new_values.put("CONTACT", "")
                    new_values.put("COMPANY", "")
                    new_values.put("BRANCH", "")
                    new_values.put("WAREHOUSE", "")
                    new_values.put("ZONE", "")
                    new_values.put("IMAGE", "")
                    new_values.put("TOKEN", "")
                    new_values.put("FIREBASE", "")
                    new_values.put("IS_LOGIN", "NO")
                    // Same logout sequence as in retrieveBayAsync: the stored login is blanked
                    // here, then the message is shown and the splash screen starts one second
                    // later.
                    handlerDatabase.updateData(new_values, "user")

                    activity.runOnUiThread {
                        Toast.makeText(this@FragmentPickingConfirmation.context,
                            sessionObject.getString("message"), Toast.LENGTH_SHORT).show()
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            val intent = Intent(this@FragmentPickingConfirmation.context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends the scanned code to the server. A matched document opens the confirmation dialog, and
     * an unmatched one only shows the server's message.
     */
    private fun checkPickAsync(qrStr: String) {
        // API endpoint and request body
        val urlStr =
            resources.getString(R.string.api_url_main) +
                    resources.getString(R.string.api_url_version) +
                    resources.getString(R.string.api_url_warehouse) +
                    "check_checking.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("qr_code", qrStr)
        lifecycleScope.launch(Dispatchers.IO) {
            // Post request to API
            val result: Array<String> = handlerApi.httpPostJson(urlStr, postData)

            val contentStr = result[1]
            try {
                val contentObject = JSONObject(contentStr)
                val sessionObject = contentObject.getJSONObject("session")
                val sessionStatus: String = sessionObject.getString("status")
                if (sessionStatus == "YES") {
                    val checkPickObject = contentObject.getJSONObject("checking_check")
                    // The inner status is separate from the session status: a valid session can
                    // still return "NO" here, which shows the message and opens no dialog.
                    if (checkPickObject.getString("status") == "YES") {
                        activity.runOnUiThread {
                            Toast.makeText(this@FragmentPickingConfirmation.context,
                                checkPickObject.getString("message"),
                                Toast.LENGTH_SHORT).show()
                            // The dialog gets the same callback, so a "REFRESH" it sends updates
                            // the tab badges through sendResultValue.
                            val dataBottomFragment = DialogFragmentPickingConfirmation
                                .newInstance(
                                    checkPickObject.getString("doc_customer_name"),
                                    checkPickObject.getString("doc_id"),
                                    checkPickObject.getString("doc_no"),
                                    checkPickObject.getString("doc_remark"),
                                    checkPickObject.getString("doc_internal_remark"),
                                    checkPickObject.getString("doc_status"),
                                    checkPickObject.getString("doc_delivery_date"),
                                    myResultCallback
                                )
                            dataBottomFragment.show(childFragmentManager, "PICKING_CONFIRMATION")
                        }
                    } else {
                        activity.runOnUiThread {
                            Toast.makeText(this@FragmentPickingConfirmation.context,
                                checkPickObject.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Session invalid: clear stored user login
                    @Suppress("LocalVariableName")
                    val new_values = ContentValues()
                    new_values.put("USERID", "")
                    new_values.put("USERNAME", "")
                    new_values.put("FULLNAME", "")
                    new_values.put("EMAIL", "")
                    new_values.put("CONTACT", "")
                    new_values.put("COMPANY", "")
                    new_values.put("BRANCH", "")
                    new_values.put("WAREHOUSE", "")
                    new_values.put("ZONE", "")
                    new_values.put("IMAGE", "")
                    new_values.put("TOKEN", "")
                    new_values.put("FIREBASE", "")
                    new_values.put("IS_LOGIN", "NO")
                    // Same logout path as the other two requests: blank the stored login, show the
                    // message, then return to the splash screen.
                    handlerDatabase.updateData(new_values, "user")

                    activity.runOnUiThread {
                        Toast.makeText(this@FragmentPickingConfirmation.context,
                            sessionObject.getString("message"), Toast.LENGTH_SHORT).show()
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            val intent = Intent(this@FragmentPickingConfirmation.context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Unlike the scan path in sendResultValue, this neither reads nor clears fromQrScan; an empty
     * code is ignored with no message.
     */
    fun qrCodeTrigger(qrcode: String) {
        if (qrcode != "") {
            // Removes each U+FFFD replacement character from the scanned text before it is sent.
            val qrString: String = qrcode.replace("\uFFFD", "")
            Log.w("TEST", qrString)
            checkPickAsync(qrString)
        }
    }

    /**
     * Wraps the list it is given, not a copy, so its item count follows pagerList.
     */
    class PagerAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle, fragmentList: ArrayList<PagerArrayList>) : FragmentStateAdapter(fragmentManager, lifecycle)  {
        private val fragmentList: ArrayList<PagerArrayList>

        init {
            this.fragmentList = fragmentList
        }

        override fun getItemCount(): Int {
            return fragmentList.size
        }

        override fun createFragment(position: Int): Fragment {
            // Returns the fragment that was built while parsing the bay list, not a newly created
            // one, so each tab shows the instance made for that bay.
            return fragmentList[position].fragment
        }
    }

    override fun onResume() {
        super.onResume()
        Log.w("RESUME", "CALLED")
    }

    /**
     * When fromQrScan is false, results come from child bays or dialogs, and only "REFRESH" does
     * anything: it reloads badge counts. A scan result is checked against the server, and the flag
     * is cleared either way so later results go back to the refresh path. A scanner closed without a
     * code (no "SCANNING" dialog left) leaves the flag set but unused.
     */
    override fun sendResultValue(value: String) {
        // The tag is the one given to the scanner in the scan button's listener.
        if (!fromQrScan || childFragmentManager.findFragmentByTag("SCANNING") == null) {
            if (value == "REFRESH")
                retrieveBayCountAsync()
        } else {
            if (value == "")
                Toast.makeText(this@FragmentPickingConfirmation.context,
                    "Scan code is empty. Please try again.", Toast.LENGTH_SHORT).show()
            else {
                checkPickAsync(value)
            }
            fromQrScan = false
        }
    }

    override fun sendResultValue(value: ArrayList<String>) {
        TODO("Not yet implemented")
    }

    override fun sendResultValue(value: HashMap<String, String>) {
        TODO("Not yet implemented")
    }
}
