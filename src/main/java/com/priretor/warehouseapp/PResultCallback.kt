/*
 * Receiver for a result given as one string, a list of strings or a string map, through three
 * overloads of one method.
 */
package com.priretor.warehouseapp

import java.util.ArrayList
import java.util.HashMap

interface PResultCallback {
    fun sendResultValue(value: String)
    fun sendResultValue(value: ArrayList<String>)
    fun sendResultValue(value: HashMap<String, String>)
}
