/*
 * Immutable settings for a masking effect: colour, intensity, drop-off, Porter-Duff blend mode,
 * duration and start delay. The colour literal needs toInt because it is beyond Int's range as
 * written.
 */
package com.priretor.warehouseapp

import android.graphics.PorterDuff

data class MaskSpecs(
    val maskColor: Int = 0xFFDDDDDD.toInt(),
    val intensity: Float = 0f,
    val dropOff: Float = 0.3F,
    val maskMode: PorterDuff.Mode = DEFAULT_MASK_MODE,
    val animationDuration: Long = 1200,
    val startDelayed: Long = 0
)
