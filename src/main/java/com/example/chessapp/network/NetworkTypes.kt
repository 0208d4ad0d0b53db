/*
 * Shared plumbing for the network layer. It holds the connection enums and the ConnectionTransport
 * contract that the LAN and BLE transports implement. MessageDispatcher fans incoming messages out
 * to listeners, and NetworkLog keeps a bounded log. ActiveSession holds a game flag,
 * TransportLease decides whether the game or the mesh uses the transports, and Transports creates
 * one shared LAN and one shared BLE transport on first use.
 */
package com.example.chessapp.network

import android.Manifest.permission.*
import android.content.Context
import android.os.Build
import android.util.Log
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.CopyOnWriteArrayList

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, FAILED }
enum class TransportType { LAN, BLUETOOTH }
enum class TransportPreference { AUTO, LAN, BLUETOOTH }

/** A link to the opponent. One already CONNECTED keeps its link when asked to host or connect again. */
interface ConnectionTransport {
    val connectionState: StateFlow<ConnectionState>
    val type: TransportType
    /**
     * Returns a function that removes this listener again.
     */
    fun addMessageListener(listener: (GameMessage) -> Unit): () -> Unit
    fun startHosting()
    fun startDiscoveryAndConnect(targetId: String?)
    fun send(message: GameMessage)
    fun disconnect()
}

data class PeerEndpoint(val origins: Map<TransportType, String?>) {
    /**
     * Returns null both for a type that is missing and for one mapped to a null address; use
     * supports to tell these apart.
     */
    fun addressFor(type: TransportType) = origins[type]
    fun supports(type: TransportType) = type in origins
}

class MessageDispatcher {
    /**
     * A copy-on-write list lets dispatch iterate while listeners are added or removed from other
     * threads or from inside a callback.
     */
    private val listeners = CopyOnWriteArrayList<(GameMessage) -> Unit>()

    fun add(listener: (GameMessage) -> Unit): () -> Unit {
        listeners += listener
        // Removes one equal entry, so a lambda added twice needs two removals.
        return { listeners -= listener }
    }

    /**
     * Runs the listeners on the caller's thread, which for LanTransport is its IO reader
     * coroutine.
     */
    fun dispatch(message: GameMessage) = listeners.forEach { it(message) }
}

/** The last 200 lines, also to logcat. */
object NetworkLog {
    private val lines = ArrayDeque<String>()

    @Synchronized fun log(tag: String, message: String) {
        Log.i(tag, message)
        lines += "$tag: $message"
        // The log never holds more than 200 lines; the 201st line pushes out the oldest.
        if (lines.size > 200) lines.removeFirst()
    }

    @Synchronized fun text() = lines.joinToString("\n")
}

object ActiveSession {
    @Volatile private var active = false
    fun isGameActive() = active
    fun setGameActive(value: Boolean) { active = value }
}

enum class TransportOwner { MESH, GAME }

/** Who owns the transports: GAME always takes them, MESH only when free. */
object TransportLease {
    private var owner: TransportOwner? = null

    /**
     * GAME replaces any holder, MESH included. If MESH holds the lease and GAME acquires it, a
     * later release(MESH) does nothing, because release checks the owner.
     */
    @Synchronized fun acquire(who: TransportOwner): Boolean {
        if (who == TransportOwner.MESH && owner != null) return false
        owner = who
        return true
    }

    @Synchronized fun release(who: TransportOwner) { if (owner == who) owner = null }
    @Synchronized fun stillOwns(who: TransportOwner) = owner == who
}

object Transports {
    private var lan: LanTransport? = null
    private var ble: BleTransport? = null

    /**
     * Keeps only the application context, so the singleton does not hold on to an Activity.
     */
    @Synchronized fun lan(ctx: Context) = lan ?: LanTransport(ctx.applicationContext).also { lan = it }
    @Synchronized fun ble(ctx: Context) = ble ?: BleTransport(ctx.applicationContext).also { ble = it }
    fun resumeDiscovery(ctx: Context) { ble(ctx).resumeDiscovery() }
}

object AppPermissions {
    /**
     * On Android 12 (API 31) and later, the three Bluetooth runtime permissions come first; on
     * every version, both location permissions are added.
     */
    val mesh = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT)
        else emptyArray()) + ACCESS_FINE_LOCATION + ACCESS_COARSE_LOCATION
}
