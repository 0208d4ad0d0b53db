/*
 * Links SyncEngine instances in-process. Each Node's send callback records the frame and hands a
 * JSON round-trip of it straight to the peer's onFrame, so frames are delivered synchronously
 * while send runs. Every engine reads the shared relay flag through its lambda. The test covers
 * two-way exchange, hop counts rising per relay, no onward offer at 3 hops or with relaying off,
 * rejection of a malformed payload, and no resending of acknowledged changes.
 */
package com.example.chessapp.sync

import com.example.chessapp.data.local.AppDatabase
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private var relay = true

    private inner class Node(id: String) {
        val db = AppDatabase(RuntimeEnvironment.getApplication(), id)
        var peer: Node? = null
        val sent = ArrayList<SyncFrame>()
        val engine: SyncEngine = SyncEngine(db, id, "u$id", { relay }, {}) {
            sent += it
            // Round-tripping each frame through JSON tests the wire format along with the engine.
            peer?.engine?.onFrame(SyncFrame.fromJson(it.toJson())!!)
        }
        fun sync(o: Node) {
            peer = o; o.peer = this
            engine.startSession(); o.engine.startSession()
        }
        fun has(c: Change) = c.changeId in db.allChangeIds()
        /**
         * Lists what the node would offer a peer that has nothing; null means the change is held
         * but not offered.
         */
        fun hopsOffered(c: Change) = db.changesMissingFor(emptySet()).find { it.changeId == c.changeId }?.hops
        fun receive(c: Change) = engine.onFrame(SyncFrame.Delta(listOf(c), 0))
    }

    private fun change() = Change.create("z", "uz", ChangeType.PRESENCE, "{}", 1)

    @Test fun exchangeRelayIntegrityAcks() {
        val (a, b, c) = "abc".map { Node("$it") }
        val x = a.engine.recordLocal(ChangeType.PRESENCE, "{}", 1)
        val y = b.engine.recordLocal(ChangeType.PRESENCE, "{}", 1)
        a.sync(b)
        assertTrue(b.has(x) && a.has(y))
        // b got x straight from a and offers it at 1 hop; c gets it through b and offers it at 2.
        assertEquals(1, b.hopsOffered(x))
        b.sync(c)
        assertEquals(2, c.hopsOffered(x))
        // A change already at 3 hops is stored but not offered onward.
        val far = change().copy(hops = 3)
        c.receive(far)
        assertTrue(c.has(far) && c.hopsOffered(far) == null)

        relay = false
        val kept = change()
        // The same kind of change with [] as its payload instead of {} must not be stored.
        val bad = change().copy(payload = "[]")
        c.receive(kept); c.receive(bad)
        assertTrue(c.has(kept) && c.hopsOffered(kept) == null && !c.has(bad))

        a.sent.clear() // b acked x in the first sync
        // Even though b's Hello lists no change ids, a must not send x again.
        a.engine.onFrame(SyncFrame.Hello("b", "ub", emptySet()))
        assertTrue(a.sent.none { it is SyncFrame.Delta && x in it.changes })
    }
}
