package com.example.chessapp

import android.app.Application
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.stats.Stats

/** Opens the per-process stores before any screen reads them. */
class ChessApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ProfileStore.init(this)
        Stats.init(this)
    }
}
