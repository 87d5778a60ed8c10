/*
 * Shows a shimmering logo while it decides whether the app opens on the login screen or the main
 * screen. It first reads the saved login row from the local database on the calling thread. It
 * then starts a background download of company data, which never affects the route taken. When a
 * user id was found, it asks the server to confirm the session and, on success, refreshes the user
 * row, stores a picker setting and starts a second download of reference lists. Every route ends
 * the same way: after a delay on the main looper it stops the shimmer and starts the next activity
 * with a shared logo transition.
 */
package com.priretor.warehouseapp

import android.app.Activity
import android.app.ActivityOptions
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.priretor.warehouseapp.classes.HandlerApi
import com.priretor.warehouseapp.classes.HandlerDatabase
import com.priretor.warehouseapp.classes.HandlerFiles
import com.priretor.warehouseapp.classes.HandlerPhoto
import com.priretor.warehouseapp.classes.HandlerUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Splash screen that routes to ActivityLogin or ActivityMain; the delegate objects are built once
 * in onCreate and used by every download method.
 */
class ActivitySplash : AppCompatActivity() {
    private lateinit var activity: Activity
    private lateinit var context: Context
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerPhoto: HandlerPhoto
    private lateinit var handlerFiles: HandlerFiles
    /**
     * Used as the shared element named "logo_anim" in every transition this screen starts.
     */
    private lateinit var logo: ShimmerImageView

    /**
     * Stays "" unless retrieveProfile finds a first row whose IS_LOGIN is "YES"; onCreate treats
     * "" as "no logged-in user".
     */
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""
    val LOGO_IMAGE = "logoAnim"

    /**
     * In milliseconds. In the profile path the 3500 ms delay starts only after the server replies,
     * so the splash lasts for the network time plus 3.5 s.
     */
    private val SPLASH_TIME_OUT:Int = 3500

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        activity = this
        context = this
        handlerUtilities = HandlerUtilities(activity, this)
        handlerDatabase = HandlerDatabase(activity)
        handlerApi = HandlerApi(this, activity)
        handlerPhoto = HandlerPhoto(activity, this)
        handlerFiles = HandlerFiles(context, activity)
        logo = findViewById(R.id.logo)

        // Must run before the branch below and before retrieveProfileAsync, because it fills
        // userId, userSession and companyStr, which both of them read.
        retrieveProfile()
        // Runs alongside the rest of the startup work; nothing waits for it.
        retrieveCompanyAsync()

