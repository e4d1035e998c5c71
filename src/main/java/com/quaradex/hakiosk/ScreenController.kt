/*
 * Dims the activity's window after a period without calls to wake or resetTimer, and restores
 * system brightness on wake. One main-looper Handler holds at most one pending dim runnable, and
 * every reset removes it before reposting, so the countdown restarts from the latest activity.
 * start loads the saved timeout, and a timeout of 0 posts nothing, so the screen never dims.
 */
package com.quaradex.hakiosk

import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

class ScreenController(private val activity: AppCompatActivity) {
    private val handler = Handler(Looper.getMainLooper())
    private var timeoutMs = 60_000L
    var isDimmed = false

    var onDim: (() -> Unit)? = null  // chamado ao escurecer
    var onWake: (() -> Unit)? = null // chamado ao acordar

    /**
     * The isDimmed guard keeps a repeated run from applying the dim again or calling onDim a
     * second time.
     */
    private val dimRunnable = Runnable {
        if (!isDimmed) {
            isDimmed = true
            val lp = activity.window.attributes
            lp.screenBrightness = 0.12f
            lp.buttonBrightness = 0f
            activity.window.attributes = lp
            onDim?.invoke()
        }
    }

    fun start() {
        timeoutMs = SettingsManager.getTimeout(activity)
        resetTimer()
    }

    fun setTimeoutMs(ms: Long) {
        timeoutMs = ms
        resetTimer()
    }

    fun wake() {
        if (isDimmed) {
            isDimmed = false
            val lp = activity.window.attributes
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE // restaura auto-brilho
            lp.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            activity.window.attributes = lp
            onWake?.invoke()
        }
        resetTimer()
    }

    fun resetTimer() {
        handler.removeCallbacks(dimRunnable)
        if (timeoutMs > 0) handler.postDelayed(dimRunnable, timeoutMs)
    }

    fun stop() { handler.removeCallbacks(dimRunnable) }
}
