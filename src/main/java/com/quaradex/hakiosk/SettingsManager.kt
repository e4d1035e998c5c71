/*
 * Persists the kiosk URL and dim timeout in a private SharedPreferences file. A missing URL is
 * what marks a first launch, so saving any URL ends first-launch mode.
 */
package com.quaradex.hakiosk

import android.content.Context

object SettingsManager {
    private const val PREFS = "hakiosk"
    private const val KEY_URL = "ha_url"
    private const val KEY_DIM = "dim_timeout"

    fun isFirstLaunch(ctx: Context) = getUrl(ctx) == null

    fun getUrl(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URL, null)

    fun saveUrl(ctx: Context, url: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_URL, url).apply()

    // Padrão: 1 minuto
    fun getTimeout(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_DIM, 60_000L)

    /**
     * apply writes asynchronously, so the call returns before the value reaches disk.
     */
    fun saveTimeout(ctx: Context, ms: Long) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_DIM, ms).apply()
}
