package com.example.chessapp.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Диспетчер транспортов с автофейловером.
 *
 * Владеет несколькими [ConnectionTransport] и виден вверх как обычный [ConnectionTransport].
 * Подписывается на [ConnectionState] активного транспорта; на FAILED/DISCONNECTED переключается
 * на следующий пригодный. Раскрывает список доступных транспортов и поддерживает ручное переключение.
 */
class ConnectionManager(
    private val scope: CoroutineScope,
    private val transports: List<ConnectionTransport>,
) : ConnectionTransport {

    private var current: ConnectionTransport? = null
    private var endpoint: PeerEndpoint? = null           // адреса соперника по возможным радио
    private var unsubscribeCurrent: (() -> Unit)? = null
    private var wasHosting = false
    private var watchJob: Job? = null
    /** Радио, упавшие с последнего успешного соединения: фейловер к ним не возвращается. */
    private val failedTypes = mutableSetOf<TransportType>()

    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _state

    private val _activeTransport = MutableStateFlow<TransportType?>(null)
    /** Текущий активный транспорт; сбрасывается в null при разрыве. */
    val activeTransport: StateFlow<TransportType?> = _activeTransport

    /**
     * When no transport is active, the type is reported as LAN.
     */
    override val type: TransportType get() = _activeTransport.value ?: TransportType.LAN

    /** Предпочтение пользователя. AUTO — все транспорты; LAN/BLUETOOTH — фиксированный выбор. */
    var preference: TransportPreference = TransportPreference.AUTO

    /** Слушатели входящих сообщений, сохраняющиеся при смене транспорта. */
    private val dispatcher = MessageDispatcher()

    private fun orderedTransports(): List<ConnectionTransport> {
        // Сначала транспорты, для которых у соперника известен адрес.
        val ordered = transports.sortedBy { if (endpoint?.origins?.containsKey(it.type) == true) 0 else 1 }
        return when (preference) {
            TransportPreference.AUTO -> ordered
            TransportPreference.LAN -> ordered.filter { it.type == TransportType.LAN }
            TransportPreference.BLUETOOTH -> ordered.filter { it.type == TransportType.BLUETOOTH }
        }
    }

    /** Типы транспортов в порядке попытки подключения с учётом предпочтения. */
    fun getAvailableTransports(): List<TransportType> =
        orderedTransports().map { it.type }

    override fun addMessageListener(listener: (GameMessage) -> Unit): () -> Unit = dispatcher.add(listener)

    override fun startHosting() {
        connect(targetId = null, asHost = true)
    }

    override fun startDiscoveryAndConnect(targetId: String?) {
        connect(targetId = targetId, asHost = false)
    }

    /** Задаёт адреса соперника по возможным радио. */
    fun setEndpoint(peer: PeerEndpoint) {
        endpoint = peer
    }

    /**
     * Задаёт адрес соперника для первого по порядку транспорта, сохраняя адреса других радио
     * из [setEndpoint], и подключается через него как хост или как клиент.
     */
    fun connect(targetId: String? = null, asHost: Boolean = false) {
        // The given address is merged into the endpoint set by setEndpoint. The order is computed
        // before the merge, from the previous endpoint.
        val target = PeerEndpoint(endpoint?.origins.orEmpty() + ((orderedTransports().firstOrNull()?.type ?: TransportType.LAN) to targetId))
        endpoint = target
        wasHosting = asHost
        failedTypes.clear()
        // The list is empty when the preference excludes every transport. The connection then
        // fails immediately.
        val first = orderedTransports().firstOrNull() ?: run {
            _state.value = ConnectionState.FAILED
            return
        }
        activate(first, target.addressFor(first.type), asHost)
    }

    /** Переключает соединение на [transport], стартует (прослушку или дозвон), следит за его состоянием. */
    private fun activate(transport: ConnectionTransport, targetId: String?, asHost: Boolean) {
        // The previous listener and watcher are removed before the new ones are attached. This
        // keeps a single transport feeding dispatcher and _state.
        current?.disconnect()
        current = transport
        _activeTransport.value = transport.type
        unsubscribeCurrent?.invoke()
        unsubscribeCurrent = transport.addMessageListener { msg -> dispatcher.dispatch(msg) }
        watchJob?.cancel()
        // Транслирует состояние транспорта наружу и на сбой запускает фейловер.
        watchJob = scope.launch {
            transport.connectionState.collect { state ->
                _state.value = state
                if (state == ConnectionState.CONNECTED) failedTypes.clear()
                if (state == ConnectionState.FAILED || state == ConnectionState.DISCONNECTED) {
                    failoverFrom(transport)
                }
            }
        }
        if (asHost) transport.startHosting() else transport.startDiscoveryAndConnect(targetId)
    }

    /** Переключается на следующий пригодный транспорт после разрыва. */
    internal fun failoverFrom(broken: ConnectionTransport) {
        // Клиенту подходят только транспорты, для которых известен адрес соперника.
        val ep = endpoint
        failedTypes += broken.type
        // Failover ignores preference and the endpoint-based sort, and goes through transports in
        // declaration order, skipping radios that already failed. If nothing fits, it returns
        // without changes, and the outward state stays FAILED or DISCONNECTED.
        val next = transports.firstOrNull {
            // A host can listen on any radio, while a client needs a known peer address for that
            // type.
            it.type !in failedTypes && (wasHosting || (ep != null && ep.supports(it.type)))
        } ?: return
        activate(next, ep?.addressFor(next.type), wasHosting)
    }

    /**
     * Ручное переключение транспорта: меняет предпочтение и, если первый подходящий транспорт
     * отличается от активного, переключается на него.
     */
    fun switchTo(preference: TransportPreference) {
        this.preference = preference
        val next = orderedTransports().firstOrNull() ?: return
        // If the type has not changed, the live connection is not torn down.
        if (next.type == _activeTransport.value) return
        activate(next, endpoint?.addressFor(next.type), wasHosting)
    }

    override fun send(message: GameMessage) {
        current?.send(message)
    }

    override fun disconnect() {
        // The listener and watcher are removed before current.disconnect(). That way the
        // DISCONNECTED it produces does not trigger failoverFrom and bring the connection back up.
        unsubscribeCurrent?.invoke()
        unsubscribeCurrent = null
        watchJob?.cancel()
        current?.disconnect()
        current = null
        _activeTransport.value = null
        _state.value = ConnectionState.DISCONNECTED
    }
}
