/*
 * Runs one picking document as a full-screen dialog: it loads the document's header and item rows
 * from a warehouse server, lets the picker enter picked quantities, reorder rows by dragging, and
 * give letter tags to selected or all rows, and records a box count and box code before finishing
 * with a scanned plastic-tag code. Each server call builds a JSON body with company, user id,
 * session token and header id, posts it on the IO dispatcher through HandlerApi, and applies the
 * answer in a runOnUiThread block. If the session status is anything other than "YES", the stored
 * user row is cleared and the app restarts at ActivitySplash. The nested ItemAdapter shares
 * itemArrayList as its dataSet and reaches back into the fragment's private state, so both sides
 * change the same row objects. retrieveProfile runs in onCreateView before onResume starts the
 * first load, because every request sends the profile fields; onDismiss then reports "REFRESH" to
 * the parent callback.
 */
package com.priretor.warehouseapp

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ItemTouchHelper.DOWN
import androidx.recyclerview.widget.ItemTouchHelper.UP
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priretor.warehouseapp.classes.HandlerApi
import com.priretor.warehouseapp.classes.HandlerDatabase
import com.priretor.warehouseapp.classes.HandlerFiles
import com.priretor.warehouseapp.classes.HandlerUtilities
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements PResultCallback so that DialogQrScanning, shown as a child with this fragment as its
 * callback, can return the scanned string to sendResultValue(String).
 */
class DialogFragmentPickingDocument : DialogFragment(), PResultCallback {
    /**
     * context and activity are assigned in onCreateView and used by every dialog builder, toast
     * and runOnUiThread call, so nothing may use them before the view has been created.
     */
    internal lateinit var context : Context
    internal lateinit var activity: Activity
    private var resultTag: String = ""
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var shared: SharedPreferences
    /**
     * Shown when a request starts and hidden in that request's last UI block, which runs whatever
     * the outcome; the adapter reaches it through the fragment for item updates.
     */
    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var dialogFrame: FrameLayout
    /**
     * Made visible together with the info snackbar, and every handler that dismisses that snackbar
     * hides it again, so the two always change state together.
     */
    private lateinit var coverFrame: FrameLayout
    private lateinit var closeButton: ImageButton
    private lateinit var infoButton: ImageButton
    private lateinit var docNo: TextView
    private lateinit var docStatus: TextView
    private lateinit var tagCard: MaterialCardView
    private lateinit var tagCancelButton: MaterialButton
    private lateinit var tagConfirmButton: MaterialButton
    private lateinit var swapButton: ImageButton
    private lateinit var sequenceCard: MaterialCardView
    private lateinit var sequenceCancelButton: MaterialButton
    private lateinit var sequenceConfirmButton: MaterialButton
    private lateinit var totalBoxQuantity: TextView
    private lateinit var boxCode: TextView
    private lateinit var boxCard: MaterialCardView
    private lateinit var boxTagCard: MaterialCardView
    private lateinit var autoTagCard: MaterialCardView
    private lateinit var donePickingButton: MaterialButton
    private lateinit var itemRecyclerView: RecyclerView
    /**
     * Attached to the RecyclerView only while sequence mode is on (swap button) and detached on
     * sequence confirm or cancel, so rows can be dragged only in that mode.
     */
    private lateinit var touchHelper: ItemTouchHelper
    private lateinit var itemAdapter: ItemAdapter
    /**
     * Holds this fragment; it is passed to the QR scanner so the scanned code comes back here, not
     * to the parent.
     */
    private lateinit var myResultCallback: PResultCallback
    /**
     * Set by newInstance or recovered from parentFragment in onCreate; onDismiss sends "REFRESH"
     * through it.
     */
    private lateinit var parentResultCallback: PResultCallback
    /**
     * Stays null until the info button is first pressed; the other handlers check for null and
     * isShown before dismissing it.
     */
    private var snackbar : Snackbar? = null
    /**
     * While true, a tap on an item card adds or removes its id in selectedTags instead of opening
     * the quantity dialog.
     */
    private var isTaggingMode : Boolean = false
    /**
     * While true, tagDialog offers letters only, and the tag request sends the id of every loaded
     * row instead of the selection.
     */
    private var isAllTaggingMode : Boolean = false
    /**
     * Replaced with a new list in onCreateView before the adapter is built; after that it is only
     * cleared and refilled, because the adapter keeps this same object as its dataSet.
     */
    private var itemArrayList = ArrayList<ItemArrayList>()
    /**
     * Holds the row order used to undo a drag; sequence cancel copies it back into itemArrayList.
     * It is refilled from itemArrayList when the server answers an item or tag request or saves a
     * sequence, so it then holds the same objects in the current order. A request that fails
     * leaves it as it was.
     */
    private var defaultItemArrayList = ArrayList<ItemArrayList>()
    private var userId : String = ""
    private var userSession : String = ""
    private var companyStr : String = ""
    private var customerName : String = ""
    private var documentID : String = ""
    private var documentNo : String = ""
    private var documentRemark : String = ""
    private var documentInternalRemark : String = ""
    private var documentStatus : String = ""
    private var deliveryDate : String = ""
    private var comments : String = ""
    private var totalBoxStr : String = "0"
    private var boxCodeStr : String = ""
    /**
     * Holds the text of the grid cell last chosen in tagDialog, with the blank cell stored as "".
     */
    private var selectedTagging : String = ""
    /**
     * Item ids toggled by card taps in tagging mode, in tap order; cleared in the last UI block of
     * the tag and sequence requests.
     */
    private var selectedTags = ArrayList<String>()
    /**
     * Has 27 entries: a single space first, which tagDialog turns into an empty tag, then the
     * letters; it is used for manual tagging.
     */
    private var tagLabels = arrayOf(" ","A", "B", "C", "D","E", "F", "G", "H","I", "J", "K", "L","M", "N", "O", "P","Q", "R", "S", "T","U", "V", "W", "X", "Y", "Z")
    /**
     * The same 26 letters without the blank entry, used for auto tagging so that every row is
     * given a letter.
     */
    private var tagLetters = arrayOf("A", "B", "C", "D","E", "F", "G", "H","I", "J", "K", "L","M", "N", "O", "P","Q", "R", "S", "T","U", "V", "W", "X", "Y", "Z")
    /**
     * Read from the picker_allow_zero preference in onCreateView; only the value "NO" makes the
     * done check require a total box count above 0.
     */
    private var allowZero : String = "NO"

