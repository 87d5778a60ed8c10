package com.priretor.warehouseapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Sign-in screen: company, user name and password.
 */
class ActivityLogin : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
    }
}
