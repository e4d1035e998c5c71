/*
 * Shows a kiosk dashboard in a full-screen WebView with a settings button overlaid at the top
 * right, and keeps the display on while ScreenController handles dimming. URL and timeout chosen
 * in SettingsDialog go through applySettings to both the WebView and the screen controller; on
 * first launch the dialog is shown instead of loading a saved URL. The screen wakes from two
 * sources: any touch dispatched to the activity, and the MotionDetector fed by front-camera frames
 * once camera permission is granted. The screen controller is started in onCreate and stopped in
 * onDestroy.
 */
package com.quaradex.hakiosk

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {
    lateinit var webView: WebView
    val screen = ScreenController(this)
    /**
     * The detector calls back on the analyzer's executor thread, so the wake is posted to the UI
     * thread.
     */
    val motionDetector = MotionDetector { runOnUiThread { screen.wake() } }
    /**
     * Stays null until the camera provider has bound the use case, and stays null if permission is
     * never granted; the tests poll it to know binding finished.
     */
    var imageAnalysis: ImageAnalysis? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mantém a tela ligada: quem esmaece é o ScreenController
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient() // mantém as páginas do painel dentro do WebView
        }
        val gear = Button(this).apply {
            text = "⚙"
            // Reuses applySettings so a newly saved URL and timeout take effect at once.
            setOnClickListener { SettingsDialog.show(this@MainActivity, onSaved = ::applySettings) }
        }
        setContentView(FrameLayout(this).apply {
            addView(webView)
            addView(gear, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        })
        screen.start()

        if (SettingsManager.isFirstLaunch(this)) {
            SettingsDialog.show(this, isFirstLaunch = true, onSaved = ::applySettings)
        } else {
            webView.loadUrl(SettingsManager.getUrl(this)!!)
        }

        // The request code is not checked later; onRequestPermissionsResult looks only at the
        // first grant result.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startMotionDetection()
        else requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
    }

    private fun applySettings(url: String, timeoutMs: Long) {
        webView.loadUrl(url)
        screen.setTimeoutMs(timeoutMs)
    }

    // Qualquer toque acorda a tela e adia o esmaecimento
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The wake happens before the event is passed on, so the touch still reaches the WebView
        // and the gear button.
        screen.wake()
        return super.dispatchTouchEvent(ev)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startMotionDetection()
    }

    // Câmera frontal: movimento visto acorda a tela
    private fun startMotionDetection() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, because CameraX requires bindToLifecycle on the
        // main thread; binding to this activity stops the camera with its lifecycle.
        providerFuture.addListener({
            val analysis = ImageAnalysis.Builder().build()
            analysis.setAnalyzer(Executors.newSingleThreadExecutor(), motionDetector)
            providerFuture.get().bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, analysis)
            imageAnalysis = analysis
        }, mainExecutor)
    }

    override fun onDestroy() {
        screen.stop()
        super.onDestroy()
    }
}
