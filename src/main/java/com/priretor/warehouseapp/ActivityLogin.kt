/*
 * Collects a company code, user name and password, posts them as JSON to the login endpoint on a
 * background coroutine, and on a YES status writes the returned profile and session token into the
 * stored user row. It then starts ActivitySplash and finishes. The company dropdown is filled from
 * the cached company.json, and only choosing an entry sets selectedCompany, which the button's
 * check requires. The button stays disabled while a request is pending and is enabled again when
 * the server refuses or when the reply fails JSON parsing.
 */
package com.priretor.warehouseapp

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.priretor.warehouseapp.classes.HandlerApi
import com.priretor.warehouseapp.classes.HandlerDatabase
import com.priretor.warehouseapp.classes.HandlerFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Sign-in screen: company (from the list ActivitySplash caches), user name and password. A signed-in
 * user is stored in the single `user` row, and ActivitySplash then checks the profile, caches the
 * master data and opens the main screen.
 */
class ActivityLogin : AppCompatActivity() {
    private lateinit var activity: Activity
    private lateinit var context: Context
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerFiles: HandlerFiles

    private lateinit var companyView: MaterialAutoCompleteTextView
    private lateinit var usernameEdit: EditText
    private lateinit var passwordEdit: EditText
    private lateinit var loginButton: MaterialButton

    /**
     * Filled once by retrieveCompany; each Globe shows its name in the dropdown and gives its id
     * as the company code sent to the server.
     */
    private val companyList = ArrayList<Globe>()
    /**
     * Set only by the dropdown's item click, so text typed into the company field without choosing
     * an entry leaves it empty and the login check refuses.
     */
    private var selectedCompany = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        activity = this
        context = this
        handlerDatabase = HandlerDatabase(context)
        handlerApi = HandlerApi(context, activity)
        handlerFiles = HandlerFiles(context, activity)

        companyView = findViewById(R.id.company)
        usernameEdit = findViewById(R.id.username)
        passwordEdit = findViewById(R.id.password)
        loginButton = findViewById(R.id.login_button)

        retrieveCompany()
        loginButton.setOnClickListener {
            if (selectedCompany == "" || usernameEdit.text.toString() == "" || passwordEdit.text.toString() == "") {
                Toast.makeText(context, "Please fill in company, user name and password", Toast.LENGTH_SHORT).show()
            } else {
                loginAsync()
            }
        }
    }

    /**
     * The company list that ActivitySplash downloaded; empty until the first download succeeded.
     */
    private fun retrieveCompany() {
        try {
            // readFile gives "" for a file never written, and JSONArray("") throws JSONException,
            // so the catch below leaves companyList empty and the dropdown has no entries.
            val companyArray = JSONArray(handlerFiles.readFile("GENERAL", "company.json"))
            for (i in 0 until companyArray.length()) {
                val companyObject = companyArray.getJSONObject(i)
                // An entry missing code or name also throws, which stops the loop but keeps the
                // entries already added.
                companyList.add(Globe(companyObject.getString("code"), companyObject.getString("name")))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val companyAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, companyList)
        companyView.setAdapter(companyAdapter)
        // The item is read from the adapter rather than from companyList because an autocomplete
        // field can show a filtered subset, where position counts only the visible entries.
        companyView.setOnItemClickListener { _, _, position, _ ->
            selectedCompany = companyAdapter.getItem(position)!!.id
        }
    }

    private fun loginAsync() {
        // The two resources are joined with nothing in between, so api_url_main and
        // api_url_version must supply their own slashes.
        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + "login.php"
        val postData = JSONObject()
        postData.put("company", selectedCompany)
        postData.put("username", usernameEdit.text.toString())
        postData.put("password", passwordEdit.text.toString())
        // Disabled before the coroutine starts so repeated taps cannot send parallel requests;
        // every path that leaves the user on this screen enables it again.
        loginButton.isEnabled = false

        // httpPostJson blocks, so it runs on Dispatchers.IO, and every view change below is posted
        // back with runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPostJson(urlStr, postData)
            try {
                // Only element [1], the body, is parsed and the status code is ignored; when the
                // request fails, that body is exception text, JSONObject rejects it and the catch
                // shows the reachability toast.
                val loginObject = JSONObject(result[1]).getJSONObject("login")
                // Any status other than exactly "YES" counts as a refusal and shows the server's
                // own message.
                if (loginObject.getString("status") == "YES") {
                    // Each getString throws JSONException for an absent key, so a reply missing
                    // any one field writes nothing and ends in the catch.
                    val contentValues = ContentValues().apply {
                        put("USERID", loginObject.getString("user_id"))
                        put("USERNAME", loginObject.getString("username"))
                        put("FULLNAME", loginObject.getString("full_name"))
                        put("EMAIL", loginObject.getString("email"))
                        put("CONTACT", loginObject.getString("contact"))
                        put("COMPANY", loginObject.getString("company"))
                        put("BRANCH", loginObject.getString("branch"))
                        put("WAREHOUSE", loginObject.getString("warehouse"))
                        put("ZONE", loginObject.getString("zone"))
                        put("IMAGE", loginObject.getString("image"))
                        put("TOKEN", loginObject.getString("session_token"))
                        put("FIREBASE", "")
                        put("IS_LOGIN", "YES")
                    }
                    // updateData passes no where clause, so it overwrites every row of user;
                    // HandlerDatabase creates exactly one row with the table, and this sign-in
                    // replaces its values in place.
                    handlerDatabase.updateData(contentValues, "user")

                    // The splash checks the profile, caches the master data and opens ActivityMain.
                    activity.runOnUiThread {
                        Toast.makeText(context, loginObject.getString("message"), Toast.LENGTH_SHORT).show()
                        startActivity(Intent(context, ActivitySplash::class.java))
                        // finish removes the login screen from the back stack, so back from the
                        // following screens does not return here.
                        finish()
                    }
                } else {
                    activity.runOnUiThread {
                        Toast.makeText(context, loginObject.getString("message"), Toast.LENGTH_SHORT).show()
                        loginButton.isEnabled = true
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                activity.runOnUiThread {
                    Toast.makeText(context, "Unable to reach the server. Please try again.", Toast.LENGTH_SHORT).show()
                    loginButton.isEnabled = true
                }
            }
        }
    }
}
