/*
 * Hosts the warehouse screens in one container, switches them from a navigation drawer, shows the
 * signed-in user's profile from the local "user" table, and routes keyboard-mode barcode scans to
 * the visible screen. onCreate builds the helper objects, binds the views and wires the drawer. It
 * then loads the profile and listens for the shared-element enter transition, which adds the
 * dashboard when that transition ends. The current screen and its title live in the shared fields
 * fragment and titleStr, which the drawer, the key dispatcher and onResume all read. Signing out
 * blanks the stored user row, sets IS_LOGIN to NO and returns to ActivitySplash.
 */
package com.priretor.warehouseapp

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.Transition
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.priretor.warehouseapp.classes.HandlerApi
import com.priretor.warehouseapp.classes.HandlerDatabase
import com.priretor.warehouseapp.classes.HandlerFiles
import com.priretor.warehouseapp.classes.HandlerPermission
import com.priretor.warehouseapp.classes.HandlerPhoto
import com.priretor.warehouseapp.classes.HandlerUtilities
import com.google.android.material.navigation.NavigationView

class ActivityMain : AppCompatActivity() {

    private lateinit var handlerPermission: HandlerPermission
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerPhoto: HandlerPhoto
    private lateinit var handlerFiles: HandlerFiles

    private lateinit var mainframe: FrameLayout
    lateinit var titleView: TextView
    private lateinit var menuButton: ImageButton
    private lateinit var headerNaviView: View
    private lateinit var profileImage: ImageView
    private lateinit var profileName: TextView
    private lateinit var profileEmail: TextView

    /**
     * Filled only by retrieveProfile, and only when the stored row has IS_LOGIN equal to YES;
     * otherwise they stay empty.
     */
    private var userId: String = ""
    private var userSession: String = ""
    private var companyStr: String = ""

    /**
     * One fragment manager serves both the first dashboard add and every later replace in
     * mainContainer.
     */
    var fm = supportFragmentManager
    /**
     * The screen last chosen, or null until a drawer item is picked or the enter transition ends;
     * dispatchKeyEvent checks its type to decide which screen gets a scan.
     */
    var fragment: Fragment? = null
    private lateinit var navi: NavigationView
    private lateinit var drawer: DrawerLayout

    /**
     * Its id is the container that every fragment transaction targets.
     */
    lateinit var mainContainer: FrameLayout
    private lateinit var logo: ShimmerImageView

    /**
     * Title of the current screen; onResume writes it back to titleView, so before any screen is
     * chosen the title shows as empty.
     */
    var titleStr = ""
    /**
     * Characters typed by the scanner since the last ENTER.
     */
    var barcodeStr: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //declaration
        handlerPermission = HandlerPermission(this, this@ActivityMain)
        handlerUtilities = HandlerUtilities(this, this@ActivityMain)
        handlerDatabase = HandlerDatabase(this)
        handlerApi = HandlerApi(this, this@ActivityMain)
        handlerPhoto = HandlerPhoto(this, this@ActivityMain)
        handlerFiles = HandlerFiles(this, this@ActivityMain)

        //definitions
        mainframe = findViewById(R.id.mainframe)

        titleView = findViewById(R.id.title)
        logo = findViewById(R.id.logo)

        navi = findViewById(R.id.navi)

        headerNaviView = navi.getHeaderView(0)

        profileImage = headerNaviView.findViewById(R.id.profile_image)
        profileName = headerNaviView.findViewById(R.id.profile_name)
        profileEmail = headerNaviView.findViewById(R.id.profile_email)

        drawer = findViewById(R.id.drawer)
        menuButton = findViewById(R.id.menu_button)
        menuButton.setOnClickListener {
            drawer.openDrawer(Gravity.START)
        }
        mainContainer = findViewById(R.id.main_container)

