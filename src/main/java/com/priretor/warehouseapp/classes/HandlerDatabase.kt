package com.priretor.warehouseapp.classes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's SQLite store: table `user` holds the single row of the signed-in user. The row is
 * created blank (IS_LOGIN "NO") with the table, and every caller only updates it.
 */
class HandlerDatabase(context: Context) : SQLiteOpenHelper(context, "warehouse.db", null, 1) {

    private val userColumns = arrayOf("USERID", "USERNAME", "FULLNAME", "EMAIL", "CONTACT", "COMPANY",
        "BRANCH", "WAREHOUSE", "ZONE", "IMAGE", "TOKEN", "FIREBASE", "IS_LOGIN")

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE user (" + userColumns.joinToString(", ") { "$it TEXT NOT NULL DEFAULT ''" } + ")")
        db.insert("user", null, ContentValues().apply { put("IS_LOGIN", "NO") })
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getAllData(table: String): Cursor {
        return readableDatabase.query(table, null, null, null, null, null, null)
    }

    fun updateData(contentValues: ContentValues, table: String): Int {
        return writableDatabase.update(table, contentValues, null, null)
    }
}
