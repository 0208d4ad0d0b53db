/*
 * Drives ConnectionManager with fake transports whose state the test sets by hand, on a dispatcher
 * that only queues work. run() drains that queue, so each coroutine step happens at a known point.
 * The tests cover failover from LAN to Bluetooth and switching back, redialing with the other
 * radio's address from a PeerEndpoint, and ending in FAILED when every transport fails.
 */
package com.example.chessapp.network

import com.example.chessapp.network.ConnectionState.*
import com.example.chessapp.network.TransportType.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.*
import org.junit.Test
import java.util.concurrent.Executor

class ConnectionManagerTest {
    /**
     * With works=false a Fake turns FAILED as soon as it starts; otherwise it stays CONNECTING
     * until the test sets its state.
     */
    class Fake(override val type: TransportType, val works: Boolean = true) : ConnectionTransport {
        override val connectionState = MutableStateFlow(DISCONNECTED)
        var dialed: String? = null
        override fun addMessageListener(listener: (GameMessage) -> Unit) = {}
        override fun startHosting() { connectionState.value = if (works) CONNECTING else FAILED }
        override fun startDiscoveryAndConnect(targetId: String?) { dialed = targetId; startHosting() }
        override fun send(message: GameMessage) {}
        override fun disconnect() { connectionState.value = DISCONNECTED }
    }

    private val queue = ArrayDeque<Runnable>()
    /**
     * The executor only appends to the queue, so nothing runs until run() is called.
     */
    private val scope = CoroutineScope(Executor { queue += it }.asCoroutineDispatcher())
    /**
     * Tasks queued while draining also run, because the loop checks for emptiness again after each
     * task.
     */
    private fun run() { while (queue.isNotEmpty()) queue.removeFirst().run() }

    @Test fun failsOverAndSwitches() {
        val lan = Fake(LAN)
        val ble = Fake(BLUETOOTH)
        val m = ConnectionManager(scope, listOf(lan, ble))
        m.startHosting(); run()
        assertEquals(LAN, m.activeTransport.value)
        lan.connectionState.value = FAILED; run()
        assertEquals(BLUETOOTH, m.activeTransport.value)
        ble.connectionState.value = CONNECTED; run()
        assertEquals(CONNECTED, m.connectionState.value)
        m.switchTo(TransportPreference.LAN); run()
        assertEquals(LAN, m.activeTransport.value)
        // Switching away disconnects the Bluetooth fake that was active.
        assertEquals(DISCONNECTED, ble.connectionState.value)
    }

    @Test fun clientFailsOverToTheOtherRadiosAddress() {
        val ble = Fake(BLUETOOTH)
        val m = ConnectionManager(scope, listOf(Fake(LAN, works = false), ble))
        m.setEndpoint(PeerEndpoint(mapOf(LAN to "10.0.0.2:5000", BLUETOOTH to "AA:BB")))
        // The LAN fake fails at once, so the manager moves on to Bluetooth and dials the
        // endpoint's Bluetooth address, not the LAN address it was given.
        m.startDiscoveryAndConnect("10.0.0.2:5000"); run()
        assertEquals("AA:BB", ble.dialed)
    }

    /**
     * If the manager kept requeuing retries, run() would never return, and the timeout turns that
     * into a failure.
     */
    @Test(timeout = 10_000) fun stopsWhenEveryRadioFails() {
        val m = ConnectionManager(scope, listOf(Fake(LAN, works = false), Fake(BLUETOOTH, works = false)))
        m.startHosting(); run()
        assertEquals(FAILED, m.connectionState.value)
    }
}
