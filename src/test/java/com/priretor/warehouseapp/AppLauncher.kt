package com.priretor.warehouseapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.EditText
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command: with the stand-in API server running, starts the app under
 * Robolectric as Android's launcher would (the manifest's MAIN/LAUNCHER activity), lets its timers
 * run, follows each activity it starts and saves a PNG of each screen under target/screens/. Given
 * -Dlogin=user:password, it signs in on the login screen as a user would. Not a test: surefire runs
 * it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppLauncher {
    @get:Rule
    val server = StandInServer()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val screens = File("target/screens")
        screens.mkdirs()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        var activity: Activity? = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        var login = System.getProperty("login", "")
        var count = 0
        while (activity != null) {
            println("Started ${activity.javaClass.simpleName}")
            // Up to 8 s of app time for the screen to load and to start the next one; the picture
            // is the screen as it stood just before it handed over.
            var picture = draw(activity)
            var started = false
            for (step in 0 until 80) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                // Only the app's own screens are followed (not the system's permission request).
                started = shadowOf(activity).peekNextStartedActivityForResult()?.intent?.component?.packageName == app.packageName
                if (started) break
                picture = draw(activity)
                if (activity is ActivityLogin && login.contains(":") && step == 10) {
                    signIn(activity, login.substringBefore(":"), login.substringAfter(":"))
                    login = ""
                }
            }
            val file = File(screens, "${++count}-${activity.javaClass.simpleName}.png")
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved $file")
            activity = if (started) StandInServer.follow(activity) else null
        }
    }

    /** Picks the first company, types the user name and password and taps Sign in. */
    private fun signIn(login: ActivityLogin, user: String, password: String) {
        val company = login.findViewById<MaterialAutoCompleteTextView>(R.id.company)
        StandInServer.choose(company, company.adapter.getItem(0).toString())
        login.findViewById<EditText>(R.id.username).setText(user)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<android.view.View>(R.id.login_button).performClick()
    }

    private fun draw(activity: Activity): Bitmap {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
