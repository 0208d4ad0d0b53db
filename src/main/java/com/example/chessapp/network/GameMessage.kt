/*
 * Turns each kind of message between devices into one JSON object and back. toJson writes the
 * class's simple name under "t" and the fields under short keys. fromJson reads the same keys, so
 * the two must change together: single strings go under "v" and booleans under "r". Setup stores
 * its TimeControl by enum name. Any kind, key or value that cannot be read gives null instead of
 * an exception.
 */
package com.example.chessapp.network

import com.example.chessapp.clock.TimeControl
import org.json.JSONObject

/** A message between devices: JSON with "t" (the kind's name) and its fields. */
sealed class GameMessage {
    data class SyncMsg(val frameJson: String) : GameMessage()
    data class Hello(val userId: String, val name: String, val elo: Int, val avatarBase64: String?,
                     val publicKey: String?, val signature: String?, val reply: Boolean) : GameMessage()
    data class Setup(val timeControl: TimeControl, val hostName: String) : GameMessage()
    data class Move(val uci: String) : GameMessage()
    data class Chat(val text: String) : GameMessage()
    data class ChatImage(val base64: String) : GameMessage()
    data object DrawOffer : GameMessage()
    data class DrawReply(val accepted: Boolean) : GameMessage()
    data object Resign : GameMessage()
    data object RematchOffer : GameMessage()
    data class RematchReply(val accepted: Boolean) : GameMessage()
    data object Leave : GameMessage()

    /**
     * The "t" value is the class's simple name, so renaming a subclass changes what goes over the
     * wire, and the string cases in fromJson must follow. The objects DrawOffer, Resign,
     * RematchOffer and Leave carry only "t". org.json drops a key whose value is null, so a Hello
     * without an avatar, key or signature leaves out "a", "k" or "s".
     */
    fun toJson(): String = JSONObject().put("t", javaClass.simpleName).also { o ->
        when (this) {
            is SyncMsg -> o.put("v", frameJson)
            is Hello -> o.put("u", userId).put("n", name).put("e", elo).put("a", avatarBase64)
                .put("k", publicKey).put("s", signature).put("r", reply)
            is Setup -> o.put("v", timeControl.name).put("n", hostName)
            is Move -> o.put("v", uci)
            is Chat -> o.put("v", text)
            is ChatImage -> o.put("v", base64)
            is DrawReply -> o.put("r", accepted)
            is RematchReply -> o.put("r", accepted)
            else -> {}
        }
    }.toString()

    companion object {
        /** null for anything unparsable. */
        fun fromJson(s: String): GameMessage? = try {
            // Bad JSON, a missing key, a wrong value type or an unknown TimeControl name all throw
            // here or below, and the catch turns each into null.
            val o = JSONObject(s)
            // These are lambdas so that "v" and "r" are read only by the kinds that use them. A
            // DrawOffer with no "v" therefore does not fail.
            val v = { o.getString("v") }
            val r = { o.getBoolean("r") }
            // An unknown "t" also gives null. For a Hello, opt returns null for the absent "a",
            // "k" or "s", which matches how toJson leaves them out.
            when (o.getString("t")) {
                "SyncMsg" -> SyncMsg(v())
                "Hello" -> Hello(o.getString("u"), o.getString("n"), o.getInt("e"), o.opt("a") as String?,
                    o.opt("k") as String?, o.opt("s") as String?, r())
                "Setup" -> Setup(TimeControl.valueOf(v()), o.getString("n"))
                "Move" -> Move(v())
                "Chat" -> Chat(v())
                "ChatImage" -> ChatImage(v())
                "DrawOffer" -> DrawOffer
                "DrawReply" -> DrawReply(r())
                "Resign" -> Resign
                "RematchOffer" -> RematchOffer
                "RematchReply" -> RematchReply(r())
                "Leave" -> Leave
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }
}
