package com.example.chessapp.presence

import android.content.Context
import com.example.chessapp.data.local.AppDatabase

/** Когда игрок был замечен: партия отмечает соперника, синхронизация — пиров сети. */
class PresenceTracker(ctx: Context) {
    private val db = AppDatabase.get(ctx)

    fun markSeen(userId: String) = db.updatePresence(userId, System.currentTimeMillis(), "game")

    fun lastSeen(userId: String): Long? = db.lastSeen(userId)
}
