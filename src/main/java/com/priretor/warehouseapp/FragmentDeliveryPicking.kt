/*
 * Shows a delivery-picking screen with a date field, one tab per picking bay loaded from the
 * server, a badge count on each tab, and a QR scan that checks a picking document. onCreateView
 * reads the logged-in user from the local database, then retrieveBayAsync fetches the bays on an
 * IO coroutine, refills pagerList and rebuilds the pager and tabs on the UI thread, and finally
 * calls retrieveBayCountAsync for the badges. Results from the scanner dialog, the
 * picking-document dialog and the bay pages all return through sendResultValue, where fromQrScan
 * tells a scanned code apart from a REFRESH request. Every request sends the company, user id and
 * session token; a session status other than YES wipes the stored user row and opens
 * ActivitySplash after one second.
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
import android.view.KeyEvent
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
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own PResultCallback, and hands that same instance to every bay page, the scanner
 * dialog and the document dialog, so all of their results arrive in sendResultValue here.
 */
class FragmentDeliveryPicking : Fragment(), PResultCallback {
    /**
     * Set once in onCreateView and read later from IO coroutines and UI runnables; as lateinit,
     * reading either before onCreateView throws UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    /**
     * Always this fragment, kept in a field so lambdas and coroutines can pass it on without
     * qualifying this.
     */
    private lateinit var myResultCallback: PResultCallback
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities

    private lateinit var fragmentFrame: FrameLayout
    private lateinit var fragmentTab: TabLayout
    private lateinit var fragmentPager: ViewPager2
    /**
     * The one list instance that every PagerAdapter and tab-title lambda reads directly, so it is
     * only changed on the UI thread and must hold exactly as many entries as the adapter reports.
     */
    private val pagerList: ArrayList<PagerArrayList> = ArrayList()
    private lateinit var pagerAdapter: PagerAdapter
    private lateinit var deliveryDate: EditText
    private lateinit var qrCodeButton: FrameLayout

    /**
     * True from the moment the scanner opens until sendResultValue has handled a scanned value; it
     * is kept in the saved instance state.
     */
    private var fromQrScan = false
    /**
     * Delivery date as yyyy-MM-dd, by default tomorrow; it is sent as delivery_date for the counts
     * and passed to each bay page when the bays load.
     */
    private var selectedDate: String = ""
    /**
     * These three stay empty unless retrieveProfile finds a logged-in user row, and they are sent
     * to the server as they stand.
     */
    private var userId: String = ""
    private var userSession: String = ""
    private var companyStr: String = ""

    /**
     * Index of the selected tab, written by the page-change callbacks and used to restore the
     * position after a reload.
     */
    var currentPage: Int = 0
    /**
     * Characters from a hardware key source, collected until ENTER ends the code.
     */
    private var barcodeStr: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A scanner left open over a re-created fragment (after a rotation) still brings its code
        // to checkPickAsync.
        if (savedInstanceState != null) {
            this.fromQrScan = savedInstanceState.getBoolean("fromQrScan")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate, so a scan started before re-creation is still handled as a scan.
        outState.putBoolean("fromQrScan", this.fromQrScan)
    }

