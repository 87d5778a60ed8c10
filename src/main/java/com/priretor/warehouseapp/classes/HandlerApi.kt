package com.priretor.warehouseapp.classes

import android.app.Activity
import android.content.Context
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Talks to the company's JSON API. Callers run it on Dispatchers.IO and parse element [1].
 */
class HandlerApi(private val context: Context, private val activity: Activity) {

    /**
     * Blocking POST of a JSON body. Returns [HTTP status code, reply body]; a failed request
     * returns ["0", the error text], so that the callers' JSON parsing fails instead of crashing.
     */
    fun httpPostJson(urlStr: String, postData: JSONObject): Array<String> {
        return try {
            val connection = URL(urlStr).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(postData.toString().toByteArray()) }
            val code = connection.responseCode
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            connection.disconnect()
            arrayOf(code.toString(), body)
        } catch (e: IOException) {
            arrayOf("0", e.toString())
        }
    }
}
