package com.example.chessapp.stats

import android.content.Context
import android.content.SharedPreferences

/** Player progress kept in preferences: the puzzle to open next. */
object Stats {
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("stats", Context.MODE_PRIVATE)
    }

    fun lastPuzzleId(): Int = prefs.getInt("last_puzzle", 1)

    fun setLastPuzzleId(id: Int) = prefs.edit().putInt("last_puzzle", id).apply()
}
