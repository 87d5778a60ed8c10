package com.priretor.warehouseapp

/**
 * One choice of a dropdown: the list shows the name, the code reads the id.
 */
class Globe(val id: String, val name: String) {
    override fun toString(): String = name
}