    /**
     * Order matters here: the helpers and context must be set before any listener or load runs,
     * and retrieveProfile must run before retrieveBayAsync because the request body reads
     * companyStr, userId and userSession.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_delivery_picking, null)

        this.context = requireContext()
        this.activity = requireActivity()
        this.myResultCallback = this
        this.handlerApi = HandlerApi(this.context, this.activity)
        this.handlerDatabase = HandlerDatabase(this.context)
        this.handlerUtilities = HandlerUtilities(this.context, this.activity)

        this.fragmentFrame = view.findViewById(R.id.fragment_frame)

        this.deliveryDate = view.findViewById(R.id.delivery_date)
        this.deliveryDate.setOnClickListener {
            // A new picker is built on each tap, with no date preselected.
            val picker = MaterialDatePicker.Builder.datePicker().build()
            picker.show(childFragmentManager, picker.toString())

            picker.addOnPositiveButtonClickListener {
                val simpleDate = "yyyy-MM-dd"
                val dateFormat = SimpleDateFormat(simpleDate)
                // The picker gives midnight UTC of the picked day.
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                // The value is the picked day in epoch milliseconds. Without the UTC zone, a
                // device at UTC-5 would format that midnight as 19:00 on the day before, and the
                // field would show the wrong date.
                val netDate = Date(it)

                selectedDate = dateFormat.format(netDate)

                deliveryDate.setText(selectedDate)

                // A full reload is needed because each bay page receives the date only when it is
                // built; the badge counts follow from inside retrieveBayAsync.
                retrieveBayAsync()
            }
        }

        // Default delivery date is tomorrow
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val c = Calendar.getInstance()
        // Formatting and then parsing today's date drops the time, leaving local midnight. Adding
        // one day then rolls across month ends, so the 31st plus one becomes the 1st of the next
        // month.
        c.time = sdf.parse(sdf.format(Date()))
        c.add(Calendar.DAY_OF_MONTH, 1)

        selectedDate = sdf.format(c.time)
        deliveryDate.setText(selectedDate)

        this.qrCodeButton = view.findViewById(R.id.qr_code_button)
        this.qrCodeButton.setOnClickListener {
            // Must be set before the dialog opens, so the value the scanner sends back is taken as
            // a code and not as a REFRESH.
            this.fromQrScan = true

            val dataBottomFragment: DialogQrScanning = DialogQrScanning.newInstance(this.myResultCallback)
            dataBottomFragment.show(childFragmentManager, "SCANNING")
        }

        this.fragmentTab = view.findViewById(R.id.tab_layout)
        this.fragmentPager = view.findViewById(R.id.view_pager)

        // Pager View
        this.pagerList.clear()
        this.pagerAdapter = PagerAdapter(this.childFragmentManager, this.lifecycle, this.pagerList)
        this.fragmentPager.adapter = this.pagerAdapter
        // Keeps one page on each side of the current one created, so neighbouring bays stay ready
        // while swiping.
        this.fragmentPager.offscreenPageLimit = 1

        // Titles are looked up in pagerList by position, so this lambda relies on the list
        // matching the adapter's item count.
        TabLayoutMediator(this.fragmentTab, this.fragmentPager) { tab: TabLayout.Tab, position: Int ->
            tab.text = this.pagerList[position].name
        }.attach()

        this.fragmentPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            // Only this callback does any work; the other two only pass the call to the base
            // class.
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

        // Collects characters from a hardware barcode scanner until ENTER is pressed
        view.setOnKeyListener { _, keyCode, event ->
            Toast.makeText(this@FragmentDeliveryPicking.context, "Test : " + keyCode + " " + event, Toast.LENGTH_SHORT).show()

            // Only key-down events count. Each key other than ENTER appends its unicodeChar, so a
            // key with no character (unicodeChar 0) appends a NUL character.
            if (event.action == KeyEvent.ACTION_DOWN && event.keyCode != KeyEvent.KEYCODE_ENTER) {
                val uniChar = event.unicodeChar.toChar()
                barcodeStr += uniChar
            }

            // ENTER ends a code: it is logged and shown in a toast, then the buffer is reset for
            // the next scan.
            if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                Log.d("BARCODE", barcodeStr)
                Toast.makeText(this@FragmentDeliveryPicking.context, "Barcode : $barcodeStr", Toast.LENGTH_SHORT).show()

                barcodeStr = ""
            }

            // Returning false leaves the key event unconsumed, so other handlers still receive it.
            false
        }

        retrieveProfile()
        retrieveBayAsync()

        return view
    }

    /**
     * Reads only the first row of the "user" table, and fills the three session fields only when
     * IS_LOGIN is YES; otherwise they keep their earlier values.
     */
    private fun retrieveProfile() {
        val userCursor = this.handlerDatabase.getAllData("user")
        if (userCursor.count > 0) {
            if (userCursor.moveToFirst()) {
                val loginStatus = userCursor.getString(userCursor.getColumnIndexOrThrow("IS_LOGIN"))
                if (loginStatus == "YES") {
                    // Variable Definition
                    this.userId = userCursor.getString(userCursor.getColumnIndexOrThrow("USERID"))
                    this.userSession = userCursor.getString(userCursor.getColumnIndexOrThrow("TOKEN"))
                    this.companyStr = userCursor.getString(userCursor.getColumnIndexOrThrow("COMPANY"))
                }
            }
        }
        userCursor.close()
    }