        // Each item other than logout sets both fragment and titleStr before the delayed swap
        // below reads them.
        navi.setNavigationItemSelectedListener { item ->
            var fragChange = true
            when(item.itemId) {
                R.id.dashboard -> {
                    Log.d("TEST","DASHBOARD")
                    fragment = FragmentDashboard()
                    titleStr = "Dashboard"
                }

                R.id.checking_history -> {
                    Log.d("TEST","CHECKING HISTORY")
                    fragment = FragmentCheckingHistory()
                    titleStr = "Checking History"
                }

                R.id.delivery_picking -> {
                    Log.d("TEST","DELIVERY PICKING")
                    fragment = FragmentDeliveryPicking()
                    titleStr = "Delivery Picking"
                }

                R.id.good_receive -> {
                    Log.d("TEST","GOOD RECEIVE")
                    fragment = FragmentGoodReceiving()
                    titleStr = "Good Receive"
                }

                R.id.location_update -> {
                    Log.d("TEST","LOCATION UPDATE")
                    fragment = FragmentLocationUpdate()
                    titleStr = "Location Update"
                }

                // fragChange is false here, so the current screen stays; the user is signed out
                // only if Proceed is pressed in the dialog.
                R.id.logout -> {
                    fragChange = false
                    Log.d("TEST","Sign Out")
                    val dialogBuilder = AlertDialog.Builder(this, R.style.RoundedCornersDialog)
                    dialogBuilder.setTitle("Warning")
                    dialogBuilder.setMessage("You are about to sign out")
                    dialogBuilder.setPositiveButton("Proceed") { dialog, _ ->
                        dialog.dismiss()
                        // Perform the sign-out action here
                        signingout()
                    }
                    dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    val dialog = dialogBuilder.create()
                    dialog.show()
                }

                R.id.picking_for_billing -> {
                    Log.d("TEST","PICKING CONFIRMATION")
                    fragment = FragmentPickingConfirmation()
                    titleStr = "Confirm Picking For Billing"
                }

                R.id.picking_history -> {
                    Log.d("TEST","PICKING HISTORY")
                    fragment = FragmentPickingHistory()
                    titleStr = "Picking History"
                }

                R.id.return_verification -> {
                    Log.d("TEST","RETURN VERIFICATION")
                    fragment = FragmentReturnVerification()
                    titleStr = "Return Verification"
                }

                R.id.stock_out -> {
                    Log.d("TEST","STOCK OUT")
                    fragment = FragmentStockOut()
                    titleStr = "Stock Out (Entry)"
                }

                R.id.stock_transfer -> {
                    Log.d("TEST","STOCK TRANSFER")
                    fragment = FragmentStockTransfer()
                    titleStr = "Stock Transfer (Entry)"
                }

                R.id.view_balance -> {
                    Log.d("TEST","VIEW BALANCE")
                    fragment = FragmentViewBalance()
                    titleStr = "View Stock Balance"
                }
            }

            //close drawer
            drawer.closeDrawer(Gravity.START)
            // The swap is posted 300 ms after closeDrawer is called; fragment is read when the
            // post runs, so two picks within 300 ms make both posts use the later fragment.
            if(fragChange){
                Handler(Looper.getMainLooper()).postDelayed({

                    //set title text
                    titleView.setText(titleStr)

                    //open new fragment
                    val ft: FragmentTransaction = fm.beginTransaction()
                    // replace removes whatever is in the container, including the dashboard added
                    // by the transition listener, and no back stack entry is kept.
                    ft.replace(mainContainer.id, fragment!!)
                    ft.commit()

                },300)
            }


            // Returning true makes the drawer show the item as selected.
            true
        }

