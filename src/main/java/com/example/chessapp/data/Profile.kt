/*
 * Keeps the player's profile in the private "profile" preferences. init must run before any other
 * call, userId is created on first use and then reused, and get fills missing fields with
 * defaults.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

data class Profile(val userId: String, val name: String, val elo: Int, val avatarBase64: String?)

/** Профиль игрока в настройках; [init] вызывает ChessApp до любого другого обращения. */
object ProfileStore {
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("profile", Context.MODE_PRIVATE)
    }

    /**
     * Synchronized so that two concurrent first calls cannot generate and store two different
     * identifiers.
     */
    @Synchronized
    fun userId(): String =
        prefs.getString("userId", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("userId", it).apply() }

    fun get() = Profile(userId(), prefs.getString("name", null) ?: "Игрок", prefs.getInt("elo", 1200), prefs.getString("avatar", null))

    /**
     * Writes all four fields in one edit. A null avatar removes the stored key instead of storing
     * a value.
     */
    fun save(profile: Profile) {
        prefs.edit().putString("userId", profile.userId).putString("name", profile.name).putInt("elo", profile.elo)
            .putString("avatar", profile.avatarBase64).apply()
    }
}