        if(userId != ""){
            retrieveProfileAsync()
        }
        else {
            // With no saved login there is no network wait, only the fixed delay before the login
            // screen opens.
            Handler(Looper.getMainLooper()).postDelayed({

                logo.stopAnimation()
                val intent = Intent(this@ActivitySplash, ActivityLogin::class.java)
                val options = ActivityOptions.makeSceneTransitionAnimation(this@ActivitySplash, logo, "logo_anim")
                startActivity(intent, options.toBundle())

            }, SPLASH_TIME_OUT.toLong())
        }
    }

    /**
     * Posts an empty JSON body to company.php on the IO dispatcher. It takes the "company" array
     * from the reply and writes that array's text to company.json in the GENERAL area. If the
     * reply is not JSON or has no "company" array, the error is only logged and no file is
     * written.
     */
    private fun retrieveCompanyAsync(){
        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + "company.php"
        val postData = JSONObject()

        lifecycleScope.launch(Dispatchers.IO) {

            //Download Company
            val result = handlerApi.httpPostJson(urlStr, postData)
            // The second element of the returned result is used as the response body.
            val contentStr = result[1]
            try {
                val jsonContent = JSONObject(contentStr)
                val companyObject = jsonContent.getJSONArray("company")
                val jsonString:String = companyObject.toString()

                //write on File
                handlerFiles.writeFile("GENERAL","company.json", jsonString)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reads only the first row of the "user" table. When the table is empty or IS_LOGIN is
     * anything but "YES", the three fields keep their "" values.
     */
    private fun retrieveProfile() {
        //Get User Login Data
        var cursor: Cursor = handlerDatabase.getAllData("user")
        if(cursor.count > 0) {
            if (cursor.moveToFirst()) {
                if (cursor.getString(cursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES") {
                    userId = cursor.getString(cursor.getColumnIndexOrThrow("USERID"))
                    userSession = cursor.getString(cursor.getColumnIndexOrThrow("TOKEN"))
                    companyStr = cursor.getString(cursor.getColumnIndexOrThrow("COMPANY"))
                }
            }
        }
        // Closing here also covers an empty table, where the cursor is still open.
        cursor.close()
    }

    /**
     * Sends the saved company, user id and token to profile.php. The "session.status" field then
     * picks one of two routes: "YES" keeps the login and opens the main screen, while any other
     * value wipes the user row and opens login. A reply that cannot be parsed lands in the catch
     * block below.
     */
    private fun retrieveProfileAsync(){
        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + "profile.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)

        lifecycleScope.launch(Dispatchers.IO) {

            //Step Download Profile
            val result = handlerApi.httpPostJson(urlStr, postData)
            val contentStr = result[1]
            try {
                val jsonContent = JSONObject(contentStr)
                val sessionObject = jsonContent.getJSONObject("session")

                // Exact string match, so a status such as "yes" counts as a rejected session.
                if(sessionObject.getString("status")=="YES") {
                    val profileObject = jsonContent.getJSONObject("profile")

                    // Only these three columns change; the id, token and company read at startup
                    // stay as they were.
                    val contentValues = ContentValues().apply {
                        put("FULLNAME", profileObject.getString("full_name"))
                        put("EMAIL", profileObject.getString("email"))
                        put("IMAGE", profileObject.getString("image"))
                    }
                    //Updating Data
                    handlerDatabase.updateData(contentValues, "user")

                    // The value is stored as the string the server sent, and apply() writes it
                    // asynchronously.
                    val sharedPrefs:SharedPreferences = getSharedPreferences("GENERAL", Context.MODE_PRIVATE)
                    val sharedPrefEditor = sharedPrefs.edit()
                    sharedPrefEditor.putString("picker_allow_zero", profileObject.getString("picker_allow_zero"))
                    sharedPrefEditor.apply()

                    // Launches its own coroutine and is not awaited, so the main screen can open
                    // before the reference files are written.
                    retrieveGeneralProfileAsync()

                    // The Handler is tied to the main looper, so the UI work inside runs on the
                    // main thread even though it is posted from the IO coroutine.
                    Handler(Looper.getMainLooper()).postDelayed({

                        logo.stopAnimation()
                        Toast.makeText(context,
                            "Welcome back " + profileObject.getString("full_name"),
                            Toast.LENGTH_SHORT).show()

                        val intent = Intent(this@ActivitySplash, ActivityMain::class.java)
                        val options = ActivityOptions.makeSceneTransitionAnimation(this@ActivitySplash, logo, "logo_anim")
                        startActivity(intent, options.toBundle())

                    }, SPLASH_TIME_OUT.toLong())
                }
                else {
                    //Clear SQLite Data
                    val contentValues = ContentValues().apply {
                        // Every column is blanked and IS_LOGIN becomes "NO", so on the next launch
                        // retrieveProfile finds no user and the app goes straight to login.
                        put("USERID", "")
                        put("USERNAME", "")
                        put("FULLNAME", "")
                        put("EMAIL", "")
                        put("CONTACT", "")
                        put("COMPANY", "")
                        put("BRANCH", "")
                        put("WAREHOUSE", "")
                        put("ZONE", "")
                        put("IMAGE", "")
                        put("TOKEN", "")
                        put("FIREBASE", "")
                        put("IS_LOGIN", "NO")
                    }
                    //Updating Data
                    handlerDatabase.updateData(contentValues, "user")

                    Handler(Looper.getMainLooper()).postDelayed({

                        logo.stopAnimation()
                        // Shows the server's own reason for rejecting the session.
                        Toast.makeText(context, sessionObject.getString("message"), Toast.LENGTH_SHORT).show()

                        val intent = Intent(this@ActivitySplash, ActivityLogin::class.java)
                        val options = ActivityOptions.makeSceneTransitionAnimation(this@ActivitySplash, logo, "logo_anim")
                        startActivity(intent, options.toBundle())

                    }, SPLASH_TIME_OUT.toLong())
                }
            } catch (e: JSONException) {
                // No server, or a body that is not the expected JSON: the user is told so and
                // goes on to the login screen after the same wait.
                e.printStackTrace()
                Handler(Looper.getMainLooper()).postDelayed({

                    logo.stopAnimation()
                    Toast.makeText(context, "Unable to reach the server. Please try again.", Toast.LENGTH_SHORT).show()

                    val intent = Intent(this@ActivitySplash, ActivityLogin::class.java)
                    val options = ActivityOptions.makeSceneTransitionAnimation(this@ActivitySplash, logo, "logo_anim")
                    startActivity(intent, options.toBundle())

                }, SPLASH_TIME_OUT.toLong())
            }
        }
    }

    /**
     * Downloads the warehouse-wide lists for the confirmed session and writes each array to its
     * own JSON file under GENERAL, in a fixed order. getJSONArray throws on a missing key, which
     * stops the remaining writes: for example, if "vendor" is absent, reason.json is written but
     * vendor, customers, posting_category and warehouses are not.
     */
    @Throws(JSONException::class)
    private fun retrieveGeneralProfileAsync(){
        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + resources.getString(R.string.api_url_warehouse) + "general_profile.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)

        lifecycleScope.launch(Dispatchers.IO) {

            //Download General Profile
            val result = handlerApi.httpPostJson(urlStr, postData)
            val contentStr = result[1]

            try {
                val jsonContent = JSONObject(contentStr)
                val sessionObject = jsonContent.getJSONObject("session")
                // For any status other than "YES", nothing is written and no message is shown.
                if(sessionObject.getString("status")=="YES") {
                    val generalObject = jsonContent.getJSONObject("general_profile")

                    //read Reason
                    val reasonObject:JSONArray = generalObject.getJSONArray("reason")
                    var reasonJsonString:String = reasonObject.toString()
                    //write on File
                    handlerFiles.writeFile("GENERAL","reason.json", reasonJsonString)

                    //read Vendor
                    val vendorObject:JSONArray = generalObject.getJSONArray("vendor")
                    var vendorJsonString:String = vendorObject.toString()
                    //write on File
                    handlerFiles.writeFile("GENERAL","vendor.json", vendorJsonString)

                    //read Customers
                    val customerObject:JSONArray = generalObject.getJSONArray("customers")
                    var customerJsonString:String = customerObject.toString()
                    //write on File
                    handlerFiles.writeFile("GENERAL","customers.json", customerJsonString)

                    //read Posting Category
                    val categoryObject:JSONArray = generalObject.getJSONArray("posting_category")
                    var categoryJsonString:String = categoryObject.toString()
                    //write on File
                    handlerFiles.writeFile("GENERAL","posting_category.json", categoryJsonString)

                    //read Warehouses
                    val warehouseObject:JSONArray = generalObject.getJSONArray("warehouses")
                    var warehouseJsonString:String = warehouseObject.toString()
                    //write on File
                    handlerFiles.writeFile("GENERAL","warehouses.json", warehouseJsonString)

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
