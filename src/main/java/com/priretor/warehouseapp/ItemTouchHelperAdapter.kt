/*
 * Contract for an adapter that reacts when an item moves between positions or is dismissed at a
 * position.
 */
package com.priretor.warehouseapp

interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
    fun onItemDismiss(position: Int)
}
