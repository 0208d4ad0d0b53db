/*
 * Returns a random UUID that is stored once in the private "device" preferences, so every later
 * call on this device gets the same identifier.
 */
package com.example.chessapp.data

import android.content.Context
import java.util.UUID

/** Постоянный идентификатор этого устройства (UUID в настройках). */
object DeviceIdentity {
    @Synchronized
    fun deviceId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("device", Context.MODE_PRIVATE)
        return prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
    }
}
