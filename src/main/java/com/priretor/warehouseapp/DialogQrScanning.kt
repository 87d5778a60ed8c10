/*
 * Runs a full-screen scanner whose camera decodes QR codes only, or takes text typed by an
 * infrared scanner into a small entry dialog. Either path sends one string to the callback and
 * then closes the fragment. onCreateView wires the views, the torch button and both scan paths,
 * and reads the logged-in user. onResume and onPause start and stop the camera with the fragment.
 * The manual dialog pauses the camera while it is open and resumes it unless a value is sent.
 */
package com.priretor.warehouseapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.priretor.warehouseapp.classes.HandlerApi
import com.priretor.warehouseapp.classes.HandlerDatabase
import com.priretor.warehouseapp.classes.HandlerPermission
import com.priretor.warehouseapp.classes.HandlerUtilities
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.google.zxing.integration.android.IntentIntegrator
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.ViewfinderView

/**
 * Full-screen dialog that reads one QR code, from the camera or from an infrared scanner typing
 * into a text field, hands it to bottomSheetResultCallback and closes. Create it through
 * newInstance, because the callback is lateinit and is read on every result. A dialog the system
 * re-creates (after a rotation) takes its title back and reports to the fragment that showed it.
 */
class DialogQrScanning : DialogFragment(), DecoratedBarcodeView.TorchListener {

    /**
     * Assigned in onCreateView from requireContext and requireActivity, so reading these before
     * the view exists throws.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerPermission: HandlerPermission

    private lateinit var barcodeScannerView: DecoratedBarcodeView
    private var intentIntegrator: IntentIntegrator? = null
    private lateinit var statusView: TextView
    /**
     * Starts false, so the first tap on the flashlight button turns the torch on.
     */
    private var isTorchOn = false
    private lateinit var beepManager: BeepManager
    private lateinit var switchFlashlightButton: ImageButton
    private lateinit var viewfinderView: ViewfinderView
    private lateinit var infraredButton: ImageButton
    private lateinit var exitButton: ImageButton

    private val MIN_FRAME_WIDTH = 240
    private val MIN_FRAME_HEIGHT = 240
    /**
     * Stays "" unless retrieveProfile finds a user row marked as logged in.
     */
    private var userId: String = ""
    /**
     * An empty title leaves the status prompt from the layout in place. Any other value replaces
     * it in onCreateView.
     */
    private var title: String = ""

