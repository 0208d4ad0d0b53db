package com.example.chessapp.sync

import android.content.Context
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.viewmodel.GameViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Glue between SyncEngine and the network layer.
 *
 * Sync frames travel through the view model — sync itself is network-agnostic.
 * A session with the peer starts each time the connection comes up.
 */
class SyncCoordinator(
    context: Context,
    private val viewModel: GameViewModel,
    private val scope: CoroutineScope
) {
    private var sessionStarted = false

    private val db = AppDatabase.get(context)
    private val settings = SyncSettings(context)

    private val engine = SyncEngine(
        db = db,
        selfDeviceId = DeviceIdentity.deviceId(context),
        selfUserId = ProfileStore.userId(),
        relayEnabled = { settings.relayEnabled },
        onApply = { },
        sendFrame = { viewModel.sendSyncFrame(it.toJson()) }
    )

    fun start() {
        viewModel.setOnSyncFrame { raw ->
            try {
                SyncFrame.fromJson(raw)?.let { engine.onFrame(it) }
            } catch (e: Exception) {
                NetworkLog.log("SYNC", "Повреждённый кадр синхронизации пропущен")
            }
        }
        scope.launch {
            // Poll the connection state and start a session on each new connection.
            while (true) {
                val connected = viewModel.isConnected
                if (connected && !sessionStarted) {
                    sessionStarted = true
                    engine.startSession()
                } else if (!connected && sessionStarted) {
                    sessionStarted = false
                }
                delay(1000)
            }
        }
    }
}
