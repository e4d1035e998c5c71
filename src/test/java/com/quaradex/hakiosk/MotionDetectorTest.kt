package com.quaradex.hakiosk

import androidx.camera.core.ImageProxy
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test

// Quadro de teste: um só objeto faz a imagem e seu plano de luminância
fun frame(bytes: ByteArray) = Proxy.newProxyInstance(ImageProxy::class.java.classLoader,
    arrayOf(ImageProxy::class.java, ImageProxy.PlaneProxy::class.java)) { p, m, _ ->
    if (m.name == "getPlanes") arrayOf(p as ImageProxy.PlaneProxy) else ByteBuffer.wrap(bytes)
} as ImageProxy

class MotionDetectorTest {
    @Test
    fun callsOnMotionOnlyWhenTwelvePercentOfSamplesChangeByMoreThan25() {
        var calls = 0
        val detector = MotionDetector { calls++ }
        // The first frame only sets the reference and calls nothing.
        detector.analyze(frame(ByteArray(800)))
        Thread.sleep(650)
        // 11 de 100 amostras mudam 26; as outras mudam só 25
        detector.analyze(frame(ByteArray(800) { if (it < 88) 26 else 25 }))
        // dentro de 600 ms o quadro é descartado
        detector.analyze(frame(ByteArray(800) { 100 }))
        assertEquals(0, calls)
        Thread.sleep(650)
        // outro tamanho só troca a referência
        detector.analyze(frame(ByteArray(400)))
        assertEquals(0, calls)
        Thread.sleep(650)
        // 6 de 50 amostras: 12%
        detector.analyze(frame(ByteArray(400) { if (it < 48) 26 else 0 }))
        assertEquals(1, calls)
    }
}
