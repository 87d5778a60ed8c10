package com.priretor.warehouseapp

import android.app.AlertDialog
import android.view.View
import android.widget.EditText

// Forwards a click together with the two inputs, the adapter, the row position and the dialog to the adapter's handler.
class WrongPickAddClickListener(
    @JvmField val wrongPickEdit: EditText,
    @JvmField val quantityEditText: EditText,
    @JvmField val adapter: DialogFragmentPickingConfirmation.ItemAdapter,
    @JvmField val position: Int,
    @JvmField val dialog: AlertDialog
) : View.OnClickListener {

    /**
     * Passes both inputs, the adapter, the row position, the dialog and the clicked view unchanged
     * to the shared handler.
     */
    override fun onClick(view: View) {
        DialogFragmentPickingConfirmation.ItemAdapter.handleClick(wrongPickEdit, quantityEditText, adapter, position, dialog, view)
    }
}
