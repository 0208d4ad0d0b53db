/*
 * Round-trips each GameMessage variant through toJson and fromJson. Each encoding must be one
 * line, even Chat with an embedded newline. Broken JSON, an array, an unknown tag, a missing field
 * and an unrecognised Setup value must all decode to null.
 */
package com.example.chessapp.network

import com.example.chessapp.clock.TimeControl
import com.example.chessapp.network.GameMessage.*
import org.junit.Assert.*
import org.junit.Test

class GameMessageTest {
    @Test fun roundTripAndGarbage() {
        for (m in listOf(
            SyncMsg("{}"), Hello("u", "A", 1500, "img", null, "sig", true),
            Setup(TimeControl.BLITZ_3_2, "H"), Move("e7e8q"), Chat("a\nb"), ChatImage("AAAA"), DrawOffer,
            DrawReply(true), Resign, RematchOffer, RematchReply(false), Leave,
        )) {
            assertFalse(m.toJson().contains('\n'))
            assertEquals(m, GameMessage.fromJson(m.toJson()))
        }
        for (s in listOf("{", "[]", "{\"t\":\"Nope\"}", "{\"t\":\"Move\"}", "{\"t\":\"Setup\",\"v\":\"X\",\"n\":\"h\"}"))
            assertNull(s, GameMessage.fromJson(s))
    }
}
