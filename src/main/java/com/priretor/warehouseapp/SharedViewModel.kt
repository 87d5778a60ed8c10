/*
 * ViewModel that exposes the last integer key code as read-only LiveData, so observers of the same
 * instance receive each code sent through setEvent.
 */
package com.priretor.warehouseapp

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SharedViewModel : ViewModel() {
    /**
     * Holds -1 until the first event arrives.
     */
    private val _keyEvent = MutableLiveData(-1)
    val keyEvent: LiveData<Int> get() = _keyEvent

    fun setEvent(code: Int) {
        // Assigning value directly must happen on the main thread, or LiveData throws.
        _keyEvent.value = code
    }
}