    /**
     * Loads the bay list, rebuilds the pager from it on the UI thread, and then requests the badge
     * counts. It runs on view creation and after each date pick.
     */
    private fun retrieveBayAsync() {
        val urlStr: String = this.resources.getString(R.string.api_url_main) + this.resources.getString(R.string.api_url_version) + this.resources.getString(R.string.api_url_warehouse) + "list_picking_bay.php"

        val postData = JSONObject()
        postData.put("company", this.companyStr)
        postData.put("user_id", this.userId)
        postData.put("session_token", this.userSession)

        lifecycleScope.launch(Dispatchers.IO) {
            // Only the second element of the returned array is used, as the JSON body.
            val response: Array<String> = this@FragmentDeliveryPicking.handlerApi.httpPostJson(urlStr, postData)
            val contentStr: String = response[1]
            // The bays are read into this list of its own. pagerList is the same instance the
            // current adapter reads, so it is only replaced on the UI thread below.
            val loaded = ArrayList<PagerArrayList>()

            try {
                val contentObject = JSONObject(contentStr)
                // A missing "session" object, or any other missing key read with a get call,
                // throws a JSONException that is caught below.
                val sessionStatus = contentObject.getJSONObject("session")

                // Any status other than exactly "YES" is treated as an ended session.
                if (sessionStatus.getString("status") == "YES") {
                    val recordList: JSONArray = contentObject.getJSONArray("bay_list")
                    val itemCount: Int = recordList.length()

                    for (j: Int in 0 until itemCount) {
                        val dataObject: JSONObject = recordList.getJSONObject(j)

                        // Each bay's page is built here with the date as it stands now, so later
                        // date changes reach the pages only through another reload.
                        loaded.add(
                            PagerArrayList(
                                dataObject.optString("id"),
                                ChildFragmentDeliveryPickingBay(dataObject.optString("code"), dataObject.optString("name"), this@FragmentDeliveryPicking.selectedDate, this@FragmentDeliveryPicking.myResultCallback),
                                dataObject.optString("code"),
                                dataObject.optString("name")
                            )
                        )
                    }
                } else {
                    // Clear Local Data
                    val contentValues = ContentValues()
                    // Blanks the stored user and sets IS_LOGIN to NO, so retrieveProfile will not
                    // load this user again.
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
                    this@FragmentDeliveryPicking.handlerDatabase.updateData(contentValues, "user")

                    this@FragmentDeliveryPicking.activity.runOnUiThread(java.lang.Runnable {
                        Toast.makeText(this@FragmentDeliveryPicking.context, sessionStatus.getString("message"), Toast.LENGTH_SHORT).show()

                        // The one-second delay lets the toast show before this activity finishes
                        // and the splash screen starts.
                        Handler(Looper.getMainLooper()).postDelayed({
                            val myIntent = Intent(this@FragmentDeliveryPicking.context, ActivitySplash::class.java)
                            startActivity(myIntent)
                            this@FragmentDeliveryPicking.activity.finish()
                        }, 1000L)
                    })
                }
            } catch (e: JSONException) {
                // On a parse error the UI step below still runs, with loaded empty, so the tabs
                // are cleared and no counts are requested.
                e.printStackTrace()
            }

            this@FragmentDeliveryPicking.activity.runOnUiThread(java.lang.Runnable {
                // The tabs are replaced right before the new adapter reads them, so two loads that
                // overlap (two date picks) replace the tabs rather than add up.
                this@FragmentDeliveryPicking.pagerList.clear()
                this@FragmentDeliveryPicking.pagerList.addAll(loaded)

                // A new adapter and mediator are attached on each reload, so the pager creates
                // fresh pages from the new PagerArrayList fragments.
                this@FragmentDeliveryPicking.pagerAdapter = PagerAdapter(this@FragmentDeliveryPicking.childFragmentManager, this@FragmentDeliveryPicking.lifecycle, this@FragmentDeliveryPicking.pagerList)
                this@FragmentDeliveryPicking.fragmentPager.adapter = this@FragmentDeliveryPicking.pagerAdapter
                this@FragmentDeliveryPicking.fragmentPager.offscreenPageLimit = 1

                TabLayoutMediator(this@FragmentDeliveryPicking.fragmentTab, this@FragmentDeliveryPicking.fragmentPager) { tab: TabLayout.Tab, position: Int ->
                    tab.text = pagerList[position].name
                }.attach()

                // Each reload adds one more callback beside the earlier ones; all of them write
                // the same position into currentPage.
                this@FragmentDeliveryPicking.fragmentPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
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

                // With no bays, no page is selected and no count request is sent.
                if (this@FragmentDeliveryPicking.pagerAdapter.itemCount > 0) {
                    // Falls back to the first tab when the saved index lies beyond the bay count.
                    // For example, with 3 bays a saved page of 5 becomes 0.
                    if (this@FragmentDeliveryPicking.pagerAdapter.itemCount < this@FragmentDeliveryPicking.currentPage) {
                        this@FragmentDeliveryPicking.currentPage = 0
                    }

                    this@FragmentDeliveryPicking.fragmentPager.setCurrentItem(this@FragmentDeliveryPicking.currentPage, true)
                    // Counts are requested only after the tabs exist, because the badges are
                    // placed by tab index.
                    this@FragmentDeliveryPicking.retrieveBayCountAsync()
                }
            })
        }
    }

