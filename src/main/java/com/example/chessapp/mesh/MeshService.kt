/*
 * Runs mesh networking as a started, unbound service. onCreate resumes BLE discovery and starts a
 * MeshSyncManager on a scope owned by the service. onDestroy stops the manager, then BLE
 * discovery, and finally cancels the scope.
 */
package com.example.chessapp.mesh

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.example.chessapp.network.Transports
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** Фоновая сеть: обнаружение по BLE и обмен изменениями с пирами ([MeshSyncManager]). */
class MeshService : Service() {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var manager: MeshSyncManager

    override fun onCreate() {
        super.onCreate()
        Transports.resumeDiscovery(this)
        manager = MeshSyncManager(this, scope).also { it.start() }
    }

    override fun onDestroy() {
        manager.stop()
        Transports.ble(this).stopDiscovery()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(ctx: Context) {
            ctx.startService(Intent(ctx, MeshService::class.java))
        }
    }
}