    companion object {
        /**
         * Document fields and the parent callback are set directly on the instance, not through
         * arguments. onSaveInstanceState keeps the fields for a dialog the system re-creates.
         */
        fun newInstance(customerName: String, documentID: String, documentNo: String, documentRemark: String, documentInternalRemark: String, documentStatus: String, deliveryDate: String, parentResultCallback: PResultCallback): DialogFragmentPickingDocument {
            val f = DialogFragmentPickingDocument()
            f.customerName = customerName
            f.documentID = documentID
            f.documentNo = documentNo
            f.documentRemark = documentRemark
            f.documentInternalRemark = documentInternalRemark
            f.documentStatus = documentStatus
            f.deliveryDate = deliveryDate
            f.parentResultCallback = parentResultCallback
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog re-created by the system (after a rotation) takes its document back and reports
        // to the fragment that showed it, as newInstance's callers do.
        if (savedInstanceState != null) {
            customerName = savedInstanceState.getString("customerName", "")
            documentID = savedInstanceState.getString("documentID", "")
            documentNo = savedInstanceState.getString("documentNo", "")
            documentRemark = savedInstanceState.getString("documentRemark", "")
            documentInternalRemark = savedInstanceState.getString("documentInternalRemark", "")
            documentStatus = savedInstanceState.getString("documentStatus", "")
            deliveryDate = savedInstanceState.getString("deliveryDate", "")
            // The unchecked cast needs the hosting parent fragment to implement PResultCallback; a
            // null parent or a parent of another type makes the cast throw.
            parentResultCallback = parentFragment as PResultCallback
        }
    }

    /**
     * Only the document fields are saved. Box code, total box, tags and the item rows are not in
     * the bundle and come back from the server load in onResume.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("customerName", customerName)
        outState.putString("documentID", documentID)
        outState.putString("documentNo", documentNo)
        outState.putString("documentRemark", documentRemark)
        outState.putString("documentInternalRemark", documentInternalRemark)
        outState.putString("documentStatus", documentStatus)
        outState.putString("deliveryDate", deliveryDate)
    }

    /**
     * Looks up every view, wires all button handlers, builds the adapter on itemArrayList and
     * reads the logged-in profile; the item load itself waits for onResume.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // The root is inflated without a parent, so the window size comes from onCreateDialog and
        // onStart, not from the layout's own parameters.
        val view: View = inflater.inflate(R.layout.dialog_fragment_picking_document, null)
        view.setBackgroundColor(resources.getColor(R.color.white))
        context = requireContext()
        activity = requireActivity()
        myResultCallback = this
        handlerUtilities = HandlerUtilities(context, activity)
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerFiles = HandlerFiles(context, activity)
        shared = context.getSharedPreferences("GENERAL", Context.MODE_PRIVATE)
        // Read once per view creation, so a change to the preference takes effect the next time
        // the dialog's view is built.
        allowZero =  shared.getString("picker_allow_zero", "NO")!!
        progressIndicator = view.findViewById(R.id.progress_indicator)
        dialogFrame = view.findViewById(R.id.dialog_frame)
        coverFrame = view.findViewById(R.id.cover_frame)
        closeButton = view.findViewById(R.id.button_close)
        closeButton.setOnClickListener {
            dismiss()
        }
        docNo = view.findViewById(R.id.document_no)
        docStatus = view.findViewById(R.id.document_status)
        docNo.setText(documentNo)
        docStatus.setText(documentStatus)
        infoButton = view.findViewById(R.id.button_info)
        // Shows customer name, remark and internal remark in an indefinite snackbar moved to the
        // top, with coverFrame shown behind it until its dismiss button or another action hides
        // both.
        infoButton.setOnClickListener {
            coverFrame.visibility = View.VISIBLE
            var duration : Int = Snackbar.LENGTH_INDEFINITE
            snackbar = Snackbar.make(dialogFrame, "", duration)
            val customView = layoutInflater.inflate(R.layout.view_picking_document_info, null)
            val custName = customView.findViewById<TextView>(R.id.customer_name)
            custName.setText(customerName)
            val rem = customView.findViewById<TextView>(R.id.remark)
            rem.setText(documentRemark)
            val comt = customView.findViewById<TextView>(R.id.comments)
            comt.setText(documentInternalRemark)
            val dismissButton = customView.findViewById<Button>(R.id.dismiss_button)
            val snackbarView = snackbar!!.view as FrameLayout
            // dialogFrame is a FrameLayout, so the snackbar's view carries FrameLayout params, and
            // setting gravity TOP moves it from the default bottom edge.
            val params: FrameLayout.LayoutParams = snackbarView.layoutParams as FrameLayout.LayoutParams
            params.gravity = Gravity.TOP
            snackbarView.layoutParams = params
            snackbarView.setPadding(0,0,0,0)
            snackbarView.setBackgroundColor(Color.TRANSPARENT)
            // The custom view is inserted as the first child of the snackbar's own layout; the
            // padding and background were cleared above so only the custom view's look shows.
            snackbarView.addView(customView, 0)
            snackbar!!.animationMode = Snackbar.ANIMATION_MODE_FADE
            snackbar!!.show()

            dismissButton.setOnClickListener {
                coverFrame.visibility = View.GONE
                snackbar!!.dismiss()
            }
        }
        // The info icon turns dark red when either remark is non-empty, to show there is something
        // to read in the panel.
        if (documentRemark != "" || documentInternalRemark != ""){
            infoButton.imageTintList = ContextCompat.getColorStateList(context, R.color.dark_red)
        }
        tagCard = view.findViewById(R.id.tag_card)
        tagCancelButton = view.findViewById(R.id.cancel_tag_button)
        tagConfirmButton = view.findViewById(R.id.confirm_tag_button)
        // Leaves manual tagging mode and hides the tag card, so card taps open the quantity dialog
        // again.
        tagCancelButton.setOnClickListener {
            Toast.makeText(context, "Picking mode", Toast.LENGTH_SHORT).show()
            if (snackbar != null && (snackbar as Snackbar).isShown()){
                coverFrame.visibility = View.GONE
                (snackbar as Snackbar).dismiss()
            }
            tagCard.visibility = View.GONE
            isTaggingMode = false
        }
        tagConfirmButton.setOnClickListener {
            if (snackbar != null && (snackbar as Snackbar).isShown()){
                coverFrame.visibility = View.GONE
                (snackbar as Snackbar).dismiss()
            }

            // Open Dialog to Tag. Manual tagging tags only the selection, also after an auto
            // tagging was left without a letter.
            isAllTaggingMode = false
            tagDialog()
        }
        swapButton = view.findViewById(R.id.swap_button)
        // Attaching the touch helper turns on long-press dragging; each drag step reorders
        // itemArrayList itself through ItemAdapter.onItemMove.
        swapButton.setOnClickListener {
            Toast.makeText(context, "Sequence Mode", Toast.LENGTH_SHORT).show()
            touchHelper.attachToRecyclerView(itemRecyclerView)
            sequenceCard.visibility = View.VISIBLE
        }
        sequenceCard = view.findViewById(R.id.seqeunce_card)
        sequenceCancelButton = view.findViewById(R.id.cancel_sequence_button)
        sequenceConfirmButton = view.findViewById(R.id.confirm_sequence_button)
        // Copies defaultItemArrayList back into the shown list, which restores the order from the
        // last load or the last server answer. After any answer both lists hold the same objects,
        // so quantities and tags stay as they are and only the order goes back.
        sequenceCancelButton.setOnClickListener {
            Toast.makeText(context, "Picking mode", Toast.LENGTH_SHORT).show()
            if (snackbar != null && (snackbar as Snackbar).isShown){
                coverFrame.visibility = View.GONE
                (snackbar as Snackbar).dismiss()
            }
            itemArrayList.clear()
            for (i in defaultItemArrayList){
                itemArrayList.add(i)
            }
            itemAdapter.notifyDataSetChanged()

            touchHelper.attachToRecyclerView(null)
            sequenceCard.visibility = View.GONE
        }
        // Sends the current order and leaves sequence mode at once without waiting for the answer.
        // If the server refuses, the dragged order stays on screen while defaultItemArrayList
        // keeps the earlier order.
        sequenceConfirmButton.setOnClickListener {
            // Update to API
            updatePickingItemSequenceAsync()

            if (snackbar != null && (snackbar as Snackbar).isShown){
                coverFrame.visibility = View.GONE
                (snackbar as Snackbar).dismiss()
            }
            touchHelper.attachToRecyclerView(null)
            sequenceCard.visibility = View.GONE
        }

        boxCard = view.findViewById(R.id.box_card)
        totalBoxQuantity = view.findViewById((R.id.total_box_qty))
        boxCode = view.findViewById((R.id.box_code))
        // Placeholders until the header load fills them; with boxCodeStr empty, the done check
        // stays blocked until a code is loaded or entered.
        totalBoxQuantity.setText("0")
        totalBoxStr = "0"
        boxCode.setText("[]")
        boxCodeStr = ""
        // Opens boxDialog, which edits totalBoxStr and boxCodeStr; these values stay on the device
        // until the header update sends them.
        boxCard.setOnClickListener {
            if (snackbar != null && (snackbar as Snackbar).isShown){
                coverFrame.visibility = View.GONE
                (snackbar as Snackbar).dismiss()
            }

            // Insert Box Dialog
            boxDialog()
        }
        boxTagCard = view.findViewById(R.id.box_tag_card)
        autoTagCard = view.findViewById(R.id.auto_box_tag_card)
        // Enters manual tagging: card taps now build selectedTags, and the tag card's confirm
        // button opens the tag grid for that selection.
        boxTagCard.setOnClickListener {
            Toast.makeText(context, "Box tagging mode", Toast.LENGTH_SHORT).show()
            if (snackbar != null && (snackbar as Snackbar).isShown){
                coverFrame.visibility = View.GONE
                (snackbar as Snackbar).dismiss()
            }
            tagCard.visibility = View.VISIBLE
            isTaggingMode = true
        }
        // Skips the selection step and opens a grid of letters only; the tag request that follows
        // sends the id of every loaded row.
        autoTagCard.setOnClickListener {
            Toast.makeText(context, "Auto Box tagging mode", Toast.LENGTH_SHORT).show()
            if (snackbar != null && (snackbar as Snackbar).isShown){
                coverFrame.visibility = View.GONE
                (snackbar as Snackbar).dismiss()
            }
            isAllTaggingMode = true

            // Open Dialog to Tag
            tagDialog()
        }
        donePickingButton = view.findViewById(R.id.done_button)
        // Runs all three checks one after another, so each failing check shows its own toast, and
        // opens the QR scanner only when none of them failed.
        donePickingButton.setOnClickListener {
            if (snackbar != null && (snackbar as Snackbar).isShown){
                coverFrame.visibility = View.GONE
                (snackbar as Snackbar).dismiss()
            }
            var isDataReady : Boolean = true

            // Check if all is picked
            val getPickedItem = itemArrayList.filter { it.status == "PICKED" }
            // An empty item list (the items did not load) does not pass this check.
            if (itemArrayList.isEmpty() || getPickedItem.size != itemArrayList.size){
                Toast.makeText(context, "Please pick all item(s) before proceed", Toast.LENGTH_SHORT).show()
                isDataReady = false
            }

            // Check if got box code
            if (boxCodeStr == ""){
                Toast.makeText(context, "Please fill in box code before proceed", Toast.LENGTH_SHORT).show()
                isDataReady = false
            }

            // Check if total box valid
            if (allowZero == "NO" && (totalBoxStr == "" || totalBoxStr.toInt() <= 0)){
                Toast.makeText(context, "Please fill in total box more than 0 before proceed", Toast.LENGTH_SHORT).show()
                isDataReady = false
            }

            if (isDataReady){
                Toast.makeText(context, "Picking Check Completed. Please proceed to scan plastic tag QR Code", Toast.LENGTH_SHORT).show()
                // The scanner is shown in childFragmentManager with this fragment as its callback;
                // its result arrives at sendResultValue(String), which leads to
                // plasticTagConfirmation.
                val dataBottomFragment = DialogQrScanning.newInstance(myResultCallback)
                dataBottomFragment.show(childFragmentManager, "SCANNING")
                resultTag == "SCANNING"
            }
        }

        itemRecyclerView = view.findViewById(R.id.recycle_view)
        // A fresh list is created before the adapter takes it; from here on, loads and cancels
        // must refill this same object rather than assign a new list.
        itemArrayList = ArrayList()
        itemAdapter = ItemAdapter(itemArrayList, context, activity, this)
        val verticalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        itemRecyclerView.setLayoutManager(verticalLayoutManager)
        itemRecyclerView.setItemAnimator(DefaultItemAnimator())
        itemRecyclerView.setAdapter(itemAdapter)
        // UP or DOWN with 0 swipe directions allows vertical drags only, so a row cannot be swiped
        // away.
        touchHelper = ItemTouchHelper(object: ItemTouchHelper.SimpleCallback(UP or DOWN, 0){
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // ItemTouchHelper calls onMove for each position a row passes, so each call moves
                // the row by one slot in the adapter's list.
                itemAdapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {
                return TODO("Not yet implemented")
            }

            // Dragging starts on a long press, but only while the helper is attached in sequence
            // mode.
            override fun isLongPressDragEnabled(): Boolean {
                return true
            }
        });
        // Must run before onResume triggers retrievePickingItemAsync, since every request reads
        // userId, userSession and companyStr.
        retrieveProfile()

        return view
    }

    /**
     * Reads only the first row of the "user" table; if there is no row or IS_LOGIN is not "YES",
     * the three profile fields stay "" and requests are sent with empty values.
     */
    private fun retrieveProfile(){
        val checkCursor = handlerDatabase.getAllData("user")
        if (checkCursor.count > 0){
            checkCursor.moveToFirst()
            val isLogin : String = checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN"))
            if (isLogin == "YES"){
                userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                userSession= checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                companyStr= checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))
            }
        }
        checkCursor.close()
    }

    /**
     * Shows a grid of tag cells in an AlertDialog, stores the tapped text in selectedTagging, then
     * asks for confirmation. Which array the grid shows depends on isAllTaggingMode when this is
     * called.
     */
    private fun tagDialog() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.dialog_item_tag, null)

        dialogBuilder.setView(view)

        // Tag Button
        val gridView = view.findViewById<GridView>(R.id.item_tag_grid)

        // create an ArrayAdapter to bind the button names to the GridView
        val gridAdapter: ArrayAdapter<String>
        // Auto tagging lists the 26 letters from tagLetters; manual tagging lists tagLabels, which
        // begins with the blank cell.
        if (isAllTaggingMode){
            gridAdapter = object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, tagLetters) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = super.getView(position, convertView, parent)
                    (view as TextView).setBackgroundColor(resources.getColor(R.color.primary_dark))
                    (view as TextView).textSize = 20F
                    (view as TextView).setTypeface(null, Typeface.BOLD)
                    (view as TextView).setTextColor(resources.getColor(R.color.white))
                    (view as TextView).setGravity(Gravity.CENTER)
                    return view
                }
            }
        }
        else{
            gridAdapter = object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, tagLabels) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = super.getView(position, convertView, parent)
                    (view as TextView).setBackgroundColor(resources.getColor(R.color.primary_dark))
                    (view as TextView).textSize = 20F
                    (view as TextView).setTypeface(null, Typeface.BOLD)
                    (view as TextView).setTextColor(resources.getColor(R.color.white))
                    (view as TextView).setGravity(Gravity.CENTER)
                    return view
                }
            }
        }
        // Both adapters style each cell the same way; only the backing array differs.
        gridView.setAdapter(gridAdapter)
        val dialog = dialogBuilder.create()
        dialog.show()

        // set an OnItemClickListener to handle button clicks
        gridView.setOnItemClickListener { _, view, position, _ ->
            var text = (view as TextView).text.toString()
            // The blank cell becomes "", so choosing it sends an empty tag string for the selected
            // rows.
            if (text == " "){
                text = ""
            }
            selectedTagging = text
            dialog.dismiss()
            // The mode flags are still set at this point, and updatePickingItemTagAsync reads them
            // to choose which ids to send.
            openTagConfirmation()
        }
    }

    /**
     * Yes sends the tag for the current mode; No clears the chosen tag and both mode flags and
     * hides the tag card without sending anything.
     */
    private fun openTagConfirmation(){
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        dialogBuilder.setTitle("Confirm?")
        dialogBuilder.setMessage("Selected Tag: " + selectedTagging)
        // The flags are not reset here; the tag request resets them in its last UI block after the
        // server answers.
        dialogBuilder.setPositiveButton("Yes") { dialogInterface, which ->
            updatePickingItemTagAsync(selectedTagging)
            dialogInterface.dismiss()
        }
        dialogBuilder.setNegativeButton("No") { dialogInterface, which ->
            selectedTagging = ""
            isAllTaggingMode = false
            isTaggingMode = false
            tagCard.visibility = View.GONE
            dialogInterface.dismiss()
        }
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * Opens a form filled with the current box count and code. The values are kept only in the
     * fragment until the header update sends them, and a reload in onResume replaces them with the
     * server's header values.
     */
    private fun boxDialog() {
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val view: View = inflater.inflate(R.layout.dialog_box_tagging, null)
        dialogBuilder.setView(view)

        val totalBoxEdit = view.findViewById<EditText>(R.id.total_box_)
        val boxCodeEdit = view.findViewById<EditText>(R.id.box_code_)
        totalBoxEdit.setText(totalBoxStr)
        boxCodeEdit.setText(boxCodeStr)
        val addBtn = view.findViewById<Button>(R.id.button_add)
        val cancelBtn = view.findViewById<Button>(R.id.button_cancel)
        val dialog = dialogBuilder.create()
        dialog.show()
        addBtn.setOnClickListener {

            // Check Empty
            if (totalBoxEdit.text.toString() == "" || boxCodeEdit.text.toString() == ""){
                Toast.makeText(context, "Please do not keep both empty", Toast.LENGTH_SHORT).show()
            }
            else{
                boxCodeStr = boxCodeEdit.text.toString()
                totalBoxStr = totalBoxEdit.text.toString()
                // The code is shown in square brackets, matching the "[]" placeholder set in
                // onCreateView.
                boxCode.setText("[" + boxCodeStr + "]")
                totalBoxQuantity.setText(totalBoxStr)
                dialog.dismiss()
                Toast.makeText(context, "Total Box and Box Code altered", Toast.LENGTH_SHORT).show()
            }
        }
        cancelBtn.setOnClickListener {

            // Cancel function
            dialog.dismiss()
        }
    }

    /**
     * Done sends the header update with the scanned code; Cancel only closes this prompt, and
     * picking stays open so Done can be pressed and a tag scanned again.
     */
    private fun plasticTagConfirmation(qrString : String){
        val dialogBuilder : AlertDialog.Builder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        dialogBuilder.setTitle("Picking Confirmation")
        dialogBuilder.setMessage("Complete your picking with this Plastic Tag: " + qrString)
        dialogBuilder.setPositiveButton("Done") { dialogInterface, which ->
            dialogInterface.dismiss()
            updatePickingHeaderAsync(qrString)
        }
        dialogBuilder.setNegativeButton("Cancel") { dialogInterface, which ->
            dialogInterface.dismiss()
        }
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * If any row is PICKED, the shown status becomes "PICKING". Nothing here moves it back, so a
     * "PICKING" status stays even when no row is picked, and only that status turns orange.
     */
    private fun checkStatus(){
        if (itemArrayList.any { it.status == "PICKED" }){
            documentStatus = "PICKING"
            docStatus.setText(documentStatus)
        }

        if (documentStatus == "PICKING"){
            docStatus.setTextColor(ContextCompat.getColor(context, R.color.orange50))
        }
        else{
            docStatus.setTextColor(ContextCompat.getColor(context, R.color.black50))
        }
    }

    /**
     * Reloads the header and items from the server. It runs from onResume, so the list is replaced
     * each time the fragment resumes. The rows are read into lists of their own, and both lists
     * are replaced on the UI thread right before the adapter is notified, so two loads that
     * overlap replace the rows rather than add up.
     */
    private fun retrievePickingItemAsync(){
        progressIndicator.visibility = View.VISIBLE

        // Each request builds its URL the same way, from three string resources plus the endpoint
        // file name.
        val apiUrl = resources.getString(R.string.api_url_main) +
                resources.getString(R.string.api_url_version) +
                resources.getString(R.string.api_url_warehouse) + "list_picking_item.php"
        val jsonObject: JSONObject = JSONObject()
        jsonObject.put("company", companyStr)
        jsonObject.put("user_id", userId)
        jsonObject.put("session_token", userSession)
        jsonObject.put("header_id", documentID)

        // The log line is written from a copy of the body with session_token removed, so the token
        // does not appear in the log.
        Log.w("JSON", JSONObject(jsonObject.toString()).apply { remove("session_token") }.toString())

        lifecycleScope.launch(Dispatchers.IO) {
            // The second element of the result is parsed as the JSON body; a body that is not JSON
            // ends in the JSONException branch.
            val apiResult: Array<String> = handlerApi.httpPostJson(apiUrl, jsonObject)
            var contentStr : String = apiResult[1]
            val loadedItems = ArrayList<ItemArrayList>()
            val loadedDefaultItems = ArrayList<ItemArrayList>()
            try {
                val contentObject = JSONObject(contentStr)
                val jsonSessionObject : JSONObject = contentObject.getJSONObject("session")
                val sessionStr : String = jsonSessionObject.getString("status")
                if (sessionStr == "YES"){
                    val jsonDataObject : JSONObject = contentObject.getJSONObject("picking_header")
                    // The header values are written on the UI thread and replace any box count or
                    // code entered in boxDialog but not yet sent.
                    activity.runOnUiThread {
                        totalBoxStr = jsonDataObject.getString("total_box")
                        boxCodeStr = jsonDataObject.getString("box_code")
                        totalBoxQuantity.setText(totalBoxStr)
                        boxCode.setText("[" + boxCodeStr + "]")
                    }
                    val jsonItemArray : JSONArray = contentObject.getJSONArray("picking_item_list")
                    for (i in 0 until jsonItemArray.length()){
                        val jsonArrayObject : JSONObject = jsonItemArray.getJSONObject(i)

                        // Add data to the list
                        var batch = jsonArrayObject.getString("item_batch")
                        val id = jsonArrayObject.getString("item_id")
                        val stockCode = jsonArrayObject.getString("item_stock_code")
                        val stockName = jsonArrayObject.getString("item_stock_name")
                        val scanCode = jsonArrayObject.getString("item_scan_code")
                        val uom = jsonArrayObject.getString("item_uom")
                        val originalQuantity = jsonArrayObject.getString("item_original_quantity")
                        val scanQuantity = jsonArrayObject.getString("item_quantity")
                        val status = jsonArrayObject.getString("item_status")
                        val rack = jsonArrayObject.getString("item_rack")
                        val tag = jsonArrayObject.getString("item_tag")
                        val discountApplied = jsonArrayObject.getString("item_discount_applied")
                        val additionalNote = jsonArrayObject.getString("additional_note")
                        // Spaces are removed from the batch before it is stored; the adapter then
                        // tests this stripped string as a yyyy-MM-dd date.
                        batch = batch.replace(" ", "")
                        // Each row is built twice, so right after a load the restore list holds
                        // separate objects. currentNo is the 1-based position in server order; for
                        // example, the third row shows 3 and keeps 3 after being dragged to the
                        // top.
                        loadedDefaultItems.add(ItemArrayList(id, stockCode, stockName, scanCode, batch, uom, originalQuantity, scanQuantity, status, rack, tag, discountApplied, additionalNote, loadedDefaultItems.size + 1))
                        loadedItems.add(ItemArrayList(id, stockCode, stockName, scanCode, batch, uom, originalQuantity, scanQuantity, status, rack, tag, discountApplied, additionalNote, loadedItems.size + 1))
                    }
                }
                else{
                    // Toast Session Not Same Message
                    val contentValues = ContentValues()
                    contentValues.put("USERID", "")
                    contentValues.put("USERNAME","")
                    contentValues.put("FULLNAME","")
                    contentValues.put("EMAIL","")
                    contentValues.put("CONTACT","")
                    contentValues.put("COMPANY","")
                    contentValues.put("BRANCH","")
                    contentValues.put("WAREHOUSE","")
                    contentValues.put("ZONE","")
                    contentValues.put("IMAGE","")
                    contentValues.put("TOKEN","")
                    contentValues.put("FIREBASE","")
                    contentValues.put("IS_LOGIN","NO")
                    handlerDatabase.updateData(contentValues, "user")

                    // Reopen Splash Activity
                    activity.runOnUiThread {
                        Toast.makeText(context, jsonSessionObject.getString("message"), Toast.LENGTH_SHORT).show()
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                val intent = Intent(context, ActivitySplash::class.java)
                                startActivity(intent)
                                activity.finish()
                            },
                            1000
                        )
                    }
                }
            } catch (e: JSONException) {
                // If parsing stops partway through the array, the rows read before the error are
                // still kept; for example, an error on the third row leaves two rows shown.
                e.printStackTrace()
                activity.runOnUiThread {
                    Toast.makeText(context, "Unable to load the items. Please try again.", Toast.LENGTH_SHORT).show()
                }
            }
            // Runs after every outcome, including a session failure, when both lists become empty;
            // the lists are swapped before notify so the adapter never binds a half-filled list.
            activity.runOnUiThread {
                itemArrayList.clear()
                itemArrayList.addAll(loadedItems)
                defaultItemArrayList.clear()
                defaultItemArrayList.addAll(loadedDefaultItems)
                itemAdapter.notifyDataSetChanged()
                checkStatus()
                progressIndicator.visibility = View.GONE
            }

        }
    }

    /**
     * Sends type HEADER with the plastic tag, total box and box code. Only a data_response status
     * of "YES" closes the dialog; any other answer shows the server's message and keeps the dialog
     * open.
     */
    private fun updatePickingHeaderAsync(qrString: String){
        progressIndicator.visibility = View.VISIBLE
        // Written on the IO thread before the final runOnUiThread block is posted from the same
        // coroutine, so that block sees the value.
        var isCompleted = false
        val apiUrl = resources.getString(R.string.api_url_main) +
                resources.getString(R.string.api_url_version) +
                resources.getString(R.string.api_url_warehouse) + "update_picking.php"
        val jsonObject: JSONObject = JSONObject()
        jsonObject.put("company", companyStr)
        jsonObject.put("user_id", userId)
        jsonObject.put("session_token", userSession)
        jsonObject.put("type", "HEADER")
        jsonObject.put("header_id", documentID)
        var dataObject : JSONObject = JSONObject()
        dataObject.put("plastic_tag", qrString)
        dataObject.put("total_box", totalBoxStr)
        dataObject.put("box_code", boxCodeStr)
        jsonObject.put("upload_data", dataObject)

        Log.w("JSON", JSONObject(jsonObject.toString()).apply { remove("session_token") }.toString())

        lifecycleScope.launch(Dispatchers.IO) {
            val apiResult: Array<String> = handlerApi.httpPostJson(apiUrl, jsonObject)
            var contentStr : String = apiResult[1]
            try {
                val contentObject = JSONObject(contentStr)
                val jsonSessionObject : JSONObject = contentObject.getJSONObject("session")
                val sessionStr : String = jsonSessionObject.getString("status")
                if (sessionStr == "YES"){
                    val jsonDataResponse : JSONObject = contentObject.getJSONObject("data_response")
                    if (jsonDataResponse.getString("status") == "YES"){
                        // Toast notification
                        isCompleted = true
                        activity.runOnUiThread {
                            Toast.makeText(context, jsonDataResponse.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    }
                    else{
                        // Toast Error Message
                        activity.runOnUiThread {
                            Toast.makeText(context, jsonDataResponse.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                else{
                    // Toast Session Not Same Message
                    val contentValues = ContentValues()
                    contentValues.put("USERID", "")
                    contentValues.put("USERNAME","")
                    contentValues.put("FULLNAME","")
                    contentValues.put("EMAIL","")
                    contentValues.put("CONTACT","")
                    contentValues.put("COMPANY","")
                    contentValues.put("BRANCH","")
                    contentValues.put("WAREHOUSE","")
                    contentValues.put("ZONE","")
                    contentValues.put("IMAGE","")
                    contentValues.put("TOKEN","")
                    contentValues.put("FIREBASE","")
                    contentValues.put("IS_LOGIN","NO")
                    handlerDatabase.updateData(contentValues, "user")

                    // Reopen Splash Activity
                    activity.runOnUiThread {
                        Toast.makeText(context, jsonSessionObject.getString("message"), Toast.LENGTH_SHORT).show()
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                val intent = Intent(context, ActivitySplash::class.java)
                                startActivity(intent)
                                activity.finish()
                            },
                            1000
                        )
                    }
                }
            } catch (e: JSONException) {
                // A body that cannot be parsed gives no toast; the last block still hides the
                // progress bar, and the dialog stays open.
                e.printStackTrace()
            }
            activity.runOnUiThread {
                progressIndicator.visibility = View.GONE
                if (isCompleted){
                    // onDismiss sends "REFRESH" to the parent.
                    dismiss()
                }
            }

        }
    }

    /**
     * Sends type TAG with a list of item ids and one tag string. The ids come from whichever mode
     * flags are set, and with neither set item_ids is empty.
     */
    private fun updatePickingItemTagAsync(tagStr : String){
        progressIndicator.visibility = View.VISIBLE
        val apiUrl = resources.getString(R.string.api_url_main) +
                resources.getString(R.string.api_url_version) +
                resources.getString(R.string.api_url_warehouse) + "update_picking.php"
        val jsonObject: JSONObject = JSONObject()
        jsonObject.put("company", companyStr)
        jsonObject.put("user_id", userId)
        jsonObject.put("session_token", userSession)
        jsonObject.put("type", "TAG")
        jsonObject.put("header_id", documentID)
        var itemIDArray = JSONArray()
        // Manual tagging sends the selected ids in the order they were tapped.
        if (isTaggingMode){
            val sizeOfArray = selectedTags.size
            for (index in 0 until sizeOfArray){
                val itemID = selectedTags[index]
                itemIDArray.put(itemID)
            }
        }
        // Auto tagging sends every loaded row's id in the order shown.
        if (isAllTaggingMode){
            val sizeOfArray = itemArrayList.size
            for (index in 0 until sizeOfArray){
                val itemID = itemArrayList[index].id
                itemIDArray.put(itemID)
            }
        }
        var dataObject : JSONObject = JSONObject()
        dataObject.put("item_ids", itemIDArray)
        dataObject.put("tag", tagStr)
        jsonObject.put("upload_data", dataObject)

        Log.w("JSON", JSONObject(jsonObject.toString()).apply { remove("session_token") }.toString())

        lifecycleScope.launch(Dispatchers.IO) {
            val apiResult: Array<String> = handlerApi.httpPostJson(apiUrl, jsonObject)
            var contentStr : String = apiResult[1]
            try {
                val contentObject = JSONObject(contentStr)
                val jsonSessionObject : JSONObject = contentObject.getJSONObject("session")
                val sessionStr : String = jsonSessionObject.getString("status")
                if (sessionStr == "YES"){
                    val jsonDataResponse : JSONObject = contentObject.getJSONObject("data_response")
                    if (jsonDataResponse.getString("status") == "YES"){
                        // Toast notification
                        activity.runOnUiThread {
                            // The server lists the rows it tagged in tag_items; each matching
                            // row's tag is updated in place, and rows it does not list keep their
                            // old tag.
                            val dataArray : JSONArray = jsonDataResponse.getJSONArray("tag_items")
                            for (i in 0 until dataArray.length()){
                                val jsonArrayObject : JSONObject = dataArray.getJSONObject(i)

                                // Update the tag of the matching item(s)
                                val itemID = jsonArrayObject.getString("item_id")
                                val itemTag = jsonArrayObject.getString("picking_tag")
                                // Rows are matched by comparing id strings, and every row with
                                // that id gets the tag.
                                val getItem = itemArrayList.filter { it.id == itemID }
                                getItem.forEach { item ->
                                    item.tag = itemTag
                                }
                            }

                            // Refills the restore list with the same objects in the current order,
                            // so a later sequence cancel keeps the new tags.
                            defaultItemArrayList.clear()
                            for (i in itemArrayList){
                                defaultItemArrayList.add(i)
                            }
                            Toast.makeText(context, "Item(s) Tag Update", Toast.LENGTH_SHORT).show()
                        }
                    }
                    else{
                        // Toast Error Message
                        activity.runOnUiThread {
                            // A refused request also refills the restore list from the current
                            // rows.
                            defaultItemArrayList.clear()
                            for (i in itemArrayList){
                                defaultItemArrayList.add(i)
                            }
                            Toast.makeText(context, jsonDataResponse.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                else{
                    // Toast Session Not Same Message
                    val contentValues = ContentValues()
                    contentValues.put("USERID", "")
                    contentValues.put("USERNAME","")
                    contentValues.put("FULLNAME","")
                    contentValues.put("EMAIL","")
                    contentValues.put("CONTACT","")
                    contentValues.put("COMPANY","")
                    contentValues.put("BRANCH","")
                    contentValues.put("WAREHOUSE","")
                    contentValues.put("ZONE","")
                    contentValues.put("IMAGE","")
                    contentValues.put("TOKEN","")
                    contentValues.put("FIREBASE","")
                    contentValues.put("IS_LOGIN","NO")
                    handlerDatabase.updateData(contentValues, "user")

                    // Reopen Splash Activity
                    activity.runOnUiThread {
                        Toast.makeText(context, jsonSessionObject.getString("message"), Toast.LENGTH_SHORT).show()
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                val intent = Intent(context, ActivitySplash::class.java)
                                startActivity(intent)
                                activity.finish()
                            },
                            1000
                        )
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Resets all tagging state after every outcome, so card taps open the quantity dialog
            // again and the next tagging starts with an empty selection.
            activity.runOnUiThread {
                itemAdapter.notifyDataSetChanged()
                selectedTagging = ""
                selectedTags.clear()
                isAllTaggingMode = false
                isTaggingMode = false
                tagCard.visibility = View.GONE
                progressIndicator.visibility = View.GONE
            }

        }
    }

    /**
     * Sends type SEQUENCE with item_ids listing every row's id in the current order.
     */
    private fun updatePickingItemSequenceAsync(){
        progressIndicator.visibility = View.VISIBLE
        val apiUrl = resources.getString(R.string.api_url_main) +
                resources.getString(R.string.api_url_version) +
                resources.getString(R.string.api_url_warehouse) + "update_picking.php"
        val jsonObject: JSONObject = JSONObject()
        jsonObject.put("company", companyStr)
        jsonObject.put("user_id", userId)
        jsonObject.put("session_token", userSession)
        jsonObject.put("type", "SEQUENCE")
        jsonObject.put("header_id", documentID)
        var itemIDArray = JSONArray()
        val sizeOfArray = itemArrayList.size
        for (index in 0 until sizeOfArray){
            val itemID = itemArrayList[index].id
            itemIDArray.put(itemID)
        }
        var dataObject : JSONObject = JSONObject()
        dataObject.put("item_ids", itemIDArray)
        jsonObject.put("upload_data", dataObject)

        Log.w("JSON", JSONObject(jsonObject.toString()).apply { remove("session_token") }.toString())

        lifecycleScope.launch(Dispatchers.IO) {
            val apiResult: Array<String> = handlerApi.httpPostJson(apiUrl, jsonObject)
            var contentStr : String = apiResult[1]
            try {
                val contentObject = JSONObject(contentStr)
                val jsonSessionObject : JSONObject = contentObject.getJSONObject("session")
                val sessionStr : String = jsonSessionObject.getString("status")
                if (sessionStr == "YES"){
                    val jsonDataResponse : JSONObject = contentObject.getJSONObject("data_response")
                    if (jsonDataResponse.getString("status") == "YES"){
                        // Toast notification
                        activity.runOnUiThread {
                            // Only a successful answer makes the new order the restore point;
                            // after a refusal, cancel still returns to the previous order.
                            defaultItemArrayList.clear()
                            defaultItemArrayList.addAll(itemArrayList)
                            Toast.makeText(context, "Item(s) Sequence Update", Toast.LENGTH_SHORT).show()
                        }
                    }
                    else{
                        // Toast Error Message
                        activity.runOnUiThread {
                            Toast.makeText(context, jsonDataResponse.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                else{
                    // Toast Session Not Same Message
                    val contentValues = ContentValues()
                    contentValues.put("USERID", "")
                    contentValues.put("USERNAME","")
                    contentValues.put("FULLNAME","")
                    contentValues.put("EMAIL","")
                    contentValues.put("CONTACT","")
                    contentValues.put("COMPANY","")
                    contentValues.put("BRANCH","")
                    contentValues.put("WAREHOUSE","")
                    contentValues.put("ZONE","")
                    contentValues.put("IMAGE","")
                    contentValues.put("TOKEN","")
                    contentValues.put("FIREBASE","")
                    contentValues.put("IS_LOGIN","NO")
                    handlerDatabase.updateData(contentValues, "user")

                    // Reopen Splash Activity
                    activity.runOnUiThread {
                        Toast.makeText(context, jsonSessionObject.getString("message"), Toast.LENGTH_SHORT).show()
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                val intent = Intent(context, ActivitySplash::class.java)
                                startActivity(intent)
                                activity.finish()
                            },
                            1000
                        )
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Runs the same reset as the tag request, so any tagging selection is cleared as well.
            activity.runOnUiThread {
                itemAdapter.notifyDataSetChanged()
                selectedTagging = ""
                selectedTags.clear()
                isAllTaggingMode = false
                isTaggingMode = false
                tagCard.visibility = View.GONE
                progressIndicator.visibility = View.GONE
            }

        }
    }

    /**
     * Shows the rows of the list it is given and keeps that list as dataSet. It casts fragment
     * back to DialogFragmentPickingDocument to reach its progress bar, credentials, lists and
     * flags, so it must be built with that fragment type.
     */
    private class ItemAdapter(private val list: ArrayList<ItemArrayList>, private val context : Context, private val activity: Activity, private val fragment: Fragment) : RecyclerView.Adapter<ItemAdapter.MyViewHolder>() {
        /**
         * Inflates the row layout itself from the parent; all view references are nullable and
         * looked up once in init.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_delivery_picking_item, parent, false)) {
            var itemCard : MaterialCardView? = null
            var itemIndex : TextView? = null
            var itemTag : TextView? = null
            var stockCode : TextView? = null
            var stockName : TextView? = null
            var batchCode : EditText? = null
            var rackCode : TextView? = null
            var itemDefaultQuantity : TextView? = null
            var itemPickQuantity : TextView? = null
            var additionalNote : TextView? = null

            init {
                itemCard = itemView.findViewById(R.id.item_card)
                itemIndex = itemView.findViewById(R.id.item_index)
                itemTag = itemView.findViewById(R.id.item_tag)
                stockCode = itemView.findViewById(R.id.item_code)
                stockName = itemView.findViewById(R.id.item_name)
                batchCode = itemView.findViewById(R.id.item_batch)
                rackCode = itemView.findViewById(R.id.item_rack)
                itemDefaultQuantity = itemView.findViewById(R.id.item_base_quantity)
                itemPickQuantity = itemView.findViewById(R.id.item_picked_quantity)
                additionalNote = itemView.findViewById(R.id.additional_info)
            }
        }

        /**
         * The same object as the fragment's itemArrayList, so clears and refills made there appear
         * here after a notify call.
         */
        private var dataSet = list

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val holder =  MyViewHolder(inflater, parent)
            return holder
        }

        // Inserting the variables in
        @SuppressLint("SetTextI18n", "ResourceAsColor")
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Shows currentNo, the row's position at load time, not its current position in the
            // list.
            holder.itemIndex?.setText("" + dataSet[position].currentNo)
            holder.itemTag?.setText(dataSet[position].tag)
            holder.stockCode?.setText(dataSet[position].stockCode)
            holder.stockName?.setText(dataSet[position].stockName)
            holder.rackCode?.setText(dataSet[position].rack)
            holder.additionalNote?.setText(dataSet[position].additionalNote)

            holder.itemDefaultQuantity?.setText(dataSet[position].originalQuantity + " " + dataSet[position].uom)
            holder.batchCode?.setText(dataSet[position].batch)
            var handlerUtilities : HandlerUtilities = (fragment as DialogFragmentPickingDocument).handlerUtilities
            // Only batches that HandlerUtilities accepts as dates get a color. A date of today or
            // earlier is red and a later one uses primary; for example, a batch equal to today's
            // date is red and tomorrow's is primary.
            if (handlerUtilities.isValidDate(dataSet[position].batch)){
                val sdf1 = SimpleDateFormat("yyyy-MM-dd")
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                // Formatting and parsing the current time through yyyy-MM-dd cuts it to midnight,
                // so a same-day batch compares equal.
                val currentDate: Date? = sdf.parse(sdf1.format(Date()))
                val docDate: Date = sdf.parse(dataSet[position].batch)
                if (docDate.before(currentDate) || docDate == currentDate) {
                    holder.batchCode?.setTextColor((fragment as DialogFragmentPickingDocument).resources.getColor(R.color.red))
                }
                else{
                    holder.batchCode?.setTextColor((fragment as DialogFragmentPickingDocument).resources.getColor(R.color.primary))
                }
            }
            var currentColor : Int = ContextCompat.getColor(context, android.R.color.transparent)
            // PICKED rows are tinted primary20 and show the picked quantity with its unit; other
            // rows are transparent with the picked quantity blank.
            if (dataSet[position].status == "PICKED") {
                currentColor = ContextCompat.getColor(context, R.color.primary20)
                holder.itemPickQuantity?.setText(dataSet[position].scanQuantity + " " + dataSet[position].uom)
                holder.itemCard?.setBackgroundTintList(ColorStateList.valueOf(currentColor))
            }
            else {
                currentColor = ContextCompat.getColor(context, android.R.color.transparent)
                holder.itemPickQuantity?.setText("")
                holder.itemCard?.setBackgroundTintList(ColorStateList.valueOf(currentColor))
            }

            // View Button Action
            holder.itemCard?.setOnClickListener {
                if (fragment is DialogFragmentPickingDocument){
                    if (fragment.snackbar != null && (fragment.snackbar as Snackbar).isShown){
                        fragment.coverFrame.visibility = View.GONE
                        (fragment.snackbar as Snackbar).dismiss()
                    }
                    // Outside tagging mode a tap opens the quantity dialog. In tagging mode it
                    // adds or removes the row's id in selectedTags, tinting the card blue when
                    // added and back to its status color when removed.
                    if (!fragment.isTaggingMode){
                        // Insert Picking Amount
                        insertPickAmount(position)
                    }
                    else{
                        if (fragment.selectedTags.contains(dataSet[position].id)){
                            fragment.selectedTags.remove(dataSet[position].id)
                            holder.itemCard?.setBackgroundTintList(ColorStateList.valueOf(currentColor))
                        }
                        else{
                            val selectedColor : Int = ContextCompat.getColor(context, R.color.blue)
                            fragment.selectedTags.add(dataSet[position].id)
                            holder.itemCard?.setBackgroundTintList(ColorStateList.valueOf(selectedColor))
                        }
                    }
                }
            }
            // A long press on the card is consumed and does nothing else.
            holder.itemCard?.setOnLongClickListener {
                true
            }
        }


        /**
         * The quantity field is filled with the current scanQuantity as a whole number. If
         * discountApplied is "YES", typing is blocked and a tap shows a toast, but Add still sends
         * the filled-in value.
         */
        fun insertPickAmount(position: Int){
            val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
            val inflater = fragment.layoutInflater
            val view = inflater.inflate(R.layout.dialog_item_picking, null)

            dialogBuilder.setView(view)
            val itemNameText = view.findViewById<TextView>(R.id.item_name)
            itemNameText.setText(dataSet[position].stockName)
            val itemUom = view.findViewById<TextView>(R.id.item_uom)
            itemUom.setText(dataSet[position].uom)
            val quantityEditText = view.findViewById<EditText>(R.id.item_quantity)
            quantityEditText.setText(dataSet[position].scanQuantity.toInt().toString())
            if (dataSet[position].discountApplied == "YES"){
                quantityEditText.isClickable = true
                quantityEditText.isFocusable = false
                quantityEditText.setOnClickListener {
                    Toast.makeText(context, "Discount found. Unable to edit", Toast.LENGTH_SHORT).show()
                }
            }
            val addBtn = view.findViewById<Button>(R.id.button_add)
            val cancelBtn = view.findViewById<Button>(R.id.button_cancel)
            val dialog = dialogBuilder.create()
            dialog.show()
            addBtn.setOnClickListener {
                if (quantityEditText.text.toString() != ""){
                    // Compared as integers against the ordered quantity; for example, with an
                    // original of "5", entering 6 shows the toast and keeps the dialog open, while
                    // 5 or less is sent.
                    if (quantityEditText.text.toString().toInt() > dataSet[position].originalQuantity.toInt()){
                        Toast.makeText(context, "Cannot pick more than #" + dataSet[position].originalQuantity + " quantity", Toast.LENGTH_SHORT).show()
                    }
                    else{
                        dialog.dismiss()
                        updatePickingItemAsync(position, quantityEditText.text.toString())
                    }
                }
                else{
                    Toast.makeText(context, "Please do not keep the quantity field empty", Toast.LENGTH_SHORT).show()
                }
            }
            cancelBtn.setOnClickListener {
                // Cancel function
                dialog.dismiss()
            }
        }

        /**
         * Parses with a non-lenient yyyy-MM-dd format, so a value with an impossible month or day
         * gives false instead of rolling over into the next month.
         */
        fun isValidDate(dateStr: String?): Boolean {
            val sdf: DateFormat = SimpleDateFormat("yyyy-MM-dd")
            sdf.setLenient(false)
            return try {
                sdf.parse(dateStr)
                true
            } catch (e: ParseException) {
                false
            }
        }

        /**
         * Sends one item's quantity. defaultItemArrayList is rebuilt from dataSet when the server
         * answers; a request that fails leaves it as it was.
         */
        fun updatePickingItemAsync(position: Int, quantity: String){
            val progressIndicator : LinearProgressIndicator = (fragment as DialogFragmentPickingDocument).progressIndicator
            progressIndicator.visibility = View.VISIBLE
            val apiUrl = (fragment as DialogFragmentPickingDocument).resources.getString(R.string.api_url_main) +
                    (fragment as DialogFragmentPickingDocument).resources.getString(R.string.api_url_version) +
                    (fragment as DialogFragmentPickingDocument).resources.getString(R.string.api_url_warehouse) + "update_picking.php"
            val jsonObject: JSONObject = JSONObject()
            jsonObject.put("company", (fragment as DialogFragmentPickingDocument).companyStr)
            jsonObject.put("user_id", (fragment as DialogFragmentPickingDocument).userId)
            jsonObject.put("session_token", (fragment as DialogFragmentPickingDocument).userSession)
            jsonObject.put("type", "ITEM")
            jsonObject.put("header_id", (fragment as DialogFragmentPickingDocument).documentID)
            var dataObject : JSONObject = JSONObject()
            dataObject.put("item_id", dataSet[position].id)
            dataObject.put("item_quantity", quantity)
            jsonObject.put("upload_data", dataObject)

            Log.w("JSON", JSONObject(jsonObject.toString()).apply { remove("session_token") }.toString())

            // Launched in the fragment's lifecycleScope, so the coroutine is cancelled when the
            // fragment's lifecycle is destroyed.
            fragment.lifecycleScope.launch(Dispatchers.IO) {
                val apiResult: Array<String> = (fragment as DialogFragmentPickingDocument).handlerApi.httpPostJson(apiUrl, jsonObject)
                var contentStr : String = apiResult[1]
                try {
                    val contentObject = JSONObject(contentStr)
                    val jsonSessionObject : JSONObject = contentObject.getJSONObject("session")
                    val sessionStr : String = jsonSessionObject.getString("status")
                    if (sessionStr == "YES"){
                        val jsonDataResponse : JSONObject = contentObject.getJSONObject("data_response")
                        if (jsonDataResponse.getString("status") == "YES"){
                            // Toast notification
                            activity.runOnUiThread {
                                // The row takes the status and quantity the server reports, so it
                                // shows what the server accepted rather than what was typed.
                                val pickingStatus : String = jsonDataResponse.getString("picking_status")
                                val pickedQuantity : String = jsonDataResponse.getString("picked_quantity")
                                dataSet[position].status = pickingStatus
                                dataSet[position].scanQuantity = pickedQuantity
                                (fragment as DialogFragmentPickingDocument).defaultItemArrayList.clear()
                                // The restore list is rebuilt in the current order, including any
                                // drag not yet confirmed, so a later sequence cancel returns to
                                // this order.
                                for (i in dataSet){
                                    (fragment as DialogFragmentPickingDocument).defaultItemArrayList.add(i)
                                }
                                Toast.makeText(context, "Item Update", Toast.LENGTH_SHORT).show()
                            }
                        }
                        else{
                            // Toast Error Message
                            activity.runOnUiThread {
                                (fragment as DialogFragmentPickingDocument).defaultItemArrayList.clear()
                                for (i in dataSet){
                                    (fragment as DialogFragmentPickingDocument).defaultItemArrayList.add(i)
                                }
                                Toast.makeText(context, jsonDataResponse.getString("message"), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    else{
                        // Toast Session Not Same Message
                        val contentValues = ContentValues()
                        contentValues.put("USERID", "")
                        contentValues.put("USERNAME","")
                        contentValues.put("FULLNAME","")
                        contentValues.put("EMAIL","")
                        contentValues.put("CONTACT","")
                        contentValues.put("COMPANY","")
                        contentValues.put("BRANCH","")
                        contentValues.put("WAREHOUSE","")
                        contentValues.put("ZONE","")
                        contentValues.put("IMAGE","")
                        contentValues.put("TOKEN","")
                        contentValues.put("FIREBASE","")
                        contentValues.put("IS_LOGIN","NO")
                        (fragment as DialogFragmentPickingDocument).handlerDatabase.updateData(contentValues, "user")

                        // Reopen Splash Activity
                        activity.runOnUiThread {
                            Toast.makeText(context, jsonSessionObject.getString("message"), Toast.LENGTH_SHORT).show()
                            Handler(Looper.getMainLooper()).postDelayed(
                                {
                                    val intent = Intent(context, ActivitySplash::class.java)
                                    (fragment as DialogFragmentPickingDocument).startActivity(intent)
                                    activity.finish()
                                },
                                1000
                            )
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Rebinds only the edited row, then lets checkStatus update the header status from
                // the new row states.
                activity.runOnUiThread {
                    notifyItemChanged(position)
                    (fragment as DialogFragmentPickingDocument).checkStatus()
                    progressIndicator.visibility = View.GONE
                }

            }
        }

        //  ITEM COUNT OF DATA SET
        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Moves a row by swapping neighbours one at a time. For example, moving from 0 to 2 swaps
         * (0,1) then (1,2), so the first row ends third and the other two shift up; moving from 3
         * to 1 swaps (3,2) then (2,1).
         */
        fun onItemMove(fromPosition: Int?, toPosition: Int?): Boolean {
            if (fromPosition != null && toPosition != null) {
                if (fromPosition < toPosition) {
                    for (i in fromPosition until toPosition) {
                        Collections.swap(dataSet, i, i + 1)
                    }
                } else {
                    for (i in fromPosition downTo toPosition + 1) {
                        Collections.swap(dataSet, i, i - 1)
                    }
                }
                notifyItemMoved(fromPosition, toPosition)
                // Rebinding both positions gives their click listeners the new positions; the
                // shown numbers do not change because currentNo travels with its row.
                notifyItemChanged(fromPosition, false)
                notifyItemChanged(toPosition, false)
                return true
            }
            // Returned only when a position is null; the touch helper callback passes non-null
            // Ints.
            return false
        }

    }

    /**
     * Builds a plain Dialog with a transparent window background, sized to fill the screen.
     */
    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = Dialog(requireContext(), getTheme())
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)
        return dialog
    }

    public override fun onStart() {
        super.onStart()
        // The window size is set to MATCH_PARENT again when the dialog starts, so the window still
        // fills the screen after it is shown.
        if (dialog != null) {
            val width: Int = ViewGroup.LayoutParams.MATCH_PARENT
            val height: Int = ViewGroup.LayoutParams.MATCH_PARENT
            dialog!!.window!!.setLayout(width, height)
        }
    }

    /**
     * Reloads the header and rows each time the fragment resumes, replacing any box values entered
     * but not yet sent.
     */
    override fun onResume() {
        super.onResume()
        retrievePickingItemAsync()
    }

    /**
     * Runs on every dismissal, from the close button or after a completed header update, so the
     * parent always gets "REFRESH".
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        parentResultCallback.sendResultValue("REFRESH")
    }

    /**
     * Receives the scanned plastic-tag code from DialogQrScanning; an empty code shows a toast,
     * and any other code opens the completion prompt.
     */
    override fun sendResultValue(value: String) {
        Log.w("QRCODE", "Code: " + value)
        if (value == ""){
            Toast.makeText(context, "Plastic Tag retrieved is empty. Please try again.", Toast.LENGTH_SHORT).show()
        }
        else{
            plasticTagConfirmation(value)
        }
    }
    override fun sendResultValue(value: ArrayList<String>) {
        TODO("Not yet implemented")
    }

    override fun sendResultValue(value: HashMap<String, String>) {
        TODO("Not yet implemented")
    }

    /**
     * One item row, with every value kept as the string the server sent; status, scanQuantity and
     * tag are changed in place by server answers, and currentNo is the 1-based load position.
     */
    class ItemArrayList(id : String, stockCode : String, stockName : String, scanCode : String, batch : String, uom : String, originalQuantity : String, scanQuantity : String, status : String, rack : String, tag : String, discountApplied : String, additionalNote : String, currentNo: Int){
        var id : String = id
        var stockCode : String = stockCode
        var stockName : String = stockName
        var scanCode : String = scanCode
        var batch : String = batch
        var uom : String = uom
        var originalQuantity : String = originalQuantity
        var scanQuantity : String = scanQuantity
        var status : String = status
        var rack : String = rack
        var tag : String = tag
        var discountApplied : String = discountApplied
        var additionalNote : String = additionalNote
        var currentNo : Int = currentNo
    }
}
