/*
 * Shows the items of one picking document full screen so a picker can check each row, report a
 * wrong pick, tag rows with a letter, reorder them, enter a box count and box code, and then mark
 * the document ready for billing. onCreateView reads the logged-in user with retrieveProfile, and
 * onResume then calls retrieveCheckingItemAsync, which fills itemArrayList (the rows shown, which
 * is the same list object as ItemAdapter's dataSet) and defaultItemArrayList (the undo snapshot).
 * Each change is posted to update_checking.php with a type of HEADER, TAG, SEQUENCE, CHECKED or
 * WRONG_PICK. The request runs on Dispatchers.IO, and its result is applied with runOnUiThread.
 * The mode flags, selectedTags, selectedTagging and the box strings are shared between the
 * buttons, the tag dialogs and the adapter's row taps. When the server reports the session as
 * invalid, any of these requests blanks the stored user row and restarts at ActivitySplash.
 */
package com.priretor.warehouseapp

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priretor.warehouseapp.classes.HandlerApi
import com.priretor.warehouseapp.classes.HandlerDatabase
import com.priretor.warehouseapp.classes.HandlerFiles
import com.priretor.warehouseapp.classes.HandlerUtilities
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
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
 * Implements PResultCallback so it can hand itself around as myResultCallback. Its own
 * sendResultValue(String) ignores what it receives, and the parent is reached only through
 * parentResultCallback.
 */
class DialogFragmentPickingConfirmation : DialogFragment(), PResultCallback {

    private val resultTag = ""
    /**
     * Created in onCreateView. It is attached to itemRecyclerView only by the swap button and
     * detached again by the sequence cancel and confirm buttons, so long-press dragging works only
     * while sequence mode is on.
     */
    private lateinit var touchHelper: ItemTouchHelper

    companion object {

        /**
         * Values are assigned straight to fields of the new instance. parentResultCallback is
         * required, because onDismiss calls it. onSaveInstanceState keeps the values for a dialog
         * that the system re-creates.
         */
        fun newInstance(
            customerName: String,
            documentID: String,
            documentNo: String,
            documentRemark: String,
            documentInternalRemark: String,
            documentStatus: String,
            deliveryDate: String,
            parentResultCallback: PResultCallback
        ) = DialogFragmentPickingConfirmation().apply {
            this.customerName = customerName
            this.documentID = documentID
            this.documentNo = documentNo
            this.documentRemark = documentRemark
            this.documentInternalRemark = documentInternalRemark
            this.documentStatus = documentStatus
            this.deliveryDate = deliveryDate
            this.parentResultCallback = parentResultCallback
        }

    }

    /**
     * Both are set at the start of onCreateView from requireContext and requireActivity. The
     * dialogs, toasts, requests and the adapter all use these two fields, so none of those paths
     * can run before onCreateView.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    private lateinit var myResultCallback: PResultCallback
    /**
     * Receives "REFRESH" from onDismiss. It is set by newInstance, or from parentFragment when the
     * system re-creates the dialog.
     */
    private lateinit var parentResultCallback: PResultCallback
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerFiles: HandlerFiles
    /**
     * The preferences file named GENERAL. Only picker_allow_zero is read from it here.
     */
    private lateinit var shared: SharedPreferences
    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var dialogFrame: FrameLayout
    private lateinit var closeButton: ImageButton
    private lateinit var docNo: TextView
    private lateinit var docStatus: TextView
    private lateinit var infoButton: ImageButton
    private lateinit var coverFrame: FrameLayout
    /**
     * Holds the document-info snackbar. It stays null until the info button is first pressed,
     * which is why every handler checks it before dismissing. coverFrame is made visible with it
     * and hidden with it.
     */
    private var snackbar: Snackbar? = null
    private lateinit var tagCard: MaterialCardView
    private lateinit var tagCancelButton: MaterialButton
    private lateinit var tagConfirmButton: MaterialButton
    private lateinit var swapButton: ImageButton
    private lateinit var sequenceCard: MaterialCardView
    private lateinit var sequenceCancelButton: MaterialButton
    private lateinit var sequenceConfirmButton: MaterialButton
    private lateinit var boxCard: MaterialCardView
    private lateinit var totalBoxQuantity: TextView
    private lateinit var boxCode: TextView
    private lateinit var boxTagCard: MaterialCardView
    private lateinit var plasticTag: TextView
    private lateinit var autoTagCard: MaterialCardView
    private lateinit var itemRecyclerView: RecyclerView
    private lateinit var doneCheckingButton: MaterialButton
    private lateinit var itemAdapter: ItemAdapter

    /**
     * The rows as shown. onCreateView assigns a new list and hands that same object to
     * ItemAdapter. After that the code only clears and refills it, so the adapter keeps seeing
     * this list. Assigning a new list to this field would leave the adapter bound to the old one.
     */
    private var itemArrayList = ArrayList<ItemArrayList>()
    /**
     * Snapshot of the row order, used to undo drag reordering when sequence mode is cancelled. On
     * load it gets its own objects from the server. After each item or tag update, and a saved
     * order, it is rebuilt from the shown rows.
     */
    private var defaultItemArrayList = ArrayList<ItemArrayList>()

    /**
     * One picking row, with every server value kept as a string. Quantities are parsed with toInt
     * only where they are compared or edited. currentNo is the row's 1-based place in the order
     * the server sent, and it is what the row shows as its index, so dragging rows does not
     * renumber them.
     */
    class ItemArrayList(itemId: String, itemStock: String, itemName: String, itemScan: String,
                        itemBatch: String, itemUom: String, itemOriginalQuantity: String,
                        itemScanQuantity: String, itemStatus: String, itemRack: String, itemTag: String,
                        itemDiscountApplied: String, itemWrongPicked: String, itemWrongPickedRemark: String,
                        itemInfo: String, index: Int) {
        var id : String = itemId
        var stockCode : String = itemStock
        var stockName : String = itemName
        var scanCode : String = itemScan
        var batch : String = itemBatch
        var uom : String = itemUom
        var originalQuantity : String = itemOriginalQuantity
        var scanQuantity : String = itemScanQuantity
        var status : String = itemStatus
        var rack : String = itemRack
        var tag : String = itemTag
        var discountApplied : String = itemDiscountApplied
        var wrongPicked : String = itemWrongPicked
        var wrongPickedRemark : String = itemWrongPickedRemark
        var additionalNote : String = itemInfo
        var currentNo : Int = index
    }

    /**
     * These three are filled by retrieveProfile and sent with every request. They stay empty when
     * the first user row is not marked IS_LOGIN YES.
     */
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""
    private var customerName = ""
    private var documentID = ""
    private var documentNo = ""
    private var documentRemark = ""
    private var documentInternalRemark = ""
    private var documentStatus = ""
    private var deliveryDate = ""
    /**
     * The box count, kept as the typed or loaded text. The done button parses it with toInt only
     * when allowZero is "NO".
     */
    private var totalBoxStr = "0"
    /**
     * An empty value means no box code has been entered yet, and the done button refuses to
     * continue in that case.
     */
    private var boxCodeStr = ""
    /**
     * Set only from the loaded header. It is shown as it is and sent back unchanged with the
     * HEADER update.
     */
    private var plasticTagStr = ""

