/*
 * Connects two LanTransport instances over loopback and polls their state with waitFor. The test
 * checks that messages cross in both directions, that a second startHosting keeps the live link,
 * that a guest disconnect shows up on the host as DISCONNECTED, and that dialing a closed port
 * ends in FAILED.
 */
package com.example.chessapp.network

import com.example.chessapp.network.ConnectionState.*
import com.example.chessapp.network.GameMessage.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LanTransportTest {
    private fun waitFor(ok: () -> Boolean) {
        // Makes 500 tries 10 ms apart, so it waits about 5 s before fail().
        repeat(500) { if (ok()) return; Thread.sleep(10) }
        fail()
    }

    @Test fun gameOverLoopback() {
        val host = LanTransport(getApplication())
        val guest = LanTransport(getApplication())
        val got = CopyOnWriteArrayList<Any>()
        // Each record pairs the receiving transport with its message, so the set below shows which
        // side got what.
        for (t in listOf(host, guest)) t.addMessageListener { got += t to it }
        host.startHosting()
        guest.startDiscoveryAndConnect("127.0.0.1:" + host.hostAddressForManualEntry!!.substringAfter(':'))
        waitFor { host.connectionState.value == CONNECTED && guest.connectionState.value == CONNECTED }
        host.startHosting() // keeps the live link
        host.send(Move("e2e4"))
        // The non-ASCII text checks that characters outside ASCII arrive intact.
        guest.send(Chat("привет"))
        waitFor { got.size == 2 }
        assertEquals(setOf(host to Chat("привет"), guest to Move("e2e4")), got.toSet())

        guest.disconnect()
        waitFor { host.connectionState.value == DISCONNECTED }
        // Nothing listens on loopback port 1, so the dial is refused and must end in FAILED.
        guest.startDiscoveryAndConnect("127.0.0.1:1")
        waitFor { guest.connectionState.value == FAILED }
    }
}
