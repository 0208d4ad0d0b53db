package com.example.chessapp.security

import android.content.Context

/** Открытые ключи соперников, запомненные при первой встрече (userId → ключ). */
class KnownPeers(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("known_peers", Context.MODE_PRIVATE)

    fun knownKey(userId: String): String? = prefs.getString(userId, null)

    fun remember(userId: String, publicKey: String) = prefs.edit().putString(userId, publicKey).apply()
}
