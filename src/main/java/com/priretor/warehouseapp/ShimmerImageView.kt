package com.priretor.warehouseapp

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Keeps the band inside the picture's own pixels.
 */
val DEFAULT_MASK_MODE: PorterDuff.Mode = PorterDuff.Mode.SRC_ATOP

/**
 * An image view that sweeps a shimmer band across its picture, as its MaskSpecs describe. It
 * starts by itself once shown; startAnimation() and stopAnimation() start and stop it by hand.
 */
class ShimmerImageView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    var maskSpecs = MaskSpecs()
    private val bandPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var animator: ValueAnimator? = null
    private var progress = 0f

    fun startAnimation() {
        stopAnimation()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = maskSpecs.animationDuration
            startDelay = maskSpecs.startDelayed
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun stopAnimation() {
        animator?.cancel()
        animator = null
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        stopAnimation()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        if (animator == null || width == 0) {
            super.onDraw(canvas)
            return
        }
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.onDraw(canvas)
        // The band is as wide as the view and travels from fully left to fully right of it; it is
        // solid over its middle (intensity) and fades out over dropOff on each side.
        val left = (progress * 2 - 1) * width
        val solid = maskSpecs.intensity.coerceIn(0f, 1f) / 2
        val fade = maskSpecs.dropOff.coerceIn(0f, 1f) / 2
        val clear = Color.argb(0, Color.red(maskSpecs.maskColor), Color.green(maskSpecs.maskColor), Color.blue(maskSpecs.maskColor))
        bandPaint.shader = LinearGradient(left, 0f, left + width, 0f,
            intArrayOf(clear, maskSpecs.maskColor, maskSpecs.maskColor, clear),
            floatArrayOf((0.5f - solid - fade).coerceAtLeast(0f), 0.5f - solid, 0.5f + solid, (0.5f + solid + fade).coerceAtMost(1f)),
            Shader.TileMode.CLAMP)
        bandPaint.xfermode = PorterDuffXfermode(maskSpecs.maskMode)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bandPaint)
        canvas.restoreToCount(layer)
    }
}