    /**
     * Set by newInstance, or by onCreate after re-creation. Any scan result reaching an unset
     * callback throws.
     */
    private lateinit var bottomSheetResultCallback: PResultCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved state exists only when the system re-creates the fragment, and then the fields
        // newInstance set are gone.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title", "")
            // Every screen shows the scanner on its own childFragmentManager, with itself as
            // the callback.
            bottomSheetResultCallback = parentFragment as PResultCallback
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read back in onCreate.
        outState.putString("title", title)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.dialog_qr_scanning, null)
        context = requireContext()
        activity = requireActivity()

        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerPermission = HandlerPermission(context, activity)

        exitButton = view.findViewById(R.id.button_exit)
        exitButton.setOnClickListener {
            dismiss()
        }

        // init barcode scanner
        barcodeScannerView = view.findViewById(R.id.zxing_barcode_scanner)
        // Restricting the decoder to QR_CODE means other barcode types in view are never reported.
        val formats: Collection<BarcodeFormat> = listOf(BarcodeFormat.QR_CODE)
        barcodeScannerView.barcodeView.decoderFactory = DefaultDecoderFactory(formats)
        // Takes the scanner settings from the extras of the hosting activity's intent.
        barcodeScannerView.initializeFromIntent(activity.intent)
        // Decoding keeps running after a hit, so the callback must pause the view itself.
        barcodeScannerView.decodeContinuous(callback)

        statusView = barcodeScannerView.findViewById(R.id.zxing_status_view)

        // Runs after initializeFromIntent, so a non-empty title overrides any prompt that step
        // set.
        if (title != "") {
            statusView.text = title
        }

        beepManager = BeepManager(activity)

        barcodeScannerView.setTorchListener(this)

        switchFlashlightButton = view.findViewById(R.id.switch_flashlight)
        viewfinderView = view.findViewById(R.id.zxing_viewfinder_view)

        // Hidden on devices that report no camera flash, which leaves isTorchOn false there.
        if (!hasFlash()) {
            switchFlashlightButton.visibility = View.GONE
        }

        // Only the flag changes here. The icon colour follows the library's onTorchOn and
        // onTorchOff calls.
        switchFlashlightButton.setOnClickListener {
            if (isTorchOn) {
                barcodeScannerView.setTorchOff()
                isTorchOn = false
            } else {
                barcodeScannerView.setTorchOn()
                isTorchOn = true
            }
        }

        changeMaskColor(null)
        changeLaserVisibility(true)

        // init infrared scan
        infraredButton = view.findViewById(R.id.button_infrared)

        // The camera is paused while the manual dialog is open, so it cannot deliver a second
        // result. Cancel, Back or a tap outside resumes it. Add does not resume it, because the
        // whole fragment is dismissed.
        infraredButton.setOnClickListener {
            // stop scanning
            barcodeScannerView.pause()

            // show dialog
            val dialogBuilder = android.app.AlertDialog.Builder(context, R.style.RoundedCornersDialog)
            val inflater = activity.layoutInflater
            val view: View = inflater.inflate(R.layout.dialog_infrared_search, null)

            dialogBuilder.setView(view)

            val searchText = view.findViewById<EditText>(R.id.infrared_scan)

            searchText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {

                }

                override fun beforeTextChanged(s: CharSequence, st: Int, ct: Int, af: Int) {

                }

                // Example: the field holds "ABC" and the scanner types a line break. Then s is
                // "ABC\n" and start is 3, so s_text is "ABC", e_text is "" and the field is set to
                // "ABC". Only the first inserted character is checked. The bounds test keeps
                // subSequence(start, start + 1) in range.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // strip a line break typed by the infrared scanner
                    if (s.isNotEmpty() && start < s.length && start >= 0) {
                        if (s.subSequence(start, start + 1).toString().equals("\n", ignoreCase = true))
                        {
                            val s_text = if(start > 0) s.subSequence(0, start).toString() else ""
                            // Non-empty only when the line break lands in the middle of existing
                            // text.
                            val e_text = if(start < s.length) s.subSequence(start + 1, s.length).toString() else ""
                            var new_text = "$s_text$e_text"

                            // This fires onTextChanged again, but the character at the new start
                            // is no longer a line break, so it does not loop.
                            searchText.setText(new_text)
                        }
                    }
                }
            })

            val addBtn = view.findViewById<Button>(R.id.button_add)
            val cancelBtn = view.findViewById<Button>(R.id.button_cancel)

            val dialog = dialogBuilder.create()

            dialog.show()

            // With an empty field the toast shows, the dialog stays open and the camera stays
            // paused.
            addBtn.setOnClickListener {
                if (searchText.text.toString() != "") {
                    dialog.dismiss()
                    Log.w("BARCODE", searchText.text.toString())
                    // The entry dialog is closed first, then the value is sent, then the scanner
                    // fragment itself is dismissed.
                    bottomSheetResultCallback.sendResultValue(searchText.text.toString())
                    dismiss()
                } else {
                    Toast.makeText(
                        context,
                        "Please scan before proceed",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // This button calls dismiss rather than cancel, so the cancel listener does not fire
            // and the camera must be resumed here.
            cancelBtn.setOnClickListener {
                // resume scanning
                barcodeScannerView.resume()
                dialog.dismiss()
            }

            // Fires on Back or a tap outside the dialog, which cancel rather than dismiss.
            dialog.setOnCancelListener {
                // resume scanning
                barcodeScannerView.resume()
            }

        }

        retrieveProfile()
        return view
    }

    /**
     * Reads only the first row of the "user" table. getColumnIndexOrThrow throws if IS_LOGIN or
     * USERID is missing. An empty table leaves userId unchanged.
     */
    private fun retrieveProfile()
    {
        val checkCursor = handlerDatabase.getAllData("user")

        if (checkCursor.count > 0 && checkCursor.moveToFirst()) {
            val userIsLogin = checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN"))

            if (userIsLogin == "YES") {
                userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
            }
        }
        checkCursor.close()
    }

    /**
     * Both buttons do the same thing: they close the alert and resume the camera. Neither one
     * delivers the result.
     */
    private fun confirmAlert(result: String) {
        val dialogBuilder = android.app.AlertDialog.Builder(context)

        dialogBuilder.setTitle("Warning")
        dialogBuilder.setMessage("You are about to scan this code: " + result)

        dialogBuilder.setPositiveButton("Proceed") { dialog, _ ->
            dialog.dismiss()
            barcodeScannerView.resume()
        }

        dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
            barcodeScannerView.resume()
        }

        val dialog = dialogBuilder.create()

        dialog.show()
    }

    private fun changeMaskColor(view: View?) {
        // Alpha 100 of 255 makes a translucent tint over the area outside the scan frame.
        val color = Color.argb(100, 9, 63, 137)
        viewfinderView.setMaskColor(color)
    }

    /**
     * Receives each decoded QR code from decodeContinuous.
     */
    private val callback: BarcodeCallback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            beepManager.playBeepSoundAndVibrate()
            // Pausing before the result goes out stops continuous decoding from firing a second
            // result while the fragment is being dismissed.
            barcodeScannerView.pause()

            Log.w("BARCODE", result.text)

            var get_result = result.text

            bottomSheetResultCallback.sendResultValue(get_result)
            dismiss()
        }

        // Candidate points are ignored, so the viewfinder shows no partial-detection dots.
        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {}
    }

    private fun changeLaserVisibility(visible: Boolean) {
        viewfinderView.setLaserVisibility(visible)
    }

    private fun hasFlash(): Boolean {
        // This checks the device as a whole, not the camera the scanner opens.
        return activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    override fun onTorchOn() {
        // The library calls this when the torch turns on, so the icon turns yellow.
        switchFlashlightButton.setColorFilter(resources.getColor(R.color.yellow))
    }

    override fun onTorchOff() {
        // Restores the white icon when the library reports the torch is off.
        switchFlashlightButton.setColorFilter(resources.getColor(R.color.white))
    }

    override fun onResume() {
        super.onResume()
        // Pairs with onPause so the camera is held only while the fragment is in the foreground.
        barcodeScannerView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeScannerView.pause()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The transparent window background lets the layout draw the whole screen.
        val dialog = Dialog(requireContext(), theme)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // The full-screen size from onCreateDialog is applied again every time the fragment
        // starts.
        val dialog: Dialog? = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.setLayout(width, height)
        }
    }

    companion object {
        /**
         * The values are set on fields, not stored as arguments. After re-creation only the title
         * comes back from the saved state, and the callback is taken from parentFragment.
         */
        fun newInstance( bottomSheetResultCallback: PResultCallback, title: String = "") : DialogQrScanning {
            val bottomSheetQrScanning =  DialogQrScanning()
            bottomSheetQrScanning.bottomSheetResultCallback = bottomSheetResultCallback
            bottomSheetQrScanning.title = title
            return bottomSheetQrScanning
        }
    }
}
