/*
 * Shows a per-bay summary of ongoing, completed and total counts for one chosen date. onCreateView
 * wires the views, sets the date to tomorrow and loads the stored user from the local database.
 * onResume and each date pick then post that user and date to the dashboard endpoint on an IO
 * coroutine, parse the rows into a private list and swap them into the adapter's list on the UI
 * thread. A response whose session status is not YES wipes the stored user and restarts the splash
 * screen. retrieveProfile has to fill the user fields before the first request, which holds
 * because onCreateView runs before onResume.
 */
package com.priretor.warehouseapp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priretor.warehouseapp.classes.HandlerApi
import com.priretor.warehouseapp.classes.HandlerDatabase
import com.priretor.warehouseapp.classes.HandlerUtilities
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class FragmentDashboard : Fragment() {

    /**
     * Set in onCreateView and used afterwards by the background coroutine and the adapter; being
     * lateinit, reading them before onCreateView throws.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    // Handler
    private lateinit var handlerApi : HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities

    // Layout View
    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var fragmentFrame: FrameLayout
    private lateinit var currentDate : EditText

    // User Details
    private var userId = ""
    /**
     * These stay empty strings when no logged-in user row exists, and the request then sends those
     * empty values.
     */
    private var userSession = ""
    private var companyStr = ""

    // Recycler View
    private lateinit var itemRecyclerView: RecyclerView
    private lateinit var itemAdapter : ItemAdapter
    private var itemArrayList = ArrayList<ItemArrayList>()

    // Dataset
    private var selectedDate = ""

    /**
     * Everything the other methods use is assigned here, so retrieveSummaryDetail must not run
     * before this method.
     */
    @SuppressLint("MissingInflatedId", "MissingPermission" , "NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view : View = inflater.inflate(R.layout.fragment_dashboard, null)

        context = requireContext()
        activity = requireActivity()

        handlerApi = HandlerApi(context,activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context,activity)

        progressIndicator = view.findViewById(R.id.progress_indicator)
        fragmentFrame = view.findViewById(R.id.fragment_frame)
        currentDate = view.findViewById(R.id.selected_date)

        // Each confirmed pick replaces selectedDate, shows it in the field and reloads the summary
        // for that day.
        currentDate.setOnClickListener {
            val builder = MaterialDatePicker.Builder.datePicker()
            val picker = builder.build()
            picker.show(childFragmentManager, picker.toString())
            picker.addOnPositiveButtonClickListener {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd")
                // The picker gives midnight UTC of the picked day.
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                // Formatting in UTC keeps the picked day: a UTC-midnight value for the 5th,
                // formatted in a zone behind UTC, would otherwise show the 4th.
                val addedDate = Date(it)
                selectedDate = dateFormat.format(addedDate)
                currentDate.setText(selectedDate)
                retrieveSummaryDetail()
            }
        }

        // Default to tomorrow's date
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val calendar = Calendar.getInstance()
        // Formatting and reparsing the current time drops the time of day and leaves local
        // midnight. Adding one day then rolls over months and years, so the 31st becomes the 1st
        // of the next month.
        val fetchDate = dateFormat.parse(dateFormat.format(Date()))
        // The parse reads back a string this same format just produced.
        calendar.time = fetchDate!!
        calendar.add(Calendar.DATE, 1)
        selectedDate = dateFormat.format(calendar.time)
        currentDate.setText(selectedDate)

        // Init Recycler View
        itemRecyclerView = view.findViewById(R.id.recycler_view)
        // The adapter gets this same list instance, and retrieveSummaryDetail clears and refills
        // it in place on the UI thread; assigning a new list to this field later would leave the
        // adapter showing the old one.
        itemArrayList = java.util.ArrayList()
        // The adapter keeps a reference to this list, so only in-place changes reach the screen.
        itemAdapter = ItemAdapter(itemArrayList,context,activity,this)
        val verticalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        itemRecyclerView.layoutManager = verticalLayoutManager
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        itemRecyclerView.adapter = itemAdapter

        // Init and Retrieve Profile Data
        retrieveProfile()

        return view
    }

    @SuppressLint("Range")
    private fun retrieveProfile() {
        // Only the first row of the user table is read, and only when its IS_LOGIN value is YES
        // are the three fields copied. An empty table or a logged-out row leaves them unchanged.
        val cursor: Cursor = handlerDatabase.getAllData("user")
        if (cursor.count > 0 && cursor.moveToFirst()) {
            val isLogin = cursor.getString(cursor.getColumnIndexOrThrow("IS_LOGIN"))
            if (isLogin == "YES") {
                userId = cursor.getString(cursor.getColumnIndexOrThrow("USERID"))
                userSession = cursor.getString(cursor.getColumnIndexOrThrow("TOKEN"))
                companyStr = cursor.getString(cursor.getColumnIndexOrThrow("COMPANY"))
            }
        }
        cursor.close()
    }

    /**
     * Runs on the first display right after onCreateView and again every time the fragment
     * resumes, so the summary is refetched each time.
     */
    override fun onResume() {
        super.onResume()

        retrieveSummaryDetail()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun retrieveSummaryDetail() {
        // The indicator is hidden again only by the UI-thread block at the end of the coroutine.
        progressIndicator.visibility = View.VISIBLE

        // The endpoint is three string resources followed by a fixed script name.
        val requestUrl = resources.getString(R.string.api_url_main) +
                resources.getString(R.string.api_url_version) + resources.getString(R.string.api_url_warehouse) + "dashboard_summary.php"
        val postData = JSONObject()
        postData.put("company",companyStr)
        postData.put("user_id",userId)
        postData.put("session_token",userSession)
        postData.put("selected_date",selectedDate)

        Log.d("TEST",postData.toString())

        // The request runs off the main thread in the fragment's lifecycle scope. View and list
        // changes are sent back to the UI thread through runOnUiThread.
        lifecycleScope.launch (context = Dispatchers.IO){
            // The rows are parsed into a list of this request's own; the adapter's list is only
            // changed on the UI thread below.
            val loaded = ArrayList<ItemArrayList>()
            val resultArrayList = handlerApi.httpPostJson(requestUrl, postData)
            // The second element of the returned list is taken as the response body.
            val contentStr : String = resultArrayList[1]

            try {
                // The body must be an object holding a "session" object with "status" and
                // "message" and, when logged in, a "summary_list" array. A missing key or
                // malformed text throws JSONException, which the catch below swallows.
                val responseJSONObject = JSONObject(contentStr)
                val sessionJSONObject = responseJSONObject.getJSONObject("session")
                val isLogin = sessionJSONObject.getString("status")
                if (isLogin == "YES") {
                    val packageArray = responseJSONObject.getJSONArray("summary_list")
                    // Each array element becomes one row. The counts are kept as strings and shown
                    // exactly as the server sent them.
                    for (i in 0 until packageArray.length()) {
                        val sectionObject = packageArray.getJSONObject(i)
                        loaded.add(
                            ItemArrayList(
                                sectionObject.getString("bay_code"),
                                sectionObject.getString("ongoing_count"),
                                sectionObject.getString("completed_count"),
                                sectionObject.getString("total_count")
                            )
                        )
                    }
                } else {
                    // Session is no longer valid: clear the stored user and go back to the splash screen
                    val values = ContentValues()
                    // Every stored profile column is blanked and IS_LOGIN is set to NO, so on the
                    // next launch retrieveProfile finds no logged-in user.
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
                    handlerDatabase.updateData(values, "user")

                    activity.runOnUiThread {
                        // Read inside the UI block, so a session object without "message" throws
                        // here on the main thread and is not handled by the catch above.
                        val message = sessionJSONObject.getString("message")
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

                        // The one-second delay lets the toast appear before the splash activity
                        // starts and this activity finishes.
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent = Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000L)
                    }
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // This runs whether parsing succeeded or threw, so the progress indicator is always
            // hidden and whatever rows were parsed before a failure replace the old ones. Two
            // overlapping requests each replace the rows rather than add to them.
            activity.runOnUiThread {
                // Refresh the list and hide the progress indicator
                itemArrayList.clear()
                itemArrayList.addAll(loaded)
                itemAdapter.notifyDataSetChanged()
                progressIndicator.visibility = View.GONE
            }
        }
    }

    /**
     * Renders one row per summary entry. dataSet aliases the list passed in, so the fragment's
     * clear and addAll followed by notifyDataSetChanged are what refresh it.
     */
    private class ItemAdapter(private val list: ArrayList<ItemArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment) :
        RecyclerView.Adapter<ItemAdapter.MyViewHolder>() {

        private var dataSet : ArrayList<ItemArrayList> = list

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // The holder views are nullable, so a layout lacking one of these ids leaves that
            // field blank without crashing.
            holder.bayCode?.text = dataSet[position].bayCode
            holder.sumOngoing?.text = dataSet[position].onGoing
            holder.sumCompleted?.text = dataSet[position].completed
            holder.sumTotal?.text = dataSet[position].total
        }

        override fun getItemCount(): Int = dataSet.size

        /**
         * Inflates view_dashboard without attaching it to the parent, as RecyclerView requires,
         * and looks up the four text views once per holder.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.view_dashboard, parent, false)) {
            var bayCode: TextView? = null
            var sumOngoing: TextView? = null
            var sumCompleted: TextView? = null
            var sumTotal: TextView? = null

            init {
                bayCode = itemView.findViewById(R.id.bay_code)
                sumOngoing = itemView.findViewById(R.id.summary_ongoing)
                sumCompleted = itemView.findViewById(R.id.summary_completed)
                sumTotal = itemView.findViewById(R.id.summary_total)
            }
        }
    }



    /**
     * One summary row whose four values are the raw strings from the bay_code, ongoing_count,
     * completed_count and total_count fields.
     */
    class ItemArrayList(
        var bayCode: String,
        var onGoing: String,
        var completed: String,
        var total: String
    )
}
