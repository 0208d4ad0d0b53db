/*
 * Tests the mesh layer: MeshRegistry merging discovered devices with player announcements, and
 * MeshService answering an incoming LAN connection. The Bluetooth device is linked to user u1 by
 * fingerprint, so u1's announcement fills in that peer instead of adding a new one. u2's
 * announcement carries an address and turns up as a LAN peer.
 */
package com.example.chessapp.mesh

import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.Transports
import com.example.chessapp.sync.SyncFrame
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MeshTest {
    @Test fun announcementsDecoratePeers() = with(MeshRegistry) {
        onDiscovered(MeshPeer("AA:BB", MeshSource.BLUETOOTH, "phone", fingerprint = "fp"))
        linkByFingerprint("u1", "fp")
        applyAnnouncement(PlayerAnnouncement("u1", "Ann", 1500, true, null, true, 2))
        // This announcement ends in 1, lower than the 2 before it, and the expected peer below
        // keeps the earlier name and rating.
        applyAnnouncement(PlayerAnnouncement("u1", "Old", 900, false, null, true, 1))
        applyAnnouncement(PlayerAnnouncement("u2", "Bob", 1300, true, "127.0.0.1:9", false, 1))
        val ann = MeshPeer("AA:BB", MeshSource.BLUETOOTH, "Ann", "u1", "fp", 1500, true)
        val bob = MeshPeer("127.0.0.1:9", MeshSource.LAN, "Bob", "u2", null, 1300, true)
        // containsAll lets other peers be present in the registry.
        assertTrue(peers.value.containsAll(listOf(ann, bob)))
    }

    @Test fun serviceAnswersDialIn() {
        val service = Robolectric.setupService(MeshService::class.java)
        val host = Transports.lan(service).apply { startHosting() }
        val guest = LanTransport(service)
        val frames = LinkedBlockingQueue<String>()
        guest.addMessageListener { if (it is GameMessage.SyncMsg) frames += it.frameJson }
        // The guest dials loopback on the port after the colon in the host's manual-entry address.
        guest.startDiscoveryAndConnect("127.0.0.1:" + host.hostAddressForManualEntry!!.substringAfter(':'))
        val first = frames.poll(5, TimeUnit.SECONDS)
        // Teardown runs before the assertion, so the service and both links are closed even when
        // the check fails.
        service.onDestroy(); guest.disconnect(); host.disconnect()
        // The first sync frame the service sends over a new link must be a Hello.
        assertTrue(SyncFrame.fromJson(first) is SyncFrame.Hello)
    }
}
