package com.priretor.warehouseapp

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ActivitySplashTest {

    @Test
    fun nobodySignedInOpensLogin() {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        assertEquals(ActivityLogin::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
