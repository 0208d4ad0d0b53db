package com.example.chessapp.network

import android.content.Context
import com.example.chessapp.network.ConnectionState.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.Writer
import java.net.*
import java.util.concurrent.Executors

/** TCP on the local network, one JSON message per line. The host waits for one client on a free port. */
class LanTransport(ctx: Context) : ConnectionTransport {
    private val state = MutableStateFlow(DISCONNECTED)
    override val connectionState = state
    override val type = TransportType.LAN
    private val dispatcher = MessageDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val writer = Executors.newSingleThreadExecutor() // sends in order
    @Volatile private var server: ServerSocket? = null
    @Volatile private var socket: Socket? = null
    @Volatile private var out: Writer? = null
    private var job: Job? = null

    /** "ip:port" for the guest to type in, while waiting for one; null without a network. */
    val hostAddressForManualEntry: String?
        get() = server?.let { s ->
            NetworkInterface.getNetworkInterfaces()?.asSequence()?.flatMap { it.inetAddresses.asSequence() }
                ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.let { "${it.hostAddress}:${s.localPort}" }
        }

    override fun addMessageListener(listener: (GameMessage) -> Unit) = dispatcher.add(listener)

    override fun startHosting() {
        if (state.value == CONNECTED) return
        val ss = runCatching { ServerSocket(0) }.getOrElse { return fail(it) }
        link(ss) { ss.accept().also { ss.close(); server = null } }
    }

    /** [targetId] is "host:port". */
    override fun startDiscoveryAndConnect(targetId: String?) {
        if (state.value != CONNECTED) link(null) {
            Socket().apply {
                socket = this
                connect(InetSocketAddress(targetId!!.substringBeforeLast(':'), targetId.substringAfterLast(':').toInt()), 5000)
            }
        }
    }

    /** Drops the old link, opens a new one with [open] in IO and reads lines while it lives. */
    private fun link(listening: ServerSocket?, open: () -> Socket) {
        shutdown()
        server = listening
        state.value = CONNECTING
        job = scope.launch {
            try {
                val s = open()
                synchronized(this@LanTransport) { // a disconnect meanwhile wins
                    socket = s.takeIf { isActive } ?: return@launch s.close()
                    out = s.getOutputStream().bufferedWriter()
                    state.value = CONNECTED
                }
                s.getInputStream().bufferedReader().forEachLine { l -> GameMessage.fromJson(l)?.let { dispatcher.dispatch(it) } }
                if (isActive) disconnect() // the peer closed the link
            } catch (e: Exception) {
                if (isActive) fail(e)
            }
        }
    }

    override fun send(message: GameMessage) {
        val w = out ?: return
        writer.execute { runCatching { w.write(message.toJson() + "\n"); w.flush() } }
    }

    private fun fail(e: Throwable) {
        NetworkLog.log("LAN", "Ошибка связи: $e")
        shutdown()
        state.value = FAILED
    }

    @Synchronized private fun shutdown() {
        job?.cancel()
        runCatching { server?.close() }
        socket?.let { s -> writer.execute { runCatching { s.close() } } } // after the queued sends, such as Leave
        job = null; server = null; socket = null; out = null
    }

    override fun disconnect() {
        shutdown()
        state.value = DISCONNECTED
    }
}
