package com.example.chessapp.sync

import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.network.NetworkLog
import org.json.JSONObject

/**
 * Append-only delta sync over any frame transport.
 *
 * Connection scenario:
 *  1. (re)connect → both sides exchange [SyncFrame.Hello] with their changeId set;
 *  2. each side receives a view of what the peer already has and queues the missing changes;
 *  3. up to [batchSize] changes per batch are sent, acknowledged by id;
 *  4. duplicates are not applied again on insert: resending is safe.
 *
 * Everything rides as JSON frames.
 */
class SyncEngine(
    private val db: AppDatabase,
    private val selfDeviceId: String,
    private val selfUserId: String,
    private val relayEnabled: () -> Boolean,
    private val onApply: (Change) -> Unit,
    private val sendFrame: (SyncFrame) -> Unit
) {
    private var peerDeviceId: String? = null
    private var peerKnownIds: Set<String> = emptySet()
    private var pendingQueue: List<Change> = emptyList()
    private val batchSize = 25

    /** Start (or restart) a session over a fresh transport connection. */
    fun startSession() {
        sendFrame(SyncFrame.Hello(selfDeviceId, selfUserId, db.allChangeIds()))
    }

    fun onFrame(frame: SyncFrame) {
        when (frame) {
            is SyncFrame.Hello -> handleHello(frame)
            is SyncFrame.Delta -> handleDelta(frame)
            is SyncFrame.Ack -> handleAck(frame)
        }
    }

    private fun handleHello(hello: SyncFrame.Hello) {
        peerDeviceId = hello.deviceId
        peerKnownIds = hello.knownChangeIds
        // A connection proves the peer user is present right now.
        db.updatePresence(hello.userId, System.currentTimeMillis(), "local")
        recordLocal(ChangeType.PRESENCE, JSONObject()
            .put("userId", hello.userId)
            .put("seenAt", System.currentTimeMillis()).toString(), System.currentTimeMillis())

        val acked = db.ackedIdsFor(hello.deviceId)
        pendingQueue = db.changesMissingFor(hello.knownChangeIds + acked)
        sendNextBatch()
    }

    private fun sendNextBatch() {
        if (pendingQueue.isEmpty()) return
        val batch = pendingQueue.take(batchSize)
        pendingQueue = pendingQueue.drop(batch.size)
        sendFrame(SyncFrame.Delta(batch, remaining = pendingQueue.size))
    }

    private fun handleDelta(delta: SyncFrame.Delta) {
        val ackIds = ArrayList<String>(delta.changes.size)
        for (change in delta.changes) {
            if (!change.integrityValid()) continue
            val addressedToMe = change.targetUserId == null || change.targetUserId == selfUserId
            val isNew = db.insertChange(change)
            // Ack duplicates too, so the peer stops resending them.
            ackIds += change.changeId
            if (isNew) {
                if (addressedToMe) {
                    if (change.type == ChangeType.PRESENCE) applyPresence(change)
                    onApply(change)
                }
                maybeRelay(change, addressedToMe)
            }
        }
        if (ackIds.isNotEmpty()) {
            sendFrame(SyncFrame.Ack(selfDeviceId, ackIds))
        }
    }

    private fun maybeRelay(change: Change, addressedToMe: Boolean) {
        if (!relayEnabled()) return
        // Per-user changes addressed to me are not forwarded.
        if (addressedToMe && change.targetUserId != null) return
        if (!change.canRelay() || !change.type.relayable) return
        db.insertChange(change.relayed())
    }

    private fun handleAck(ack: SyncFrame.Ack) {
        db.markAcked(ack.deviceId, ack.changeIds)
        sendNextBatch()
    }

    private fun applyPresence(change: Change) {
        try {
            val o = JSONObject(change.payload)
            val userId = o.optString("userId", change.userId)
            val seenAt = o.optLong("seenAt", change.timestamp)
            if (userId != selfUserId && seenAt > (db.lastSeen(userId) ?: 0L)) {
                db.updatePresence(userId, seenAt, "relay")
            }
        } catch (e: Exception) {
            NetworkLog.log(
                "SYNC", "Не удалось разобрать сведения о присутствии: ${e.message}")
        }
    }

    /** Number of changes still queued for the current session. */
    fun remainingCount(): Int = pendingQueue.size

    /**
     * Record a change made on THIS device and push it to the peer immediately
     * (if a session is live). Returns the change.
     */
    fun recordLocal(
        type: ChangeType,
        payload: String,
        version: Long,
        targetUserId: String? = null,
        conversationId: String? = null
    ): Change {
        val change = Change.create(
            selfDeviceId, selfUserId, type, payload, version,
            targetUserId = targetUserId, conversationId = conversationId
        )
        db.insertChange(change, isMine = true)
        if (peerDeviceId != null) {
            // Send proactively: don't wait for the next reconnect.
            sendFrame(SyncFrame.Delta(listOf(change), 0))
        }
        return change
    }
}
