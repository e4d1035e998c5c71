/*
 * Builds a settings dialog in code for the server URL and the dim timeout, prefilled from
 * SettingsManager. On save, the trimmed URL and the timeout picked in the radio group are stored
 * and passed to onSaved. An empty URL stores nothing and skips the callback. On first launch there
 * is no cancel button, and back or outside taps do not dismiss the dialog.
 */
package com.quaradex.hakiosk

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

object SettingsDialog {

    /**
     * Labels paired with timeouts in milliseconds; 0 means never dim, and ScreenController treats
     * it as no timer.
     */
    private val TIMEOUT_OPTIONS = listOf(
        "30 segundos" to 30_000L,
        "1 minuto" to 60_000L,
        "2 minutos" to 120_000L,
        "5 minutos" to 300_000L,
        "Nunca" to 0L,
    )

    fun show(
        context: Context,
        isFirstLaunch: Boolean = false,
        onSaved: (url: String, timeoutMs: Long) -> Unit,
    ) {
        val d = context.resources.displayMetrics.density
        // Converts dp to pixels with the display density, e.g. 20 at density 2.0 gives 40 px.
        fun px(v: Int) = (v * d).toInt()

        val scroll = ScrollView(context).also { it.setPadding(0, 0, 0, 0) }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20), px(20), px(20), px(12))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1c1e26"))
                cornerRadius = px(12).toFloat()
            }
        }
        scroll.addView(root)

        // ── URL ──────────────────────────────────────────────────────────────
        root.addView(label(context, d, "URL do Home Assistant"))
        val urlInput = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            // Prefills the saved URL, or a fixed default when none is stored yet.
            setText(SettingsManager.getUrl(context) ?: "http://192.168.0.250:8123/lovelace-tablet")
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            hint = "http://192.168.x.x:8123/lovelace-tablet"
            setPadding(px(10), px(8), px(10), px(8))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#2d2f3a")); cornerRadius = px(8).toFloat()
                setStroke(1, Color.parseColor("#444860"))
            }
        }
        root.addView(urlInput)

        root.addView(View(context).apply { minimumHeight = px(16) })

        // ── Tempo até esmaecer a tela ─────────────────────────────────────────
        root.addView(label(context, d, "Esmaecer tela após"))
        val currentTimeout = SettingsManager.getTimeout(context)
        val radioGroup = RadioGroup(context).apply { orientation = RadioGroup.VERTICAL }
        // RadioButton ids are list index plus one, so 2 preselects "1 minuto" when the saved
        // timeout matches no option.
        var defaultId = 2
        TIMEOUT_OPTIONS.forEachIndexed { i, (label, ms) ->
            val rb = RadioButton(context).apply {
                id = i + 1
                text = label
                setTextColor(Color.WHITE)
                textSize = 14f
            }
            // A saved 300_000 ms matches index 3 and selects id 4.
            if (ms == currentTimeout) defaultId = i + 1
            radioGroup.addView(rb)
        }
        radioGroup.check(defaultId)
        root.addView(radioGroup)

        root.addView(View(context).apply { minimumHeight = px(8) })

        // ── Dialog ───────────────────────────────────────────────────────────
        val builder = AlertDialog.Builder(context)
            .setTitle(if (isFirstLaunch) "Configuração inicial" else "⚙  Configurações")
            .setView(scroll)
            .setPositiveButton("Salvar") { _, _ ->
                val url = urlInput.text.toString().trim()
                // Reverses the index-plus-one mapping; with nothing checked the id is -1, giving
                // -2, which is outside the indices.
                val checkedIdx = radioGroup.checkedRadioButtonId - 1
                // Sem opção válida marcada, usa 1 minuto
                val timeoutMs = if (checkedIdx in TIMEOUT_OPTIONS.indices) TIMEOUT_OPTIONS[checkedIdx].second else 60_000L
                if (url.isNotEmpty()) {
                    SettingsManager.saveUrl(context, url)
                    SettingsManager.saveTimeout(context, timeoutMs)
                    onSaved(url, timeoutMs)
                }
            }

        if (!isFirstLaunch) builder.setNegativeButton("Cancelar", null)
        // Outside first launch the dialog closes by the cancel button, back key or an outside tap.
        builder.setCancelable(!isFirstLaunch).show()
    }

    /**
     * Muted caption above each field, with a bottom gap of 5 dp scaled by the same density.
     */
    private fun label(context: Context, d: Float, text: String) = TextView(context).apply {
        this.text = text
        setTextColor(Color.parseColor("#9ea7c4"))
        textSize = 12f
        setPadding(0, 0, 0, (5 * d).toInt())
    }
}
