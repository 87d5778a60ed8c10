package com.priretor.warehouseapp.classes

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

class HandlerPhoto(private val context: Context, private val activity: Activity) {

    /**
     * Decodes a Base64 picture; null when the bytes are no image.
     */
    fun convertStringToBitmap(imageStr: String): Bitmap? {
        val bytes = Base64.decode(imageStr, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
