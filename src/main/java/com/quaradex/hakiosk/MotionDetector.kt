package com.quaradex.hakiosk

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import kotlin.math.abs

class MotionDetector(private val onMotion: () -> Unit) : ImageAnalysis.Analyzer {
    private var lastFrame: ByteArray? = null
    private var lastAnalysisTime = 0L

    override fun analyze(image: ImageProxy) {
        // Limita a análise a ~1 frame a cada 600ms para não consumir CPU
        val now = System.currentTimeMillis()
        if (now - lastAnalysisTime < 600) { image.close(); return }
        lastAnalysisTime = now

        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        // Copy before closing: the buffer is invalid after close, and an unclosed image stalls the
        // camera.
        image.close()

        val last = lastFrame
        lastFrame = bytes
        // The first frame, or one of a new size, only becomes the reference.
        if (last == null || last.size != bytes.size) return

        // Compara amostras do frame atual com o anterior
        var diff = 0
        var checked = 0
        // Every 8th byte of plane 0, so a 307,200-byte plane gives 38,400 samples.
        for (i in bytes.indices step 8) {
            if (abs((bytes[i].toInt() and 0xFF) - (last[i].toInt() and 0xFF)) > 25) diff++
            checked++
        }
        // Movimento se 12% ou mais dos pixels amostrados mudaram
        if (checked > 0 && (diff * 100 / checked) >= 12) onMotion()
    }
}
