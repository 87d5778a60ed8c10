/*
 * Fragment that inflates its layout, builds API, database and utility handlers from the host
 * context and activity, and then reads the locally stored "user" row. Only the first row of that
 * table is read. The user id, token and company are filled in only when that row's IS_LOGIN is
 * exactly "YES"; otherwise they stay empty.
 */
package com.priretor.warehouseapp

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.priretor.warehouseapp.classes.HandlerApi
import com.priretor.warehouseapp.classes.HandlerDatabase
import com.priretor.warehouseapp.classes.HandlerUtilities

class FragmentDemo : Fragment() {
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var fragmentFrame: FrameLayout

    /**
     * Stays empty unless retrieveProfile finds a logged-in row.
     */
    private var userId: String = ""
    private var userSession: String = ""
    private var companyStr: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_demo, null)
        // configure app handlers
        context = requireContext()
        activity = requireActivity()
        // The handlers take context and activity, so both must be assigned first.
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)

        // referencing views
        fragmentFrame = view.findViewById(R.id.fragment_frame)

        // Must run after handlerDatabase is set; calling a lateinit property before that throws.
        retrieveProfile()

        return view
    }

    private fun retrieveProfile() {
        val checkCursor: Cursor = handlerDatabase.getAllData("user")
        // The count check and moveToFirst both guard an empty table, so nothing is read from a
        // cursor with no rows.
        if (checkCursor.count > 0 && checkCursor.moveToFirst()) {
            // getColumnIndexOrThrow throws if the column is absent. A null IS_LOGIN fails the
            // comparison below and counts as logged out.
            val isLoginStr: String? = checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN"))
            if (isLoginStr == "YES") {
                userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
            }
        }
        // Runs whether or not a row matched.
        checkCursor.close()
    }
}
