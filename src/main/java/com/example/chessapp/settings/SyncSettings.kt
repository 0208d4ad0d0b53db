package com.example.chessapp.settings

import android.content.Context

/** Настройки сети: делиться ли местоположением в анонсах и пересылать ли чужие изменения. */
class SyncSettings(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("sync_settings", Context.MODE_PRIVATE)

    var shareLocation: Boolean
        get() = prefs.getBoolean("shareLocation", false)
        set(value) = prefs.edit().putBoolean("shareLocation", value).apply()

    var relayEnabled: Boolean
        get() = prefs.getBoolean("relayEnabled", true)
        set(value) = prefs.edit().putBoolean("relayEnabled", value).apply()
}
