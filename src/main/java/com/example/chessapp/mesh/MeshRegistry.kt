package com.example.chessapp.mesh

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Пиры сети: найденные радио и объявленные в анонсах. Новейший анонс каждого userId даёт имя,
 * рейтинг и «хостит» всем пирам, связанным с этим userId (напрямую или по BLE-отпечатку).
 */
object MeshRegistry {
    private val found = LinkedHashMap<String, MeshPeer>()
    private val announcements = HashMap<String, PlayerAnnouncement>()
    /** BLE-отпечаток → userId. */
    private val owners = HashMap<String, String>()
    private val state = MutableStateFlow<List<MeshPeer>>(emptyList())
    val peers: StateFlow<List<MeshPeer>> = state.asStateFlow()

    @Synchronized
    fun onDiscovered(peer: MeshPeer) {
        found[peer.address] = peer
        publish()
    }

    /** Более старый анонс пропускается; адрес хоста заменяет прежний LAN-пир этого игрока. */
    @Synchronized
    fun applyAnnouncement(ann: PlayerAnnouncement) {
        if ((announcements[ann.userId]?.announcedAt ?: Long.MIN_VALUE) > ann.announcedAt) return
        announcements[ann.userId] = ann
        found.values.removeAll { it.source == MeshSource.LAN && it.userId == ann.userId }
        ann.address?.let { found[it] = MeshPeer(it, MeshSource.LAN, ann.name, ann.userId) }
        publish()
    }

    @Synchronized
    fun linkByFingerprint(userId: String, fingerprint: String) {
        owners[fingerprint] = userId
        publish()
    }

    private fun publish() {
        state.value = found.values.map { p ->
            val userId = p.userId ?: p.fingerprint?.let(owners::get) ?: return@map p
            val ann = announcements[userId] ?: return@map p.copy(userId = userId)
            p.copy(userId = userId, name = ann.name, elo = ann.elo, hosting = ann.hostingGame)
        }
    }
}
