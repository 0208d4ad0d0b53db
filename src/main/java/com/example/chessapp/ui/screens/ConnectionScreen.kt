/*
 * Sets up a game either as host or as guest. Host starts both transports under the GAME lease. The
 * first link to reach CONNECTED is kept and the other transport is dropped. The host then sends
 * Setup with the chosen time control and calls onHostConnected. Join connects one transport. A
 * listener catches the host's Setup, and once that transport is CONNECTED, onGuestConnected gets
 * its time control and host name. Back, on screen or from the system, disconnects every started
 * transport, clears the waiting flag and releases the lease.
 */
package com.example.chessapp.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.mesh.*
import com.example.chessapp.network.*
import com.example.chessapp.network.ConnectionState.*
import com.example.chessapp.ui.components.*
import kotlinx.coroutines.flow.*

/** Host on both radios (the first link wins), or join by LAN address or a hosting peer nearby. */
@Composable
fun ConnectionScreen(
    bleTransport: BleTransport, lanTransport: LanTransport,
    onHostConnected: (TransportType, TimeControl) -> Unit,
    onGuestConnected: (TransportType, TimeControl, String) -> Unit,
    onBack: () -> Unit,
) {
    // LAN comes first here and in combine, so if both connect in the same emission, LAN is kept.
    val both = listOf(lanTransport, bleTransport)
    var timeControl by remember { mutableStateOf(TimeControl.BLITZ_5_0) }
    var hosting by remember { mutableStateOf(false) }
    // started is the list of transports that Back disconnects and whose states drive the status
    // text.
    var started by remember { mutableStateOf(emptyList<ConnectionTransport>()) }
    var address by remember { mutableStateOf("") }
    var badAddress by remember { mutableStateOf(false) }
    // Set from a transport's listener, which for LAN runs on its IO thread; the change starts the
    // guest effect.
    var setup by remember { mutableStateOf<Pair<ConnectionTransport, GameMessage.Setup>?>(null) }
    val lanState by lanTransport.connectionState.collectAsState()
    val bleState by bleTransport.connectionState.collectAsState()
    val peers by MeshRegistry.peers.collectAsState()
    val white = Color.White

    DisposableEffect(Unit) {
        // Listeners go on both transports for as long as the screen is shown, so a Setup from
        // either one is caught; onDispose removes them.
        val offs = both.map { t -> t.addMessageListener { if (it is GameMessage.Setup) setup = t to it } }
        onDispose { offs.forEach { it() } }
    }
    LaunchedEffect(hosting) {
        if (!hosting) return@LaunchedEffect
        val t = combine(lanTransport.connectionState, bleTransport.connectionState) { l, b ->
            if (l == CONNECTED) lanTransport else if (b == CONNECTED) bleTransport else null
        }.filterNotNull().first()
        // Only the winning link stays open; the other stops hosting.
        both.filter { it != t }.forEach { it.disconnect() }
        HostingState.isWaitingForOpponent = false
        // The guest's listener reads this Setup to learn the time control and the host's name.
        t.send(GameMessage.Setup(timeControl, ProfileStore.get().name))
        onHostConnected(t.type, timeControl)
    }
    // The guest starts once the host's Setup has come and its link is up.
    LaunchedEffect(setup) {
        val (t, s) = setup ?: return@LaunchedEffect
        // Returns at once if the link is already CONNECTED.
        t.connectionState.first { it == CONNECTED }
        onGuestConnected(t.type, s.timeControl, s.hostName)
    }
    fun join(t: ConnectionTransport, target: String) {
        // The result is not checked, because an acquire by GAME always succeeds.
        TransportLease.acquire(TransportOwner.GAME)
        // Joining the same transport twice adds it to the list twice.
        started = started + t
        t.startDiscoveryAndConnect(target)
    }
    // Also on the system Back.
    val back = {
        started.forEach { it.disconnect() }
        HostingState.isWaitingForOpponent = false
        TransportLease.release(TransportOwner.GAME)
        onBack()
    }
    BackHandler(onBack = back)

    GlassScaffold(stringResource(R.string.conn_title)) {
        ChoiceRow(TimeControl.entries, timeControl, { it.label }) { timeControl = it }
        GlassButton({
            TransportLease.acquire(TransportOwner.GAME)
            HostingState.isWaitingForOpponent = true
            both.forEach { it.startHosting() }
            started = both
            hosting = true
        }, Modifier.fillMaxWidth(), !hosting) { Text(stringResource(R.string.conn_host)) }
        // Shows the address only while hosting; without an open server or a non-loopback IPv4
        // address, the no-LAN text appears.
        if (hosting) Text(lanTransport.hostAddressForManualEntry?.let { stringResource(R.string.conn_address, it) }
            ?: stringResource(R.string.conn_no_lan), color = white)
        OutlinedTextField(address, { address = it; badAddress = false }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.conn_address_hint)) }, isError = badAddress)
        if (badAddress) Text(stringResource(R.string.conn_bad_address), color = Color.Red)
        GlassButton({
            val a = address.trim()
            if (Regex("[^\\s:]+:\\d{1,5}").matches(a)) join(lanTransport, a) else badAddress = true
        }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.conn_join)) }
        // Only peers that are hosting are listed. Bluetooth peers are joined over BLE and all
        // others over LAN.
        for (p in peers.filter { it.hosting }) GlassOutlinedButton({
            join(if (p.source == MeshSource.BLUETOOTH) bleTransport else lanTransport, p.address)
        }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.conn_join_peer, p.name)) }
        // When the transports disagree, CONNECTING is shown rather than FAILED.
        val states = started.map { if (it == lanTransport) lanState else bleState }
        if (CONNECTING in states) Text(stringResource(R.string.conn_connecting), color = white)
        else if (FAILED in states) Text(stringResource(R.string.conn_failed), color = Color.Red)
        // This is the same action as the system Back handler.
        GlassOutlinedButton(back, Modifier.fillMaxWidth()) { Text(stringResource(R.string.conn_back)) }
    }
}
