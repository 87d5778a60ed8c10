package com.priretor.warehouseapp.classes

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks, when it is created, for the camera permission the QR scanner needs, if not yet granted.
 */
class HandlerPermission(private val context: Context, private val activity: Activity) {
    init {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 1)
        }
    }
}
