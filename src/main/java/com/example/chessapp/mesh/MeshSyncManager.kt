package com.example.chessapp.mesh

import android.content.Context
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.location.LocationProvider
import com.example.chessapp.network.ActiveSession
import com.example.chessapp.network.BleTransport
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.network.TransportLease
import com.example.chessapp.network.TransportOwner
import com.example.chessapp.network.Transports
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.sync.SyncEngine
import com.example.chessapp.sync.SyncFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Цикл синхронизации сети: периодически открывает короткую сессию с пиром,
 * с которым дольше всех не было обмена, обменивается изменениями и отключается.
 *
 * Пока идёт активная игровая сессия, обмен пропускается.
 */
class MeshSyncManager(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val db = AppDatabase.get(context)
    private val settings = SyncSettings(context)

    /** Адрес пира -> время последней попытки обмена (для кулдауна). */
    private val lastSyncedAt = HashMap<String, Long>()

    private var job: Job? = null

    fun start() {
        // Calling start again while the loop runs does nothing.
        if (job != null) return
        job = scope.launch {
            // Ответная сторона: пир сам дозвонился до нас по одному из радио.
            for (t in listOf(Transports.lan(context), Transports.ble(context))) launch { answer(t) }
            while (true) {
                // Короткая пауза между «тиками»: быстро добираем свежеприехавшую
                // сеть (когда появились новые пиры, ещё не имевшие обмена), а потом
                // редкий тик. Кулдаун на пира всё равно не даёт долбить.
                val hasUnsynced = MeshRegistry.peers.value.any { it.address !in lastSyncedAt }
                delay(if (hasUnsynced) FIRST_CONTACT_DELAY_MS else SESSION_INTERVAL_MS)
                // Уважаем активную игровую сессию (single transport).
                if (ActiveSession.isGameActive()) continue
                val candidate = pickNextPeer() ?: continue
                // If another owner holds the transport, this tick is skipped and retried after the
                // next delay.
                if (!TransportLease.acquire(TransportOwner.MESH)) continue
                try {
                    runSession(candidate)
                } finally {
                    TransportLease.release(TransportOwner.MESH)
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        // Clearing the job lets start launch a fresh loop later.
        job = null
    }

    /** Собственный анонс: записывается локально и едет к пирам. */
    private fun buildSelfAnnouncement(): PlayerAnnouncement {
        val p = ProfileStore.get()
        val transport = Transports.lan(context)
        val hosting = HostingState.isWaitingForOpponent
        // Location is read only when sharing is enabled; otherwise lat and lng stay null.
        val loc = if (settings.shareLocation) LocationProvider.lastKnown(context) else null
        return PlayerAnnouncement(
            userId = p.userId,
            name = p.name,
            elo = p.elo,
            hostingGame = hosting,
            address = if (hosting) transport.hostAddressForManualEntry else null,
            viaBluetooth = transport.hostAddressForManualEntry == null,
            announcedAt = System.currentTimeMillis(),
            latitude = loc?.latitude,
            longitude = loc?.longitude,
        )
    }

    /** Пир с истёкшим кулдауном, у которого дольше всех не было обмена. */
    private fun pickNextPeer(): MeshPeer? {
        val now = System.currentTimeMillis()
        return MeshRegistry.peers.value
            .filter { now - (lastSyncedAt[it.address] ?: 0L) > PEER_COOLDOWN_MS }
            .minByOrNull { lastSyncedAt[it.address] ?: 0L }
    }

    /** Движок синхронизации поверх [transport] и снятие его слушателя кадров. */
    private fun attachEngine(transport: ConnectionTransport): Pair<SyncEngine, () -> Unit> {
        val engine = SyncEngine(
            db = db,
            selfDeviceId = DeviceIdentity.deviceId(context),
            selfUserId = ProfileStore.userId(),
            relayEnabled = { settings.relayEnabled },
            onApply = { change ->
                // Пришёл/обновился анонс → в реестр сети.
                if (change.type == PlayerAnnouncement.changeType()) {
                    PlayerAnnouncement.fromChange(change)?.let { ann ->
                        MeshRegistry.applyAnnouncement(ann)
                        // Связываем запись с BLE-отпечатком этого userId.
                        MeshRegistry.linkByFingerprint(ann.userId, BleTransport.fingerprintOf(ann.userId))
                    }
                }
            },
            sendFrame = { frame -> transport.send(GameMessage.SyncMsg(frame.toJson())) },
        )

        val removeListener = transport.addMessageListener { msg ->
            if (msg is GameMessage.SyncMsg) {
                // A frame that fails to parse or apply is dropped, so one bad message does not
                // break the listener or the session.
                try { SyncFrame.fromJson(msg.frameJson)?.let { engine.onFrame(it) } } catch (_: Exception) {}
            }
        }
        return engine to removeListener
    }

    private suspend fun runSession(peer: MeshPeer) {
        // Транспорт выбирается по радио, на котором виден пир.
        val transport: ConnectionTransport = when (peer.source) {
            MeshSource.BLUETOOTH -> Transports.ble(context)
            MeshSource.LAN -> Transports.lan(context)
        }
        // The attempt time is recorded before connecting, so a peer that fails to connect or
        // exchange still waits out PEER_COOLDOWN_MS before it can be picked again.
        lastSyncedAt[peer.address] = System.currentTimeMillis()
        val (engine, removeListener) = attachEngine(transport)

        try {
            transport.startDiscoveryAndConnect(peer.address)
            val connected = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
                transport.connectionState.first { it == ConnectionState.CONNECTED }
                true
            }
            // This is reached both when the 10 s timeout expires and when no CONNECTED state
            // arrives; either way the finally block still cleans up.
            if (connected != true) return

            // Пир на связи — отмечаем его присутствие.
            peer.userId?.let { db.updatePresence(it, System.currentTimeMillis(), "local") }

            // Свежий собственный анонс уходит пиру в этой сессии.
            engine.recordLocal(
                PlayerAnnouncement.changeType(),
                buildSelfAnnouncement().toPayload(),
                System.currentTimeMillis(),
            )
            engine.startSession()
            // Ждём, пока remainingCount() не будет нулевым IDLE_ROUNDS_TO_FINISH
            // опросов подряд или пока не оборвётся связь.
            withTimeoutOrNull(EXCHANGE_TIMEOUT_MS) {
                var idleRounds = 0
                while (idleRounds < IDLE_ROUNDS_TO_FINISH) {
                    delay(500L)
                    // Any pending frame resets the counter, so the loop ends only after three
                    // consecutive 500 ms polls with nothing left, at least 1.5 s of quiet, or at
                    // the 20 s exchange cap.
                    if (engine.remainingCount() == 0) idleRounds++ else idleRounds = 0
                    // A dropped link ends the wait at once instead of running to the timeout.
                    if (transport.connectionState.value != ConnectionState.CONNECTED) break
                }
            }
        } catch (e: Exception) {
            NetworkLog.log("MESH", "Обмен с ${peer.name} не состоялся: ${e.message ?: e::class.simpleName}")
        } finally {
            // The listener is removed on every exit path, so a later session's engine never
            // receives this session's frames.
            removeListener()
            // The transport is torn down only while MESH still holds the lease; if another owner
            // has taken it, its connection is left alone.
            if (TransportLease.stillOwns(TransportOwner.MESH)) {
                transport.disconnect()
                Transports.resumeDiscovery(context)
            }
        }
    }

    /**
     * Ответная сторона: транспорт стал CONNECTED, а аренда свободна (нет игры и своего исходящего
     * обмена) — обмен на этой связи до её обрыва, затем аренда возвращается.
     */
    private suspend fun answer(transport: ConnectionTransport) {
        transport.connectionState.collect { state ->
            if (state != ConnectionState.CONNECTED || ActiveSession.isGameActive()) return@collect
            if (!TransportLease.acquire(TransportOwner.MESH)) return@collect
            val (engine, removeListener) = attachEngine(transport)
            try {
                engine.startSession()
                transport.connectionState.first { it != ConnectionState.CONNECTED }
            } finally {
                removeListener()
                TransportLease.release(TransportOwner.MESH)
            }
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 10_000L
        const val EXCHANGE_TIMEOUT_MS = 20_000L
        /** Пауза до самого первого обмена и между «быстрыми» тиками. */
        const val FIRST_CONTACT_DELAY_MS = 2_000L
        /** Сколько опросов подряд без оставшихся кадров завершают обмен. */
        const val IDLE_ROUNDS_TO_FINISH = 3
        /** Редкий тик, когда новых пиров нет. */
        const val SESSION_INTERVAL_MS = 30_000L
        /** Обмен с одним и тем же пиром не чаще этого. */
        const val PEER_COOLDOWN_MS = 120_000L
    }
}
