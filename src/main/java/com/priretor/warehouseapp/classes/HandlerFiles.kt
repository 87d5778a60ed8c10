package com.priretor.warehouseapp.classes

import android.app.Activity
import android.content.Context
import java.io.File

/**
 * Text files in the app's private storage, one folder per kind (the server's cached lists live in
 * folder GENERAL).
 */
class HandlerFiles(private val context: Context, private val activity: Activity) {

    fun writeFile(folder: String, name: String, content: String) {
        val dir = File(context.filesDir, folder)
        dir.mkdirs()
        File(dir, name).writeText(content)
    }

    /**
     * The file's text, or "" when it was never written.
     */
    fun readFile(folder: String, name: String): String {
        val file = File(File(context.filesDir, folder), name)
        return if (file.exists()) file.readText() else ""
    }
}