    /**
     * Fetches one count per bay for selectedDate and shows each count as a badge on the tab at the
     * same position in bay_count.
     */
    private fun retrieveBayCountAsync() {
        val urlStr: String = this.resources.getString(R.string.api_url_main) + this.resources.getString(R.string.api_url_version) + this.resources.getString(R.string.api_url_warehouse) + "list_picking_bay_count.php"

        val postData = JSONObject()
        postData.put("company", this.companyStr)
        postData.put("user_id", this.userId)
        postData.put("session_token", this.userSession)
        postData.put("delivery_date", this.selectedDate)

        lifecycleScope.launch(Dispatchers.IO) {
            val response: Array<String> = this@FragmentDeliveryPicking.handlerApi.httpPostJson(urlStr, postData)
            val contentStr: String = response[1]

            try {
                val contentObject = JSONObject(contentStr)
                val sessionStatus = contentObject.getJSONObject("session")

                if (sessionStatus.getString("status") == "YES") {
                    val recordList: JSONArray = contentObject.getJSONArray("bay_count")

                    this@FragmentDeliveryPicking.activity.runOnUiThread(java.lang.Runnable {
                        // The array was parsed on the IO thread and is only read here.
                        val itemCount: Int = recordList.length()

                        for (j: Int in 0 until itemCount) {
                            val bayCount: String = recordList.getString(j)

                            // An empty entry removes that tab's badge, and any other entry is
                            // parsed with toInt. getTabAt returns null for positions past the last
                            // tab, so extra entries are skipped.
                            if (bayCount == "") {
                                val tabAt: TabLayout.Tab? = this@FragmentDeliveryPicking.fragmentTab.getTabAt(j)
                                tabAt?.removeBadge()
                            } else {
                                val tabAt: TabLayout.Tab? = this@FragmentDeliveryPicking.fragmentTab.getTabAt(j)
                                tabAt?.orCreateBadge?.number = bayCount.toInt()
                            }
                        }
                    })
                } else {
                    // Clear Local Data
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
                    this@FragmentDeliveryPicking.handlerDatabase.updateData(contentValues, "user")

                    this@FragmentDeliveryPicking.activity.runOnUiThread(java.lang.Runnable {
                        Toast.makeText(this@FragmentDeliveryPicking.context, sessionStatus.getString("message"), Toast.LENGTH_SHORT).show()

                        Handler(Looper.getMainLooper()).postDelayed({
                            val myIntent = Intent(this@FragmentDeliveryPicking.context, ActivitySplash::class.java)
                            startActivity(myIntent)
                            this@FragmentDeliveryPicking.activity.finish()
                        }, 1000L)
                    })
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends a scanned code to the server. On a picking_check status of YES it opens the
     * picking-document dialog; otherwise it only shows the server's message.
     */
    private fun checkPickAsync(qrCode: String) {
        val urlStr: String = this.resources.getString(R.string.api_url_main) + this.resources.getString(R.string.api_url_version) + this.resources.getString(R.string.api_url_warehouse) + "check_picking.php"

        val postData = JSONObject()
        postData.put("company", this.companyStr)
        postData.put("user_id", this.userId)
        postData.put("session_token", this.userSession)
        postData.put("qr_code", qrCode)

        lifecycleScope.launch(Dispatchers.IO) {
            val response: Array<String> = this@FragmentDeliveryPicking.handlerApi.httpPostJson(urlStr, postData)
            val contentStr: String = response[1]

            try {
                val contentObject = JSONObject(contentStr)
                val sessionStatus = contentObject.getJSONObject("session")

                if (sessionStatus.getString("status") == "YES") {
                    val pickingCheck = contentObject.getJSONObject("picking_check")

                    // Two levels of status: the session check above, then this per-document check,
                    // which shows its own message either way.
                    if (pickingCheck.getString("status") == "YES") {
                        this@FragmentDeliveryPicking.activity.runOnUiThread(java.lang.Runnable {
                            Toast.makeText(this@FragmentDeliveryPicking.context, pickingCheck.getString("message"), Toast.LENGTH_SHORT).show()

                            // All seven fields are read with getString, so the server must send
                            // each of them for the dialog to open.
                            val docCustomerName = pickingCheck.getString("doc_customer_name")
                            val docId = pickingCheck.getString("doc_id")
                            val docNo = pickingCheck.getString("doc_no")
                            val docRemark = pickingCheck.getString("doc_remark")
                            val docInternalRemark = pickingCheck.getString("doc_internal_remark")
                            val docStatus = pickingCheck.getString("doc_status")
                            val docDeliveryDate = pickingCheck.getString("doc_delivery_date")

                            val dataBottomFragment: DialogFragmentPickingDocument = DialogFragmentPickingDocument.newInstance(
                                docCustomerName,
                                docId,
                                docNo,
                                docRemark,
                                docInternalRemark,
                                docStatus,
                                docDeliveryDate,
                                this@FragmentDeliveryPicking.myResultCallback
                            )
                            // The dialog gets this fragment as its callback; a REFRESH it sends
                            // back reloads the badge counts through sendResultValue.
                            dataBottomFragment.show(childFragmentManager, "PICKING_DOCUMENT")
                        })
                    } else {
                        this@FragmentDeliveryPicking.activity.runOnUiThread(java.lang.Runnable {
                            Toast.makeText(this@FragmentDeliveryPicking.context, pickingCheck.getString("message"), Toast.LENGTH_SHORT).show()
                        })
                    }
                } else {
                    // Clear Local Data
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
                    this@FragmentDeliveryPicking.handlerDatabase.updateData(contentValues, "user")

                    this@FragmentDeliveryPicking.activity.runOnUiThread(java.lang.Runnable {
                        Toast.makeText(this@FragmentDeliveryPicking.context, sessionStatus.getString("message"), Toast.LENGTH_SHORT).show()

                        Handler(Looper.getMainLooper()).postDelayed({
                            val myIntent = Intent(this@FragmentDeliveryPicking.context, ActivitySplash::class.java)
                            startActivity(myIntent)
                            this@FragmentDeliveryPicking.activity.finish()
                        }, 1000L)
                    })
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Public entry point that runs the same server check as a scanned code, without going through
     * fromQrScan.
     */
    fun qrCodeTrigger(qrcode: String) {
        this.checkPickAsync(qrcode)
    }

    /**
     * Only logs; returning to this screen reloads neither the bays nor the counts.
     */
    override fun onResume() {
        super.onResume()

        Log.w("RESUME", "CALLED")
    }

    /**
     * While fromQrScan is set, the value is a scanned code: empty shows a message, anything else
     * is checked with the server. The flag is then cleared. Later results, such as from the
     * document dialog, only act when they equal REFRESH, which reloads the badge counts.
     * A scanner closed without a code (no "SCANNING" dialog left) leaves the flag set but unused.
     */
    override fun sendResultValue(value: String) {
        // Both conditions must hold for the value to count as a scanned code: the flag is set and
        // the scanner dialog is still registered under "SCANNING". For example, with the flag set
        // but that dialog gone, a value is handled here like any other result.
        if (!this.fromQrScan || childFragmentManager.findFragmentByTag("SCANNING") == null) {
            if (value == "REFRESH") {
                this.retrieveBayCountAsync()
            }
        } else {
            if (value == "") {
                Toast.makeText(this.context, "Scan code is empty. Please try again.", Toast.LENGTH_SHORT).show()
            } else {
                checkPickAsync(value)
            }
            // Cleared after both the empty and the non-empty case, so the next result is no longer
            // taken as a scan.
            this.fromQrScan = false
        }
    }

    override fun sendResultValue(value: ArrayList<String>) {
        TODO("Not yet implemented")
    }

    override fun sendResultValue(value: HashMap<String, String>) {
        TODO("Not yet implemented")
    }

    /**
     * Returns the fragment instances stored in the list rather than building new ones, and reads
     * its size from the shared list on every call, so its item count follows any change to that
     * list.
     */
    class PagerAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle, private val fragmentList: ArrayList<PagerArrayList>) : FragmentStateAdapter(fragmentManager, lifecycle) {
        override fun createFragment(position: Int): Fragment {
            return this.fragmentList[position].fragment
        }

        override fun getItemCount(): Int {
            return this.fragmentList.size
        }
    }

    /**
     * One bay: the server id, code and name, together with its already-built page fragment; name
     * is used as the tab title.
     */
    class PagerArrayList(var id: String, var fragment: Fragment, var code: String, var name: String)
}
