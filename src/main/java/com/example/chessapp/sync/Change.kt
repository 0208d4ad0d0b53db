/*
 * A record in the sync log, with its JSON form and the checks used for relaying. create sets hops
 * to 0 and hashes every field except hops and hash. relayed only raises hops, so the hash still
 * matches after any number of relays, while a change to any other field makes integrityValid fail.
 */
package com.example.chessapp.sync

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

/** Изменение журнала синхронизации; [hash] — SHA-256 его содержимого (всё, кроме [hops]). */
data class Change(
    val changeId: String,
    val deviceId: String,
    val userId: String,
    val type: ChangeType,
    val payload: String,
    val version: Long,
    val timestamp: Long,
    val targetUserId: String?,
    val conversationId: String?,
    val hops: Int,
    val hash: String,
) {
    /**
     * Recomputes the hash from the current fields and compares it with the stored one.
     */
    fun integrityValid() = hash == contentHash()

    /**
     * With MAX_HOPS 3, copies at hops 0, 1 and 2 may be passed on; a third relay gives hops 3,
     * which stops.
     */
    fun canRelay() = hops < MAX_HOPS

    fun relayed() = copy(hops = hops + 1)

    fun toJson(): JSONObject = JSONObject().put("id", changeId).put("device", deviceId).put("user", userId)
        .put("type", type.name).put("payload", payload).put("version", version).put("ts", timestamp)
        .put("target", targetUserId).put("conv", conversationId).put("hops", hops).put("hash", hash)

    private fun contentHash(): String {
        // The fields go into the hash in a fixed order, and the digest is written as 64 lowercase
        // hex characters; reordering the fields makes every existing hash invalid.
        val content = JSONArray(listOf(changeId, deviceId, userId, type.name, payload, version, timestamp, targetUserId, conversationId))
        return MessageDigest.getInstance("SHA-256").digest(content.toString().toByteArray()).joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val MAX_HOPS = 3

        fun create(
            deviceId: String, userId: String, type: ChangeType, payload: String, version: Long,
            targetUserId: String? = null, conversationId: String? = null,
        ): Change = Change(
            UUID.randomUUID().toString(), deviceId, userId, type, payload, version,
            System.currentTimeMillis(), targetUserId, conversationId, 0, "",
        ).let { it.copy(hash = it.contentHash()) }

        /** Обратно из [toJson]; отсутствующие target/conv дают null. */
        fun fromJson(o: JSONObject) = Change(
            o.getString("id"), o.getString("device"), o.getString("user"), ChangeType.valueOf(o.getString("type")),
            o.getString("payload"), o.getLong("version"), o.getLong("ts"), o.optString("target", null),
            o.optString("conv", null), o.getInt("hops"), o.getString("hash"),
        )
    }
}
