/*
 * The three frames of the sync protocol, told apart by "k". Hello carries the ids a device already
 * knows, Delta carries Change records with a remaining count, and Ack confirms ids. Delta reuses
 * Change.toJson and Change.fromJson for its records.
 */
package com.example.chessapp.sync

import org.json.JSONArray
import org.json.JSONObject

/** Кадры протокола синхронизации (см. [SyncEngine]); в сети — JSON внутри GameMessage.SyncMsg. */
sealed class SyncFrame {
    data class Hello(val deviceId: String, val userId: String, val knownChangeIds: Set<String>) : SyncFrame()
    data class Delta(val changes: List<Change>, val remaining: Int) : SyncFrame()
    data class Ack(val deviceId: String, val changeIds: List<String>) : SyncFrame()

    fun toJson(): String = when (this) {
        is Hello -> JSONObject().put("k", "hello").put("device", deviceId).put("user", userId).put("ids", JSONArray(knownChangeIds))
        is Delta -> JSONObject().put("k", "delta").put("changes", JSONArray(changes.map { it.toJson() })).put("remaining", remaining)
        is Ack -> JSONObject().put("k", "ack").put("device", deviceId).put("ids", JSONArray(changeIds))
    }.toString()

    companion object {
        /** Кадр из JSON; null для битого JSON или неизвестного вида. */
        fun fromJson(s: String): SyncFrame? = runCatching {
            val o = JSONObject(s)
            // "ids" is read for every kind and becomes empty when absent. Hello turns it into a
            // set, so duplicates drop out, while Ack keeps the order and any duplicates.
            val ids = o.optJSONArray("ids")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
            when (o.getString("k")) {
                "hello" -> Hello(o.getString("device"), o.getString("user"), ids.toSet())
                "delta" -> o.getJSONArray("changes").let { a ->
                    Delta(List(a.length()) { Change.fromJson(a.getJSONObject(it)) }, o.getInt("remaining"))
                }
                "ack" -> Ack(o.getString("device"), ids)
                else -> null
            }
        }.getOrNull()
    }
}