    /**
     * A dialog re-created by the system (after a rotation or process death) takes the document
     * back from the saved state. Its callback is the fragment that showed it, as at both
     * newInstance calls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without saved state, the fields keep the values that newInstance assigned.
        if (savedInstanceState != null) {
            customerName = savedInstanceState.getString("customerName", "")
            documentID = savedInstanceState.getString("documentID", "")
            documentNo = savedInstanceState.getString("documentNo", "")
            documentRemark = savedInstanceState.getString("documentRemark", "")
            documentInternalRemark = savedInstanceState.getString("documentInternalRemark", "")
            documentStatus = savedInstanceState.getString("documentStatus", "")
            deliveryDate = savedInstanceState.getString("deliveryDate", "")
            parentResultCallback = parentFragment as PResultCallback
        }
    }

    /**
     * Saves the same seven keys that onCreate reads back. Rows and box fields are not saved,
     * because onResume reloads them from the server.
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
     * Builds the view, creates the helpers, wires every button, creates the adapter and the drag
     * helper, and finally reads the profile. Loading the rows is left to onResume, which runs
     * after this, so the user id, token and company are already set when the first request goes
     * out.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val dialogView = inflater.inflate(R.layout.dialog_fragment_picking_confirmation, null)
        dialogView.setBackgroundColor(resources.getColor(R.color.white))
        context = requireContext()
        activity = requireActivity()
        myResultCallback = this

        handlerUtilities = HandlerUtilities(context, activity)
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerFiles = HandlerFiles(context, activity)
        shared = context.getSharedPreferences("GENERAL", Context.MODE_PRIVATE)

        // The value "NO", which is also the default when the key is unset, makes the done button
        // demand a total box above 0. Any other stored value lets 0 or an empty count pass.
        allowZero = shared.getString("picker_allow_zero", "NO")!!

        progressIndicator = dialogView.findViewById(R.id.progress_indicator)
        dialogFrame = dialogView.findViewById(R.id.dialog_frame)
        coverFrame = dialogView.findViewById(R.id.cover_frame)
        closeButton = dialogView.findViewById(R.id.button_close)
        // dismiss() ends in onDismiss, so closing also asks the parent to refresh.
        closeButton.setOnClickListener {
            dismiss()
        }
        docNo = dialogView.findViewById(R.id.document_no)
        docStatus = dialogView.findViewById(R.id.document_status)
        docNo.text = documentNo
        docStatus.text = documentStatus

        infoButton = dialogView.findViewById(R.id.button_info)
        infoButton.setOnClickListener {
            // The cover is shown behind the info card. Every other action in this dialog hides it
            // again together with the snackbar.
            coverFrame.visibility = View.VISIBLE
            // The snackbar is used only as a container: its text is empty, and the document info
            // view is added into it below. LENGTH_INDEFINITE keeps it up until dismissButton or
            // another action closes it. Each press builds a new snackbar and replaces the
            // reference.
            snackbar = Snackbar.make(
                dialogFrame,
                "",
                Snackbar.LENGTH_INDEFINITE
            )

            val customView: View = layoutInflater.inflate(R.layout.view_picking_document_info, null)
            val custName = customView.findViewById<TextView>(R.id.customer_name)
            custName.text = customerName

            val rem = customView.findViewById<TextView>(R.id.remark)
            rem.text = documentRemark

            val comt = customView.findViewById<TextView>(R.id.comments)
            comt.text = documentInternalRemark

            val dismissButton = customView.findViewById<Button>(R.id.dismiss_button)

            // Configure the snackbar layout and position it at the top
            val snackView = snackbar!!.view as FrameLayout
            val params = snackView.layoutParams as FrameLayout.LayoutParams
            params.gravity = Gravity.TOP
            snackView.layoutParams = params
            snackView.setPadding(0, 0, 0, 0)
            snackView.setBackgroundColor(Color.TRANSPARENT)

            // Added as the first child of the snackbar's layout, together with the move to the
            // top, the zero padding and the transparent background set above.
            snackView.addView(customView, 0)
            snackbar!!.animationMode = BaseTransientBottomBar.ANIMATION_MODE_SLIDE
            snackbar!!.show()

            dismissButton.setOnClickListener {
                coverFrame.visibility = View.GONE
                snackbar!!.dismiss()
            }
        }
        // A non-empty remark or internal remark tints the info button dark red, so the picker can
        // tell that there is something to read before opening it.
        if (documentRemark != "" || documentInternalRemark != ""){
            infoButton.imageTintList = ContextCompat.getColorStateList(context, R.color.dark_red)
        }

        tagCard = dialogView.findViewById(R.id.tag_card)
        tagCancelButton = dialogView.findViewById(R.id.cancel_tag_button)
        tagConfirmButton = dialogView.findViewById(R.id.confirm_tag_button)
        // Leaves manual tagging. The ids already tapped stay in selectedTags, because selectedTags
        // is emptied only when a tag request finishes.
        tagCancelButton.setOnClickListener {
            Toast.makeText(context,"Picking mode", Toast.LENGTH_SHORT).show()
            if (snackbar != null && snackbar!!.isShown) {
                coverFrame.visibility = View.GONE
                snackbar!!.dismiss()
            }
            tagCard.visibility = View.GONE
            isTaggingMode = false
        }
        // Opens the full letter grid, including the blank entry, for the rows tapped so far.
        tagConfirmButton.setOnClickListener {
            if (snackbar != null && snackbar!!.isShown) {
                coverFrame.visibility = View.GONE
                snackbar!!.dismiss()
            }
            // Manual tagging tags only the selection, also after an auto tagging was left without
            // a letter.
            isAllTaggingMode = false
            tagDialog()
        }

        swapButton = dialogView.findViewById(R.id.swap_button)
        // Attaching the touch helper is what turns on long-press dragging. defaultItemArrayList
        // keeps the order that cancel will restore.
        swapButton.setOnClickListener {
            Toast.makeText(context,"Sequence Mode", Toast.LENGTH_SHORT).show()
            touchHelper.attachToRecyclerView(itemRecyclerView)
            sequenceCard.visibility = View.VISIBLE
        }

        sequenceCard = dialogView.findViewById(R.id.seqeunce_card)
        sequenceCancelButton = dialogView.findViewById(R.id.cancel_sequence_button)
        sequenceConfirmButton = dialogView.findViewById(R.id.confirm_sequence_button)
        // Puts the rows back in the snapshot's order. Any check, wrong-pick or tag update rebuilds
        // the snapshot from the shown rows. If one of these happens while sequence mode is on, the
        // snapshot takes the dragged order, and cancel then restores that order.
        sequenceCancelButton.setOnClickListener {
            Toast.makeText(context,"Picking mode", Toast.LENGTH_SHORT).show()
            if (snackbar != null && snackbar!!.isShown) {
                coverFrame.visibility = View.GONE
                snackbar!!.dismiss()
            }

            // The list is cleared and refilled in place so the adapter keeps the same list object.
            itemArrayList.clear()
            defaultItemArrayList.forEach {
                itemArrayList.add(it)
            }
            itemAdapter.notifyDataSetChanged()

            touchHelper.attachToRecyclerView(null)
            sequenceCard.visibility = View.GONE
        }
        // The current shown order is sent, and sequence mode ends at once without waiting for the
        // answer. If the server refuses, the screen keeps the dragged order while the snapshot
        // keeps the previous one.
        sequenceConfirmButton.setOnClickListener {

            updateCheckingItemSequenceAsync()

            if (snackbar != null && snackbar!!.isShown) {
                coverFrame.visibility = View.GONE
                snackbar!!.dismiss()
            }

            touchHelper.attachToRecyclerView(null)
            sequenceCard.visibility = View.GONE
        }

        boxCard = dialogView.findViewById(R.id.box_card)
        totalBoxQuantity = dialogView.findViewById(R.id.total_box_qty)
        boxCode = dialogView.findViewById(R.id.box_code)
        // These are placeholders until retrieveCheckingItemAsync fills them from the loaded
        // header.
        totalBoxQuantity.text = "0"
        totalBoxStr = "0"
        boxCode.text = "[]"
        boxCodeStr = ""
        // Opens the editor for box count and box code. The values are only stored locally until
        // the billing confirmation sends them.
        boxCard.setOnClickListener {
            if (snackbar != null && snackbar!!.isShown) {
                coverFrame.visibility = View.GONE
                snackbar!!.dismiss()
            }

            boxDialog()
        }
        boxTagCard = dialogView.findViewById(R.id.box_tag_card)
        autoTagCard = dialogView.findViewById(R.id.auto_box_tag_card)
        // Turns on manual tagging. A row tap then toggles that row's id in selectedTags instead of
        // opening the check menu, and tagCard offers cancel and confirm.
        boxTagCard.setOnClickListener {
            Toast.makeText(context,"Box tagging mode", Toast.LENGTH_SHORT).show()
            if (snackbar != null && snackbar!!.isShown) {
                coverFrame.visibility = View.GONE
                snackbar!!.dismiss()
            }
            tagCard.visibility = View.VISIBLE
            isTaggingMode = true
        }
        // Auto tagging skips selection: the letter picked next is sent for every shown row. The
        // grid in this mode has letters only, without the blank entry.
        autoTagCard.setOnClickListener {
            Toast.makeText(context,"Auto Box tagging mode", Toast.LENGTH_SHORT).show()

            if (snackbar != null && snackbar!!.isShown) {
                coverFrame.visibility = View.GONE
                snackbar!!.dismiss()
            }

            isAllTaggingMode = true
            tagDialog()
        }
        plasticTag = dialogView.findViewById(R.id.document_plastic_tag)

        doneCheckingButton = dialogView.findViewById(R.id.done_button)
        // All three checks below run, and each failing check shows its own toast, so up to three
        // toasts can queue. The billing confirmation appears only when every check passes.
        doneCheckingButton.setOnClickListener {
            if (snackbar != null && snackbar!!.isShown) {
                coverFrame.visibility = View.GONE
                snackbar!!.dismiss()
            }
            var allowChecking = true
            // Every row must be CHECKED. For example, with 5 rows of which 4 are CHECKED, 4 != 5
            // blocks. An empty list passes, because 0 equals 0.
            if(itemArrayList.filter { it.status == "CHECKED" }.size != itemArrayList.size){
                Toast.makeText(context, "Please check all item(s) before proceed", Toast.LENGTH_SHORT).show()
                allowChecking = false
            }
            if (boxCodeStr == ""){
                Toast.makeText(context, "Please fill in box code before proceed", Toast.LENGTH_SHORT).show()
                allowChecking = false
            }
            if (allowZero == "NO"){
                // With allowZero "NO", an empty count blocks, "0" blocks and "3" passes. The empty
                // check comes first, so toInt is never called on an empty string.
                if(totalBoxStr == "" || totalBoxStr.toInt() <= 0){
                    Toast.makeText(context, "Please fill in total box more than 0 before proceed", Toast.LENGTH_SHORT).show()
                    allowChecking = false
                }
            }
            if (allowChecking){
                val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                dialogBuilder.apply {
                    this.setTitle("Ready For Billing")
                    this.setMessage("Mark this picking document as ready for Billing")
                    this.setPositiveButton("Yes") { dialogInterface: DialogInterface, i: Int ->
                        updateCheckingHeaderAsync()
                        // The dialog closes right away, and updateCheckingHeaderAsync dismisses
                        // the fragment later, only if the server accepts the update.
                        dialogInterface.dismiss()
                    }
                    this.setNegativeButton("No") { dialogInterface: DialogInterface, i: Int ->
                        dialogInterface.dismiss()
                    }
                }
                val dialog = dialogBuilder.create()
                dialog.show()
            }
        }

        itemRecyclerView = dialogView.findViewById(R.id.recycle_view)
        // A fresh list is created here and handed to the adapter. From now on the field must keep
        // pointing to this object.
        itemArrayList = ArrayList()
        itemAdapter = ItemAdapter(
            itemArrayList,
            context,
            activity,
            this@DialogFragmentPickingConfirmation
        )
        val verticalLayoutManager = LinearLayoutManager(context, LinearLayout.VERTICAL, false)
        itemRecyclerView.layoutManager = verticalLayoutManager
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        itemRecyclerView.adapter = itemAdapter

        // Rows can be dragged up and down. The swipe flags are 0, so no swipe direction is
        // enabled.
        touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0
        ) {
            // Dragging starts with a long press, and only while the helper is attached by the swap
            // button.
            override fun isLongPressDragEnabled(): Boolean {
                return true
            }

            // Each step of a drag moves the row in the adapter's list immediately, so
            // itemArrayList is reordered while the finger moves. Returning true accepts the move.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                itemAdapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                TODO("Not yet implemented")
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        })

        // Read before the view is returned, so the credentials are set when onResume starts the
        // first load.
        retrieveProfile()

        return dialogView
    }

    /**
     * True while manual tagging is on. ItemAdapter reads it to decide what a row tap does. It is
     * reset after every tag or sequence request, and by the No button of the tag confirmation.
     */
    private var isTaggingMode = false
    /**
     * True from the auto-tag card until a request finishes or the confirmation is refused. While
     * it is true, updateCheckingItemTagAsync sends the id of every shown row.
     */
    private var isAllTaggingMode = false
    /**
     * Item ids chosen by tapping in manual tagging mode. A second tap on a row removes its id, so
     * a row is never listed twice.
     */
    private val selectedTags = ArrayList<String>()
    /**
     * The grid for manual tagging. The first entry, a single space, stands for clearing the tag,
     * and tagDialog turns it into an empty string.
     */
    private val tagLabels = arrayOf(" ","A", "B", "C", "D", "E", "F", "G", "H", "I","J", "K", "L", "M", "N", "O","P", "Q", "R", "S", "T","U", "V", "W", "X", "Y","Z")
    /**
     * The grid for auto tagging: the 26 letters only.
     */
    private val tagLetters = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "I","J", "K", "L", "M", "N", "O","P", "Q", "R", "S", "T","U", "V", "W", "X", "Y","Z")
    /**
     * The label picked in the grid, carried from tagDialog to openTagConfirmation. It is cleared
     * by No and after a tag or sequence request.
     */
    private var selectedTagging = ""
    /**
     * Shows a grid of tag labels. Picking one stores it, closes the grid and asks for
     * confirmation. Which list the grid shows depends on isAllTaggingMode at the moment of the
     * call.
     */
    private fun tagDialog(){
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)

        val inflater = activity.layoutInflater
        val view: View = inflater.inflate(R.layout.dialog_item_tag, null)

        dialogBuilder.setView(view)
        val tagGrid = view.findViewById<GridView>(R.id.item_tag_grid)

        val adapter: ArrayAdapter<*>
        if (isAllTaggingMode){
            // Both adapters style every cell the same way; only the list of labels differs.
            adapter = object: ArrayAdapter<String>(this@DialogFragmentPickingConfirmation.context, android.R.layout.simple_list_item_1, tagLetters){
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = super.getView(position, convertView, parent)
                    val tv = view as TextView
                    tv.setBackgroundColor(resources.getColor(R.color.primary_dark))
                    tv.textSize = 20f
                    tv.setTypeface(null, Typeface.BOLD)
                    tv.setTextColor(resources.getColor(R.color.white))
                    tv.gravity = Gravity.CENTER
                    return view
                }
            }
        }else{
            adapter = object: ArrayAdapter<String>(this@DialogFragmentPickingConfirmation.context, android.R.layout.simple_list_item_1, tagLabels){
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = super.getView(position, convertView, parent)
                    val tv = view as TextView
                    tv.setBackgroundColor(resources.getColor(R.color.primary_dark))
                    tv.textSize = 20f
                    tv.setTypeface(null, Typeface.BOLD)
                    tv.setTextColor(resources.getColor(R.color.white))
                    tv.gravity = Gravity.CENTER
                    return view
                }
            }
        }

        tagGrid.adapter = adapter

        val dialog = dialogBuilder.create()
        dialog.show()

        // The label is read from the tapped cell's text. Tapping the blank first cell of tagLabels
        // sends an empty tag string, and any letter is sent as it is.
        tagGrid.setOnItemClickListener { parent: AdapterView<*>, v: View, position: Int, id: Long ->
            var text = (v as TextView).text.toString()
            if (text == " "){
                text = ""
            }

            selectedTagging = text
            dialog.dismiss()
            openTagConfirmation()
        }
    }

    /**
     * Yes sends selectedTagging for the ids chosen by the current mode. No ends both modes without
     * sending anything.
     */
    private fun openTagConfirmation(){
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        dialogBuilder.apply {
            this.setTitle("Confirm?")
            this.setMessage("Selected Tag: ${selectedTagging}")
            this.setPositiveButton("Yes") { dialogInterface: DialogInterface, i: Int ->
                updateCheckingItemTagAsync(selectedTagging)
                dialogInterface.dismiss()
            }
            this.setNegativeButton("No") { dialogInterface: DialogInterface, i: Int ->
                selectedTagging = ""
                // Refusing ends both tagging modes. Ids already in selectedTags stay there until a
                // later tag or sequence request clears them.
                isAllTaggingMode = false
                isTaggingMode = false
                tagCard.visibility = View.GONE

                dialogInterface.dismiss()
            }
        }
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * Edits the total box count and the box code together. Both are only kept in fields until the
     * billing confirmation sends them with the HEADER update.
     */
    private fun boxDialog(){
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)

        val inflater = layoutInflater
        val view: View = inflater.inflate(R.layout.dialog_box_tagging, null)

        dialogBuilder.setView(view)
        val totalBoxEdit = view.findViewById<EditText>(R.id.total_box_)
        val boxCodeEdit = view.findViewById<EditText>(R.id.box_code_)
        // Opens with the current values, so editing one field keeps the other.
        totalBoxEdit.setText(totalBoxStr)
        boxCodeEdit.setText(boxCodeStr)

        val addBtn = view.findViewById<Button>(R.id.button_add)
        val cancelBtn = view.findViewById<Button>(R.id.button_cancel)

        val dialog = dialogBuilder.create()
        dialog.show()

        addBtn.setOnClickListener {
            // Saving needs both fields filled. If either field is empty, nothing changes and the
            // dialog stays open.
            if(totalBoxEdit.text.toString() != "" && boxCodeEdit.text.toString() != ""){
                boxCodeStr = boxCodeEdit.text.toString()
                // Kept as typed, with no numeric check here. The done button parses it when zero
                // is not allowed.
                totalBoxStr = totalBoxEdit.text.toString()
                boxCode.text = "[${boxCodeStr}]"
                totalBoxQuantity.text = "${totalBoxStr}"
                dialog.dismiss()
                Toast.makeText(context, "Total Box and Box Code altered", Toast.LENGTH_SHORT).show()
            }else{
                Toast.makeText(context, "Please do not keep both empty", Toast.LENGTH_SHORT).show()
            }
        }

        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Reads the user table but looks only at the first row, and only if that row's IS_LOGIN is
     * "YES". Otherwise the credential fields keep their previous values, which are empty on first
     * use, and requests are sent with those values.
     */
    private fun retrieveProfile(){

        val checkCursor: Cursor = handlerDatabase.getAllData("user")
        val numberOfRows = checkCursor.count

        if(numberOfRows > 0){
            if(checkCursor.moveToFirst() && (checkCursor.getString(checkCursor.getColumnIndexOrThrow("IS_LOGIN")) == "YES")){

                // Get Token
                userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USERID"))
                userSession = checkCursor.getString(checkCursor.getColumnIndexOrThrow("TOKEN"))
                companyStr = checkCursor.getString(checkCursor.getColumnIndexOrThrow("COMPANY"))

            }
        }
        // Closed on both the logged-in and the not-logged-in path.
        checkCursor.close()
    }

    /**
     * Any CHECKED row switches the shown status to "CHECKING". Nothing here switches it to another
     * value. The text is orange for "CHECKING" and uses the black50 color for any other status.
     */
    private fun checkStatus(){
        if (itemArrayList.any { it.status == "CHECKED"}){
            documentStatus = "CHECKING"
            docStatus.text = documentStatus
        }

        if (documentStatus == "CHECKING"){
            docStatus.setTextColor(ContextCompat.getColor(context, R.color.orange50))
        }else{
            docStatus.setTextColor(ContextCompat.getColor(context, R.color.black50))
        }
    }

    /**
     * Reloads the header box fields and all rows. Both lists are filled from the same JSON with
     * separate objects, so reordering the shown list leaves the snapshot alone. The rows are parsed
     * into lists of this request's own, which replace both lists on the UI thread when the request
     * returns, so overlapping reloads do not add up. On a JSON error the lists get whatever rows
     * were parsed before the error.
     */
    private fun retrieveCheckingItemAsync(){
        // Shown here and hidden by the block that runs after every outcome of the request.
        progressIndicator.visibility = View.VISIBLE

        // Built from three string resources followed by the script name. The other requests use
        // the same prefix with update_checking.php.
        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + resources.getString(R.string.api_url_warehouse) + "list_checking_item.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("header_id", documentID)

        // Logs a copy of the request parsed from its own text, with the token replaced by ***, so
        // postData itself still carries the real token.
        Log.w("JSON", JSONObject(postData.toString()).put("session_token", "***").toString())
        // The network call and the JSON parsing run on the IO dispatcher. Every change to views or
        // shared lists is posted back with runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {

            val result = handlerApi.httpPostJson(urlStr, postData)
            // Only element 1 of the result is read, and it is parsed as the JSON reply.
            val contentStr = result[1]
            val loaded = ArrayList<ItemArrayList>()
            val loadedDefault = ArrayList<ItemArrayList>()

            try{
                val contentObject = JSONObject(contentStr)
                val sessionJson = contentObject.getJSONObject("session")
                if (sessionJson.getString("status") == "YES"){
                    val pickingHeaderObject = contentObject.getJSONObject("picking_header")
                    // The header values are applied on the UI thread, separately from the rows.
                    activity.runOnUiThread {
                        totalBoxStr = pickingHeaderObject.getString("total_box")
                        boxCodeStr = pickingHeaderObject.getString("box_code")
                        plasticTagStr = pickingHeaderObject.getString("plastic_tag")

                        totalBoxQuantity.text = totalBoxStr
                        boxCode.text = "[${boxCodeStr}]"
                        plasticTag.text = plasticTagStr
                    }

                    val pickingItemArray = contentObject.getJSONArray("picking_item_list")
                    for (i in 0 until pickingItemArray.length()) {
                        // Each JSON row becomes two equal but separate objects. currentNo is the
                        // list size before adding plus one, so the rows are numbered 1, 2, 3 in
                        // server order.
                        val pickingItemObject = pickingItemArray.getJSONObject(i)

                        // All spaces are removed from the batch, so "AB 12" becomes "AB12" before
                        // it is shown and checked as a date in the adapter.
                        val batch = pickingItemObject.getString("item_batch").replace(" ", "")

                        // Default Array
                        loadedDefault.add(
                            ItemArrayList(pickingItemObject.getString("item_id"),
                                pickingItemObject.getString("item_stock_code"),
                                pickingItemObject.getString("item_stock_name"),
                                pickingItemObject.getString("item_scan_code"),
                                batch,
                                pickingItemObject.getString("item_uom"),
                                pickingItemObject.getString("item_original_quantity"),
                                pickingItemObject.getString("item_quantity"),
                                pickingItemObject.getString("item_status"),
                                pickingItemObject.getString("item_rack"),
                                pickingItemObject.getString("item_tag"),
                                pickingItemObject.getString("item_discount_applied"),
                                pickingItemObject.getString("item_wrong_picked"),
                                pickingItemObject.getString("item_wrong_picked_remark"),
                                pickingItemObject.getString("additional_note"),
                                loadedDefault.size + 1)
                        )
                        // Display Array
                        loaded.add(
                            ItemArrayList(pickingItemObject.getString("item_id"),
                                pickingItemObject.getString("item_stock_code"),
                                pickingItemObject.getString("item_stock_name"),
                                pickingItemObject.getString("item_scan_code"),
                                batch,
                                pickingItemObject.getString("item_uom"),
                                pickingItemObject.getString("item_original_quantity"),
                                pickingItemObject.getString("item_quantity"),
                                pickingItemObject.getString("item_status"),
                                pickingItemObject.getString("item_rack"),
                                pickingItemObject.getString("item_tag"),
                                pickingItemObject.getString("item_discount_applied"),
                                pickingItemObject.getString("item_wrong_picked"),
                                pickingItemObject.getString("item_wrong_picked_remark"),
                                pickingItemObject.getString("additional_note"),
                                loaded.size + 1)
                        )
                    }
                }else{
                    // An invalid session blanks the stored user row and sets IS_LOGIN to "NO", so
                    // retrieveProfile will find nobody logged in. One second after the server's
                    // message, ActivitySplash starts and this activity finishes.
                    val contentValues = ContentValues().apply {
                        put("USERID", "")
                        put("USERNAME", "")
                        put("FULLNAME", "")
                        put("EMAIL", "")
                        put("CONTACT", "")
                        put("COMPANY", "")
                        put("BRANCH", "")
                        put("WAREHOUSE", "")
                        put("ZONE", "")
                        put("IMAGE", "")
                        put("TOKEN", "")
                        put("FIREBASE", "")
                        put("IS_LOGIN", "NO")
                    }
                    handlerDatabase.updateData(contentValues, "user")

                    activity.runOnUiThread {
                        Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent: Intent =  Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            }catch (e: JSONException){
                // A JSON error is only printed. The final UI block below still runs, so the
                // progress bar is hidden either way.
                e.printStackTrace()
            }
            // Runs after every outcome. After an invalid session no rows were parsed, so both
            // lists become empty.
            activity.runOnUiThread {
                itemArrayList.clear()
                itemArrayList.addAll(loaded)
                defaultItemArrayList.clear()
                defaultItemArrayList.addAll(loadedDefault)
                itemAdapter.notifyDataSetChanged()
                // Runs after the refill, so the status reflects the loaded rows.
                checkStatus()
                progressIndicator.visibility = View.GONE
            }
        }
    }

    /**
     * Sends the box count, box code and plastic tag with type "HEADER". isCompleted is set on the
     * IO thread and read in the final UI block. It becomes true only when both the session status
     * and data_response status are "YES", and only then does the fragment dismiss itself.
     */
    private fun updateCheckingHeaderAsync(){
        var isCompleted = false
        progressIndicator.visibility = View.VISIBLE

        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + resources.getString(R.string.api_url_warehouse) + "update_checking.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("type", "HEADER")
        postData.put("header_id", documentID)

        // upload_data carries the three header values, as strings.
        val jsonObject = JSONObject()
        jsonObject.put("plastic_tag", plasticTagStr)
        jsonObject.put("total_box", totalBoxStr)
        jsonObject.put("box_code", boxCodeStr)

        postData.put("upload_data", jsonObject)

        Log.w("JSON", JSONObject(postData.toString()).put("session_token", "***").toString())
        lifecycleScope.launch(Dispatchers.IO) {

            val result = handlerApi.httpPostJson(urlStr, postData)
            val contentStr = result[1]

            try{
                val contentObject = JSONObject(contentStr)
                val sessionJson = contentObject.getJSONObject("session")
                if (sessionJson.getString("status") == "YES"){
                    val responseJson = contentObject.getJSONObject("data_response")

                    // The server's message is shown whether the update is accepted or refused.
                    if (responseJson.getString("status") == "YES"){
                        isCompleted = true
                        activity.runOnUiThread {
                            Toast.makeText(context, responseJson.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        activity.runOnUiThread {
                            Toast.makeText(context, responseJson.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }else{
                    val contentValues = ContentValues().apply {
                        put("USERID", "")
                        put("USERNAME", "")
                        put("FULLNAME", "")
                        put("EMAIL", "")
                        put("CONTACT", "")
                        put("COMPANY", "")
                        put("BRANCH", "")
                        put("WAREHOUSE", "")
                        put("ZONE", "")
                        put("IMAGE", "")
                        put("TOKEN", "")
                        put("FIREBASE", "")
                        put("IS_LOGIN", "NO")
                    }
                    handlerDatabase.updateData(contentValues, "user")

                    activity.runOnUiThread {
                        Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent: Intent =  Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            }catch (e: JSONException){
                e.printStackTrace()
            }
            // Runs after every outcome, including a JSON error, so the progress bar is hidden
            // either way.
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
     * Sends the chosen tag for a set of item ids. In tagging mode the ids are the rows picked by
     * tapping. In auto tagging mode they are every shown row. With neither mode on, the id array
     * is empty. The snapshot is rebuilt from the shown rows once the server answers. A request that
     * fails leaves it as it was.
     */
    private fun updateCheckingItemTagAsync(tagStr : String){
        progressIndicator.visibility = View.VISIBLE

        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + resources.getString(R.string.api_url_warehouse) + "update_checking.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("type", "TAG")
        postData.put("header_id", documentID)

        val itemIDArray = JSONArray()
        // Manual mode sends the ids toggled by row taps, in the order they were tapped.
        if (isTaggingMode){
            selectedTags.forEach {
                itemIDArray.put(it)
            }
        }
        // Auto mode sends the ids of every shown row, in their current order.
        if(isAllTaggingMode){
            for (i in 0 until itemArrayList.size){
                itemIDArray.put(itemArrayList[i].id)
            }
        }
        val jsonObject = JSONObject()
        jsonObject.put("item_ids", itemIDArray)
        jsonObject.put("tag", tagStr)

        postData.put("upload_data", jsonObject)

        Log.w("JSON", JSONObject(postData.toString()).put("session_token", "***").toString())
        lifecycleScope.launch(Dispatchers.IO) {

            val result = handlerApi.httpPostJson(urlStr, postData)
            val contentStr = result[1]

            try{
                val contentObject = JSONObject(contentStr)
                val sessionJson = contentObject.getJSONObject("session")
                if (sessionJson.getString("status") == "YES"){
                    val responseJson = contentObject.getJSONObject("data_response")

                    if (responseJson.getString("status") == "YES"){
                        activity.runOnUiThread {
                            // Each returned item_id sets picking_tag on every shown row with that
                            // id. Rows that are not listed keep their tag. The snapshot is then
                            // rebuilt from the shown rows, so its entries become the same objects
                            // as those rows.
                            val tagItemsArray =  responseJson.getJSONArray("tag_items")
                            for(i in 0 until tagItemsArray.length()){
                                val tagItemsObject =  tagItemsArray.getJSONObject(i)
                                val itemID = tagItemsObject.getString("item_id")
                                val itemTag = tagItemsObject.getString("picking_tag")

                                itemArrayList.filter { it.id == itemID }.forEach {
                                    it.tag = itemTag
                                }
                            }
                            defaultItemArrayList.clear()
                            itemArrayList.forEach { defaultItemArrayList.add(it) }
                            Toast.makeText(context, "Item(s) Tag Update", Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        // A refused request also rebuilds the snapshot from the shown rows, even
                        // though no tag changed.
                        activity.runOnUiThread {
                            defaultItemArrayList.clear()
                            itemArrayList.forEach { defaultItemArrayList.add(it) }
                            Toast.makeText(context, responseJson.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }else{
                    val contentValues = ContentValues().apply {
                        put("USERID", "")
                        put("USERNAME", "")
                        put("FULLNAME", "")
                        put("EMAIL", "")
                        put("CONTACT", "")
                        put("COMPANY", "")
                        put("BRANCH", "")
                        put("WAREHOUSE", "")
                        put("ZONE", "")
                        put("IMAGE", "")
                        put("TOKEN", "")
                        put("FIREBASE", "")
                        put("IS_LOGIN", "NO")
                    }
                    handlerDatabase.updateData(contentValues, "user")

                    activity.runOnUiThread {
                        Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent: Intent =  Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            }catch (e: JSONException){
                e.printStackTrace()
            }
            // Runs after every outcome: it rebinds all rows, clears the chosen label and the
            // selection, leaves both tagging modes and hides tagCard.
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
     * The initializer runs when the object is constructed, before onCreateView, which then
     * overwrites the value from picker_allow_zero. So "NO" applies only until the view is created.
     */
    private var allowZero = "NO"
    /**
     * Sends the ids of all shown rows in their current order with type "SEQUENCE". The reply
     * carries only a status and a message, no order. The snapshot is refilled from the shown list
     * only on acceptance.
     */
    private fun updateCheckingItemSequenceAsync(){
        progressIndicator.visibility = View.VISIBLE

        val urlStr = resources.getString(R.string.api_url_main) + resources.getString(R.string.api_url_version) + resources.getString(R.string.api_url_warehouse) + "update_checking.php"
        val postData = JSONObject()
        postData.put("company", companyStr)
        postData.put("user_id", userId)
        postData.put("session_token", userSession)
        postData.put("type", "SEQUENCE")
        postData.put("header_id", documentID)

        val itemIDArray = JSONArray()
        for (i in 0 until itemArrayList.size){
            itemIDArray.put(itemArrayList[i].id)
        }
        val jsonObject = JSONObject()
        jsonObject.put("item_ids", itemIDArray)

        postData.put("upload_data", jsonObject)

        Log.w("JSON", JSONObject(postData.toString()).put("session_token", "***").toString())
        lifecycleScope.launch(Dispatchers.IO) {

            val result = handlerApi.httpPostJson(urlStr, postData)
            val contentStr = result[1]

            try{
                val contentObject = JSONObject(contentStr)
                val sessionJson = contentObject.getJSONObject("session")
                if (sessionJson.getString("status") == "YES"){
                    val responseJson = contentObject.getJSONObject("data_response")

                    if (responseJson.getString("status") == "YES"){
                        activity.runOnUiThread {
                            defaultItemArrayList.clear()
                            // The snapshot now holds the same row objects in the saved order,
                            // which is what a later sequence cancel returns to.
                            defaultItemArrayList.addAll(itemArrayList)
                            Toast.makeText(context, "Item(s) Sequence Update", Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        activity.runOnUiThread {
                            Toast.makeText(context, responseJson.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }else{
                    val contentValues = ContentValues().apply {
                        put("USERID", "")
                        put("USERNAME", "")
                        put("FULLNAME", "")
                        put("EMAIL", "")
                        put("CONTACT", "")
                        put("COMPANY", "")
                        put("BRANCH", "")
                        put("WAREHOUSE", "")
                        put("ZONE", "")
                        put("IMAGE", "")
                        put("TOKEN", "")
                        put("FIREBASE", "")
                        put("IS_LOGIN", "NO")
                    }
                    handlerDatabase.updateData(contentValues, "user")

                    activity.runOnUiThread {
                        Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent: Intent =  Intent(context, ActivitySplash::class.java)
                            startActivity(intent)
                            activity.finish()
                        }, 1000)
                    }
                }
            }catch (e: JSONException){
                e.printStackTrace()
            }
            // The same cleanup as after a tag request. It also clears any tagging selection and
            // both modes, even though this request did not use them.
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
     * Binds the rows of the list it is given, which is the fragment's itemArrayList itself, so
     * drags and status updates made through dataSet appear in the fragment's list. fragment is
     * cast to DialogFragmentPickingConfirmation wherever the adapter needs that fragment's state.
     * As a nested class, the adapter may use the outer class's private members.
     */
    class ItemAdapter(private val list : ArrayList<ItemArrayList>,
                      private val context : Context,
                      private val activity : Activity,
                      private val fragment : Fragment
    ) :
        RecyclerView.Adapter<ItemAdapter.MyViewHolder>() {

        /**
         * The same object as list. Nothing here replaces it.
         */
        private var dataSet: ArrayList<ItemArrayList> = list

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ) : MyViewHolder{
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // Shows the load-time number, not the current position, so a dragged row keeps its
            // original number.
            holder.itemIndex?.text = "${dataSet[position].currentNo}"
            holder.itemTag?.text = dataSet[position].tag
            holder.stockCode?.text = dataSet[position].stockCode
            holder.stockName?.text = dataSet[position].stockName
            holder.rackCode?.text = dataSet[position].rack
            holder.additionalNote?.text = dataSet[position].additionalNote
            holder.itemDefaultQuantity?.text = "${dataSet[position].originalQuantity} ${dataSet[position].uom}"

            holder.batchCode?.setText(dataSet[position].batch)
            // A batch that handlerUtilities.isValidDate accepts is parsed as yyyy-MM-dd and
            // compared with today. Today's date is formatted and parsed back so the time of day is
            // dropped. A batch equal to today or earlier turns red, and a later one turns the
            // primary color.
            if ((fragment as DialogFragmentPickingConfirmation).handlerUtilities.isValidDate(dataSet[position].batch)){
                val sdf1 = SimpleDateFormat("yyyy-MM-dd")
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                val currentDate = sdf.parse(sdf1.format(Date()))
                val docDate = sdf.parse(dataSet[position].batch)

                if (docDate.before(currentDate) || docDate.equals(currentDate)) {
                    holder.batchCode?.setTextColor(fragment.resources.getColor(R.color.red))
                }else{
                    holder.batchCode?.setTextColor(fragment.resources.getColor(R.color.primary))
                }
            }

            // The picked quantity is shown with the unit, for example "4 PCS" next to an original
            // quantity of "5 PCS".
            holder.itemPickQuantity?.text = "${dataSet[position].scanQuantity} ${dataSet[position].uom}"

            // currentColor is the row's base tint: primary20 for CHECKED, transparent otherwise. A
            // tagging tap that deselects a row goes back to this color.
            var currentColor = ContextCompat.getColor(context, android.R.color.transparent)
            if (dataSet[position].status == "CHECKED"){
                currentColor = ContextCompat.getColor(context, R.color.primary20)
                holder.itemCard?.backgroundTintList = ColorStateList.valueOf(currentColor)
            }else{
                currentColor = ContextCompat.getColor(context, android.R.color.transparent)
                holder.itemCard?.backgroundTintList = ColorStateList.valueOf(currentColor)
            }

            // Hidden first so a recycled holder does not keep another row's wrong-pick box. It is
            // shown only when wrongPicked is "YES".
            holder.errorPickLayout?.visibility = View.GONE
            if (dataSet[position].wrongPicked == "YES"){
                holder.errorPick?.setText(dataSet[position].wrongPickedRemark)
                holder.errorPickLayout?.visibility = View.VISIBLE
            }

            // Outside tagging mode, a tap opens the check and wrong-pick menu for this row. In
            // tagging mode, the tap toggles the row's id in selectedTags and tints the row blue,
            // or back to its base tint.
            holder.itemCard?.setOnClickListener {
                if (fragment is DialogFragmentPickingConfirmation){
                    if (fragment.snackbar != null && fragment.snackbar!!.isShown) {
                        fragment.coverFrame.visibility = View.GONE
                        fragment.snackbar!!.dismiss()
                    }
                    if (!fragment.isTaggingMode){
                        selectOptionItem(position)
                    }else{
                        if (fragment.selectedTags.contains(dataSet[position].id)){
                            fragment.selectedTags.remove(dataSet[position].id)
                            holder.itemCard?.backgroundTintList = ColorStateList.valueOf(currentColor)
                        }else{
                            val selectedColor = ContextCompat.getColor(context, R.color.blue)
                            fragment.selectedTags.add(dataSet[position].id)
                            holder.itemCard?.backgroundTintList = ColorStateList.valueOf(selectedColor)
                        }
                    }
                }

            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Moves one row by swapping neighbours step by step, which shifts the rows in between by
         * one place. For example, moving from 1 to 4 swaps (1,2), (2,3) and (3,4), so the row ends
         * at 4 and the old rows 2 to 4 move up one. A null position does nothing and returns
         * false.
         */
        fun onItemMove(fromPosition: Int?, toPosition: Int?): Boolean {
            if(fromPosition!=null&&toPosition!=null){
                if (fromPosition < toPosition) {
                    for (i in fromPosition until toPosition) {
                        Collections.swap(dataSet, i, i + 1)
                    }
                }else{
                    // Moving up, for example from 4 to 1, swaps (4,3), (3,2) and (2,1).
                    for (i in fromPosition downTo toPosition + 1) {
                        Collections.swap(dataSet, i, i - 1)
                    }
                }
                // notifyItemMoved animates the move, and the two change notices rebind both end
                // positions.
                notifyItemMoved(fromPosition, toPosition)
                notifyItemChanged(fromPosition,false)
                notifyItemChanged(toPosition,false)
                return true
            }
            return false
        }

        /**
         * Offers Check and Wrong Pick for one row in a bottom sheet. Each option opens its dialog
         * and then closes the sheet.
         */
        private fun selectOptionItem(position: Int){
            val bottomSheetDialog = BottomSheetDialog(
                context, R.style.BottomSheetMenuTheme
            )
            bottomSheetDialog.setContentView(R.layout.bottom_sheet_picking_confirmation)

            // The bottom sheet layout has to contain check_card, wrong_pick_card and
            // cancel_button, since all three are read with !!.
            val checkCard = bottomSheetDialog.findViewById<MaterialCardView>(R.id.check_card)!!
            val wrongPickCard = bottomSheetDialog.findViewById<MaterialCardView>(R.id.wrong_pick_card)!!

            checkCard.setOnClickListener {
                checkDialog(position)
                bottomSheetDialog.dismiss()
            }

            wrongPickCard.setOnClickListener {
                wrongPickDialog(position)
                bottomSheetDialog.dismiss()
            }

            val cancelButton = bottomSheetDialog.findViewById<Button>(R.id.cancel_button)!!
            cancelButton.setOnClickListener {
                bottomSheetDialog.dismiss()
            }

            bottomSheetDialog.show()
        }

        /**
         * Asks for confirmation, then posts a "CHECKED" update for the row at this position.
         */
        fun checkDialog(position: Int) {
            val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
            dialogBuilder.apply {
                this.setTitle("Item Checking")
                this.setMessage("Proceed to checked this item?")
                this.setPositiveButton("Yes") { dialogInterface: DialogInterface, i: Int ->
                    updateCheckAsync("CHECKED", position)
                    dialogInterface.dismiss()
                }
                this.setNegativeButton("No") { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.dismiss()
                }
            }
            val dialog = dialogBuilder.create()
            dialog.show()
        }

        /**
         * Opens a form for the corrected quantity and a remark. The quantity is pre-filled from
         * scanQuantity through toInt, so scanQuantity has to be a whole-number string: "3" shows
         * 3.
         */
        fun wrongPickDialog(position: Int){
            val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)

            val inflater = fragment.layoutInflater
            val view: View = inflater.inflate(R.layout.dialog_wrong_pick, null)

            dialogBuilder.setView(view)
            val quantityEditText = view.findViewById<EditText>(R.id.item_quantity)
            quantityEditText.setText(dataSet[position].scanQuantity.toInt().toString())
            // With a discount applied, the field cannot take focus, so the quantity stays at the
            // current picked amount and a tap only shows a toast.
            if (dataSet[position].discountApplied == "YES"){
                quantityEditText.isClickable = true
                quantityEditText.isFocusable = false
                quantityEditText.setOnClickListener {
                    Toast.makeText(context, "Discount found. Unable to edit", Toast.LENGTH_SHORT).show()
                }
            }
            val wrongPickEdit = view.findViewById<EditText>(R.id.wrong_picked_remark_)
            wrongPickEdit.setText(dataSet[position].wrongPickedRemark)

            val addBtn = view.findViewById<Button>(R.id.button_add)
            val cancelBtn = view.findViewById<Button>(R.id.button_cancel)

            val dialog = dialogBuilder.create()
            dialog.show()

            // The add button's listener receives both fields, this adapter, the row position and
            // the dialog, so it can validate the input and send the update.
            addBtn.setOnClickListener(WrongPickAddClickListener(wrongPickEdit, quantityEditText, this, position, dialog))

            cancelBtn.setOnClickListener {
                dialog.dismiss()
            }
        }

        companion object {
            /**
             * The wrong-pick dialog's add button, through WrongPickAddClickListener.
             */
            fun handleClick(wrongPickEdit: EditText, quantityEditText: EditText, adapter: ItemAdapter, position: Int, dialog: AlertDialog, view: View) = with(adapter) {
                if(wrongPickEdit.text.toString() != ""){
                    if(quantityEditText.text.toString() != ""){
                        // The checks run in order: remark, then quantity, then the upper limit.
                        // With an original quantity of 10, typing 12 is refused and 10 is sent. On
                        // any refusal the dialog stays open.
                        if (quantityEditText.text.toString().toInt() > dataSet[position].originalQuantity.toInt()){
                            Toast.makeText(context, "Cannot pick more than #${dataSet[position].originalQuantity} quantity", Toast.LENGTH_SHORT).show()
                        }else{
                            updateCheckAsync("WRONG_PICK", position, quantityEditText.text.toString(), wrongPickEdit.text.toString())
                            dialog.dismiss()
                        }
                    }else{
                        Toast.makeText(context, "Please do not keep the quantity field empty", Toast.LENGTH_SHORT).show()
                    }
                }else{
                    Toast.makeText(context, "Please do not leave remark empty", Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * Parses text as yyyy-MM-dd in strict mode, so a 13th month or a 30th of February fails.
         * SimpleDateFormat.parse(String) reads from the start and does not require the whole text
         * to match, so extra text after a valid date still passes.
         */
        fun isValidDate(dateStr: String): Boolean {
            val sdf: DateFormat = SimpleDateFormat("yyyy-MM-dd")
            sdf.isLenient = false

            return try {
                sdf.parse(dateStr)
                true
            } catch (e: ParseException) {
                false
            }
        }

        /**
         * Posts a CHECKED or WRONG_PICK update for one row. WRONG_PICK also sends the remark and
         * corrected quantity. On success the row takes the server's picking_status, and for
         * WRONG_PICK also the returned picked quantity and the remark. The snapshot is rebuilt from
         * the shown rows whether the server accepts or refuses. A request that fails leaves it as
         * it was.
         */
        fun updateCheckAsync(type: String, position: Int, correctQuantity: String = "", remark : String = ""){
            (fragment as DialogFragmentPickingConfirmation).progressIndicator.visibility = View.VISIBLE

            val urlStr = fragment.resources.getString(R.string.api_url_main) + fragment.resources.getString(R.string.api_url_version) + fragment.resources.getString(R.string.api_url_warehouse) + "update_checking.php"
            val postData = JSONObject()
            postData.put("company", fragment.companyStr)
            postData.put("user_id", fragment.userId)
            postData.put("session_token", fragment.userSession)
            postData.put("type", type)
            postData.put("header_id", fragment.documentID)

            val jsonObject = JSONObject()
            // The item id is taken from the row at this position when the request is built.
            jsonObject.put("item_id", dataSet[position].id)
            if (type == "WRONG_PICK"){
                jsonObject.put("wrong_picked_remark", remark)
                jsonObject.put("correct_quantity", correctQuantity)
            }
            postData.put("upload_data", jsonObject)

            Log.w("JSON", JSONObject(postData.toString()).put("session_token", "***").toString())
            fragment.lifecycleScope.launch(Dispatchers.IO) {

                val result = fragment.handlerApi.httpPostJson(urlStr, postData)
                val contentStr = result[1]

                try{
                    val contentObject = JSONObject(contentStr)
                    val sessionJson = contentObject.getJSONObject("session")
                    if (sessionJson.getString("status") == "YES"){
                        val responseJson = contentObject.getJSONObject("data_response")

                        if (responseJson.getString("status") == "YES"){
                            activity.runOnUiThread {
                                // picked_quantity is read for both types but stored only for
                                // "WRONG_PICK". A "CHECKED" update keeps the row's quantity.
                                val pickingStatus = responseJson.getString("picking_status")
                                val result_quantity = responseJson.getString("picked_quantity")
                                dataSet[position].status = pickingStatus
                                if (type == "WRONG_PICK"){
                                    dataSet[position].wrongPicked = "YES"
                                    dataSet[position].wrongPickedRemark = remark
                                    dataSet[position].scanQuantity = result_quantity
                                }
                                fragment.defaultItemArrayList.clear()
                                dataSet.forEach {
                                    fragment.defaultItemArrayList.add(it)
                                }
                                Toast.makeText(context, "Item Update", Toast.LENGTH_SHORT).show()
                            }
                        }else{
                            activity.runOnUiThread {
                                fragment.defaultItemArrayList.clear()
                                dataSet.forEach {
                                    fragment.defaultItemArrayList.add(it)
                                }
                                Toast.makeText(context, responseJson.getString("message"), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }else{
                        val contentValues = ContentValues().apply {
                            put("USERID", "")
                            put("USERNAME", "")
                            put("FULLNAME", "")
                            put("EMAIL", "")
                            put("CONTACT", "")
                            put("COMPANY", "")
                            put("BRANCH", "")
                            put("WAREHOUSE", "")
                            put("ZONE", "")
                            put("IMAGE", "")
                            put("TOKEN", "")
                            put("FIREBASE", "")
                            put("IS_LOGIN", "NO")
                        }
                        fragment.handlerDatabase.updateData(contentValues, "user")

                        activity.runOnUiThread {
                            Toast.makeText(context, sessionJson.getString("message"), Toast.LENGTH_SHORT).show()
                            Handler(Looper.getMainLooper()).postDelayed({
                                val intent: Intent =  Intent(context, ActivitySplash::class.java)
                                fragment.startActivity(intent)
                                activity.finish()
                            }, 1000)
                        }
                    }
                }catch (e: JSONException){
                    e.printStackTrace()
                }
                // Runs after every outcome. It rebinds this row and updates the header status,
                // which may switch to "CHECKING", then hides the progress bar.
                activity.runOnUiThread {
                    notifyItemChanged(position)
                    fragment.checkStatus()
                    fragment.progressIndicator.visibility = View.GONE
                }
            }
        }

        /**
         * Looks up each view once when the holder is created. Every field is nullable and binding
         * uses ?., so a view id missing from the layout leaves that field null and its binding
         * step does nothing.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(
                inflater.inflate(
                    R.layout.view_delivery_confirmation_item,
                    parent, false))
        {

            //init the widget
            var itemCard: MaterialCardView? = null
            var itemIndex: TextView? = null
            var itemTag: TextView? = null
            var stockCode: TextView? = null
            var stockName: TextView? = null
            var batchCode : EditText? = null
            var errorPick : EditText? = null
            var errorPickLayout : TextInputLayout? = null
            var rackCode: TextView? = null
            var itemDefaultQuantity: TextView? = null
            var itemPickQuantity: TextView? = null

            var additionalNote : TextView? = null

            init {
                itemCard = itemView.findViewById(R.id.item_card)
                itemIndex = itemView.findViewById(R.id.item_index)
                itemTag= itemView.findViewById(R.id.item_tag)
                stockCode = itemView.findViewById(R.id.item_code)
                stockName = itemView.findViewById(R.id.item_name)
                batchCode = itemView.findViewById(R.id.item_batch)
                errorPick = itemView.findViewById(R.id.item_error)
                errorPickLayout = itemView.findViewById(R.id.item_error_layout)
                rackCode = itemView.findViewById(R.id.item_rack)
                itemDefaultQuantity = itemView.findViewById(R.id.item_base_quantity)
                itemPickQuantity = itemView.findViewById(R.id.item_picked_quantity)
                additionalNote = itemView.findViewById(R.id.additional_info)

                // A long press gives a 200 ms vibration as feedback. It uses VibrationEffect on
                // API 26 and later, and the older call otherwise. Returning true consumes the long
                // click.
                itemView.setOnLongClickListener {
                    val vibrator : Vibrator =  it.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                    else{
                        vibrator.vibrate(200)
                    }
                    return@setOnLongClickListener true
                }

            }
        }
    }

    /**
     * A plain Dialog with a transparent window background and a full-size layout, so the inflated
     * view, painted white, fills the screen.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), theme).apply {
            this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            this.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Applies the full-screen size again once the dialog has been started.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Reloads on every resume, so the rows and box fields follow the server each time the dialog
     * comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()

        retrieveCheckingItemAsync()
    }

    /**
     * Every dismiss, whether from the close button, the system or a successful header update,
     * tells the parent to refresh.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        parentResultCallback.sendResultValue("REFRESH")
    }


    /**
     * Values sent to this fragment as a callback are ignored.
     */
    override fun sendResultValue(value: String) {
    }

    override fun sendResultValue(value: ArrayList<String>) {
        TODO("Not yet implemented")
    }

    override fun sendResultValue(value: HashMap<String, String>) {
        TODO("Not yet implemented")
    }

}
