/*
 * Robolectric tests drive MainActivity end to end through its real dialog, views and window
 * brightness. launch optionally seeds a saved URL and timeout before setup. save fills and submits
 * the settings dialog found by walking the view tree. idle advances the paused main looper's clock
 * so the timed dimming can be observed. The cases cover the first-launch dialog, a blank URL,
 * restoring saved settings, dimming and touch wake, a zero timeout, reopening settings from the
 * gear button, and camera motion waking a dimmed screen.
 */
package com.quaradex.hakiosk

import android.Manifest
import android.app.AlertDialog
import android.graphics.ImageFormat
import android.hardware.camera2.*
import android.os.Looper
import android.util.Size
import android.view.*
import android.widget.*
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "http://127.0.0.1:8123/lovelace"
    private val bright = -1f // BRIGHTNESS_OVERRIDE_NONE
    // Brightness the tests expect once the idle timeout has passed.
    private val dimmed = 0.12f

    // With null nothing is saved, so the activity sees a first launch and opens the dialog; any
    // value, even 0, stores both URL and timeout.
    private fun launch(savedTimeoutMs: Long? = null): MainActivity {
        savedTimeoutMs?.let { SettingsManager.saveUrl(app, url); SettingsManager.saveTimeout(app, it) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    // idle(0) runs only callbacks already due; larger values move the clock forward and fire
    // timers in between.
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun loaded(a: MainActivity) = shadowOf(a.webView).lastLoadedUrl
    private fun brightness(a: MainActivity) = a.window.attributes.screenBrightness

    private fun save(d: AlertDialog, url: String, option: String) {
        val all = views(d.window!!.decorView)
        all.filterIsInstance<EditText>().single().setText(url)
        all.filterIsInstance<RadioButton>().single { it.text == option }.performClick()
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets work posted by the positive-button click run before the caller asserts.
        idle(0)
    }

    @Test
    fun firstLaunchSavesSettingsAndLoadsUrl() {
        val a = launch()
        val d = dialog()!!
        assertEquals("Configuração inicial", shadowOf(d).title)
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        save(d, url, "5 minutos")
        assertEquals(url, SettingsManager.getUrl(app))
        assertEquals(300_000L, SettingsManager.getTimeout(app))
        assertEquals(url, loaded(a))
    }

    @Test
    fun emptyUrlSavesAndLoadsNothing() {
        val a = launch()
        // A whitespace-only URL stores neither the URL nor the chosen 5-minute timeout, so
        // getTimeout falls back to 60 000 ms.
        save(dialog()!!, "  ", "5 minutos")
        assertNull(SettingsManager.getUrl(app))
        assertEquals(60_000L, SettingsManager.getTimeout(app))
        assertNull(loaded(a))
    }

    @Test
    fun savedUrlLoadsWithoutDialog() {
        val a = launch(60_000L)
        assertNull(dialog())
        assertEquals(url, loaded(a))
    }

    @Test
    fun dimsAfterIdleTimeAndTouchWakes() {
        val a = launch(30_000L)
        // With a 30 000 ms timeout, 29 s stays bright, the 30th second dims, and the touch
        // restarts the countdown so 29 s later it is still bright.
        idle(29)
        assertEquals(bright, brightness(a))
        idle(1)
        assertEquals(dimmed, brightness(a))
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(bright, brightness(a))
        idle(29)
        assertEquals(bright, brightness(a))
    }

    @Test
    fun neverDimsWithNunca() {
        // A timeout of 0 disables dimming even after an hour.
        val a = launch(0L)
        idle(3600)
        assertEquals(bright, brightness(a))
    }

    @Test
    fun gearButtonReopensSettings() {
        val a = launch(60_000L)
        views(a.window.decorView).filterIsInstance<Button>().single { it.text == "⚙" }.performClick()
        val d = dialog()!!
        assertEquals("⚙  Configurações", shadowOf(d).title)
        assertEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        // "30 segundos" replaces the saved 60 s, so the screen now dims after 30 s.
        save(d, "$url-tablet", "30 segundos")
        assertEquals("$url-tablet", loaded(a))
        idle(30)
        assertEquals(dimmed, brightness(a))
    }

    @Test
    fun motionOnFrontCameraWakesDimmedScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A front-facing camera with a YUV 640x480 output lets CameraX's front selector bind the
        // analysis use case.
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, Size(640, 480)).build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", front)
        val a = launch(30_000L)
        // o CameraX inicia em threads próprias e liga o uso pelo looper principal
        repeat(200) { if (a.imageAnalysis == null) { Thread.sleep(50); idle(0) } }
        assertNotNull(a.imageAnalysis)
        idle(30)
        assertEquals(dimmed, brightness(a))
        // An all-zero frame sets the reference; after waiting past the detector's 600 ms window, a
        // frame of all 100s changes every sample, so the posted wake runs on idle(0).
        a.motionDetector.analyze(frame(ByteArray(800)))
        Thread.sleep(650)
        a.motionDetector.analyze(frame(ByteArray(800) { 100 }))
        idle(0)
        assertEquals(bright, brightness(a))
    }
}
