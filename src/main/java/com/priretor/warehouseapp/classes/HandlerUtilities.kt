/*
 * Checks whether a string is a date in yyyy-MM-dd form by parsing it with a non-lenient
 * SimpleDateFormat, treating a ParseException as not valid.
 */
package com.priretor.warehouseapp.classes

import android.app.Activity
import android.content.Context
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat

class HandlerUtilities(private val context: Context, private val activity: Activity) {

    /**
     * Strict yyyy-MM-dd: out-of-range fields such as month 13 are rejected, not rolled over.
     */
    fun isValidDate(dateStr: String?): Boolean {
        // A formatter is built on every call because SimpleDateFormat keeps mutable parsing state
        // and is not shared across threads.
        val sdf: DateFormat = SimpleDateFormat("yyyy-MM-dd")
        sdf.isLenient = false
        return try {
            sdf.parse(dateStr)
            true
        } catch (e: ParseException) {
            false
        }
    }
}