        // The profile is read before the transition listener is set, so the header is filled while
        // the enter animation runs.
        retrieveProfile()
        addTransitionListener()
    }


    /****************************************************************************
     *
     * Name: retrieveProfile
     * Function: retrieve profile from sqlite database, and show in the drawer
     * Firstly, it will get data from sqlite
     * After that, it will assign variable with data
     * After that, it will show data in the drawer
     *
     ***************************************************************************/
    private fun retrieveProfile() {

        //get data from sqlite
        val checkCursor = handlerDatabase.getAllData("user")

        //if data inside sqlite exist
        if(checkCursor.count > 0){

            // Only the first row of the table is read.
            if(checkCursor.moveToFirst()){

                // When IS_LOGIN is not YES, the header keeps the values from the layout and the
                // user fields stay empty.
                if(checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES"){

                    //assign variable with data
                    userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                    userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                    companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))

                    //show data in drawer
                    profileName.setText(checkCursor.getString(checkCursor.getColumnIndexOrThrow("FULLNAME")))
                    profileEmail.setText(checkCursor.getString(checkCursor.getColumnIndexOrThrow("EMAIL")))
                    val imageStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("IMAGE"))
                    // An empty IMAGE value skips the picture; otherwise handlerPhoto turns the
                    // string into a Bitmap for Glide, which shows the error drawable if loading
                    // fails, and a thrown exception is only printed.
                    if(imageStr != ""){
                        try{
                            val imageBmp = handlerPhoto.convertStringToBitmap(imageStr)
                            GlideApp.with(this)
                                .asBitmap()
                                .load(imageBmp)
                                .centerInside()
                                .error(R.drawable.baseline_face_white_48)
                                .into(profileImage)

                        }catch(e:Exception){
                            e.printStackTrace()
                        }
                    }

                }
            }
        }
        // Closed after reading, whether or not a logged-in row was found.
        checkCursor.close()

    }


    /****************************************************************************
     *
     * Name: signingout
     * Function: this function is activatd when user presses sign out button
     * the purpose of the function is to clear the user data inside sqlite
     * and move back to splash screen
     *
     ***************************************************************************/
    private fun signingout(){

        //assign content values
        val contentValues = ContentValues()
        // Every column is blanked and IS_LOGIN becomes NO, so a later retrieveProfile finds no
        // logged-in row and fills nothing.
        contentValues.put("USERID", "")
        contentValues.put("USERNAME", "")
        contentValues.put("FULLNAME", "")
        contentValues.put("EMAIL", "")
        contentValues.put("CONTACT", "")
        contentValues.put("COMPANY", "")
        contentValues.put("BRANCH", "")
        contentValues.put("WAREHOUSE", "")
        contentValues.put("ZONE", "")
        contentValues.put("IMAGE", "")
        contentValues.put("TOKEN", "")
        contentValues.put("FIREBASE", "")
        contentValues.put("IS_LOGIN", "NO")

        //update data to sqlite
        handlerDatabase.updateData(contentValues, "user")

        //back to splash screen
        val act_enter = Intent(this@ActivityMain, ActivitySplash::class.java)
        startActivity(act_enter)
        finish()
    }

    /****************************************************************************
     *
     * Name: addTransitionListener
     * Function: this function listens to the shared element enter transition
     * After the transition, it will show dashboard
     * After that it will assign title text to dashboard
     * After that, it will start shimmering the logo
     *
     ***************************************************************************/
    fun addTransitionListener() {
        // This is null when the activity was started without a shared-element transition; then no
        // listener is added and the container stays empty until a drawer item is picked.
        val transition = window.sharedElementEnterTransition
        transition?.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {
                // Animation started
            }

            // Uses add rather than replace for the first screen; a later drawer choice replaces
            // it.
            override fun onTransitionEnd(transition: Transition) {
                // Animation ended
                fragment = FragmentDashboard()
                val ft: FragmentTransaction = fm.beginTransaction()
                ft.add(mainContainer.id, fragment!!)
                ft.commit()

                titleStr = "Dashboard"
                titleView.setText(titleStr)

                // Removed after one run so a later run of the same transition does not add a
                // second dashboard.
                transition.removeListener(this)

                //start animate logo
                logo.startAnimation()
            }

            // A cancelled transition removes the listener without adding the dashboard.
            override fun onTransitionCancel(transition: Transition) {
                transition.removeListener(this)
            }

            override fun onTransitionPause(transition: Transition) {}
            override fun onTransitionResume(transition: Transition) {}
        })
    }



    /**
     * A scanner in keyboard mode types each barcode as key events and ends it with ENTER.
     * Characters are collected here and handed to the visible screen when ENTER arrives. Every key
     * still goes on to the focused view and to Back handling through super.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {

        // Every event is logged, including ones that add no character.
        Log.w("BARCODE","EVENT"+event)

        // A null event skips the buffer and goes straight to super.
        if(event != null) {

            if(event.action == KeyEvent.ACTION_UP) {}


            // Only ACTION_DOWN is counted, so each key adds one character. A key with no character
            // (SHIFT before a capital letter) gives unicodeChar 0 and adds nothing.
            if(event.action == KeyEvent.ACTION_DOWN && event.keyCode != KeyEvent.KEYCODE_ENTER && event.unicodeChar != 0) {
                val pressedKey = event.unicodeChar.toChar() // get the unicode value of the key and cast to char
                // Scanning "A1" sends SHIFT, A, 1 and ENTER downs; SHIFT adds nothing, A adds 'A',
                // 1 adds '1', so ENTER finds "A1".
                barcodeStr += pressedKey // concatenate the character to placeholder
            }

            // check if the scanner send ENTER
            if(event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {


                Log.d("BARCODE", barcodeStr)

                //do operations here
                if (fragment is FragmentDeliveryPicking) {
                    (fragment as FragmentDeliveryPicking).qrCodeTrigger(barcodeStr)
                } else if (fragment is FragmentPickingConfirmation) {
                    (fragment as FragmentPickingConfirmation).qrCodeTrigger(barcodeStr)
                } else if (fragment is FragmentReturnVerification) {
                    (fragment as FragmentReturnVerification).qrCodeTrigger(barcodeStr)
                } else if (fragment is FragmentViewBalance) {
                    (fragment as FragmentViewBalance).qrCodeTrigger(barcodeStr)
                }

                barcodeStr = "" // reset the value to empty string
            }

        }

        return super.dispatchKeyEvent(event)
    }


    override fun onResume() {
        // Restores the title after the activity returns to the foreground, using the last value
        // chosen by the drawer or the transition listener.
        titleView.setText(titleStr)
        super.onResume()
    }

    /**
     * Back closes an open drawer first; otherwise it finishes the activity, because screen swaps
     * keep no back stack to pop.
     */
    override fun onBackPressed() {
        if(drawer.isDrawerOpen(Gravity.START)){
            drawer.closeDrawer(Gravity.START)
        }else{
            this@ActivityMain.finish()
        }
    }
}
