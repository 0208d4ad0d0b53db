/*
 * Carries GameMessage JSON between two devices over one GATT characteristic, and advertises a user
 * fingerprint so others can find this device. A host runs the GATT server and sends by
 * notification. A guest connects, requests a larger MTU, discovers the service, subscribes, and
 * then sends by write. Outgoing chunks wait in a queue, and each write or notification callback
 * releases the next one, so one operation is in flight at a time.
 */
package com.example.chessapp.network

import android.bluetooth.*
import android.bluetooth.BluetoothGattCharacteristic.*
import android.bluetooth.le.*
import android.content.Context
import android.os.ParcelUuid
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.mesh.*
import com.example.chessapp.network.ConnectionState.*
import com.example.chessapp.security.DeviceKeys
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * BLE: one GATT service, one characteristic (write + notify). The server stays open while discovery runs (mesh
 * peers dial in without hosting). A message is its JSON and '\n' in MTU-sized chunks, one after another.
 */
@Suppress("DEPRECATION", "MissingPermission")
class BleTransport(private val ctx: Context) : ConnectionTransport {
    private val state = MutableStateFlow(DISCONNECTED)
    override val connectionState = state
    override val type = TransportType.BLUETOOTH
    private val dispatcher = MessageDispatcher()
    private val manager = ctx.getSystemService(BluetoothManager::class.java)
    /**
     * This characteristic is the server side: guests write to it and receive notifications from
     * it. A guest enables notifications by writing the CCCD descriptor.
     */
    private val char = BluetoothGattCharacteristic(CHAR, PROPERTY_WRITE or PROPERTY_NOTIFY, PERMISSION_WRITE).apply {
        addDescriptor(BluetoothGattDescriptor(CCCD, PERMISSION_READ or PERMISSION_WRITE))
    }
    private var server: BluetoothGattServer? = null
    private var gatt: BluetoothGatt? = null // as guest
    private var remote: BluetoothGattCharacteristic? = null
    private var peer: BluetoothDevice? = null // as host
    /**
     * 23 is the default ATT MTU. Each chunk holds mtu - 3 bytes to leave room for the write
     * header.
     */
    private var mtu = 23
    private val queue = ArrayDeque<ByteArray>()
    /**
     * True while a chunk is in flight; next clears it once the queue is empty.
     */
    private var busy = false
    private val inbox = ByteArrayOutputStream()
    private val advertising = object : AdvertiseCallback() {}

    override fun addMessageListener(listener: (GameMessage) -> Unit) = dispatcher.add(listener)

    /** Advertises our fingerprint, scans for others' into [MeshRegistry]. */
    fun resumeDiscovery() = radio("Поиск") {
        // The server is opened once and kept across links, because end never closes it.
        if (server == null) server = manager?.openGattServer(ctx, serverCallback)?.apply {
            addService(BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(char) })
        }
        // Starting again with the same callback is harmless.
        bluetoothLeAdvertiser?.startAdvertising(
            AdvertiseSettings.Builder().build(),
            AdvertiseData.Builder().addServiceData(ID, fingerprintOf(ProfileStore.userId()).toByteArray()).build(),
            advertising,
        )
        // Matching advertisements reach scanCallback, which registers each advertiser in
        // MeshRegistry.
        bluetoothLeScanner?.startScan(listOf(ScanFilter.Builder().setServiceData(ID, ByteArray(0)).build()), ScanSettings.Builder().build(), scanCallback)
    }

    fun stopDiscovery() = radio("Стоп") { bluetoothLeAdvertiser?.stopAdvertising(advertising); bluetoothLeScanner?.stopScan(scanCallback) }

    override fun startHosting() {
        // The host enters CONNECTING only if discovery started. CONNECTED comes later, when a
        // guest subscribes in onDescriptorWriteRequest.
        if (state.value != CONNECTED && resumeDiscovery()) state.value = CONNECTING
    }

    override fun startDiscoveryAndConnect(targetId: String?) {
        if (state.value != CONNECTED) radio("Подключение") {
            // Drops any previous link first, then dials targetId as a Bluetooth address.
            end(CONNECTING)
            gatt = getRemoteDevice(targetId).connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        }
    }

    @Synchronized override fun send(message: GameMessage) {
        if (state.value != CONNECTED) return
        (message.toJson() + "\n").toByteArray().asList().chunked(mtu - 3).forEach { queue += it.toByteArray() }
        // The pump is started only when idle; otherwise the callback of the chunk in flight
        // continues it.
        if (!busy) next()
    }

    @Synchronized private fun next() {
        val chunk = queue.removeFirstOrNull()
        busy = chunk != null
        if (chunk != null) radio("Отправка") {
            val ch = remote
            // A guest writes to the remote characteristic; a host notifies its connected peer
            // through its own characteristic.
            if (ch != null) gatt?.writeCharacteristic(ch.apply { value = chunk })
            else peer?.let { server?.notifyCharacteristicChanged(it, char.apply { value = chunk }, false) }
        }
    }

    @Synchronized private fun receive(bytes: ByteArray) {
        // Byte 10 is '\n' and ends a message. Text that fromJson turns into null is dropped, and
        // the buffer is reset either way.
        for (b in bytes) if (b.toInt() != 10) inbox.write(b.toInt()) else {
            GameMessage.fromJson(inbox.toString())?.let { dispatcher.dispatch(it) }
            inbox.reset()
        }
    }

    /** No adapter, radio off, no permission, other errors: FAILED and a log line. */
    private inline fun radio(what: String, block: BluetoothAdapter.() -> Unit): Boolean = try {
        val a = manager?.adapter
        // Returns true only when the block ran on an enabled adapter without throwing.
        if (a?.isEnabled == true) { a.block(); true } else fail("$what: Bluetooth недоступен")
    } catch (e: Exception) {
        fail("$what: $e")
    }

    private fun fail(why: String): Boolean {
        NetworkLog.log("BLE", why)
        end(FAILED)
        return false
    }

    /** Drops the link (server and discovery stay) and sets [s]. */
    @Synchronized private fun end(s: ConnectionState) {
        // runCatching keeps a failing close from skipping the reset below.
        runCatching { gatt?.close(); peer?.let { server?.cancelConnection(it) } }
        // The MTU goes back to 23 and the pump to idle, so the next link starts from the defaults.
        gatt = null; remote = null; peer = null; mtu = 23; busy = false
        queue.clear(); inbox.reset()
        state.value = s
    }

    /** Link lost: FAILED before it was up, DISCONNECTED after. */
    private fun lost() = end(if (state.value == CONNECTED) DISCONNECTED else FAILED)

    override fun disconnect() = end(DISCONNECTED)

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // A connected guest first asks for a larger MTU. The setup continues in onMtuChanged,
            // onServicesDiscovered and onDescriptorWrite. A disconnect from a gatt other than the
            // current one is ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) g.requestMtu(185) else if (g == gatt) lost()
        }

        override fun onMtuChanged(g: BluetoothGatt, m: Int, status: Int) { mtu = m; g.discoverServices() }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val ch = g.getService(SERVICE)?.getCharacteristic(CHAR) ?: return lost()
            remote = ch
            g.setCharacteristicNotification(ch, true)
            // Both the local notification flag and the CCCD write are needed before the host's
            // notifications arrive.
            g.writeDescriptor(ch.getDescriptor(CCCD).apply { value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE })
        }

        // Completion of the CCCD write marks the guest link as up.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) { state.value = CONNECTED }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = next()
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = receive(c.value)
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(d: BluetoothDevice, status: Int, newState: Int) {
            if (d == peer && newState == BluetoothProfile.STATE_DISCONNECTED) lost()
        }

        override fun onMtuChanged(d: BluetoothDevice, m: Int) { mtu = m }

        // The guest enabled notifications: the link is up.
        override fun onDescriptorWriteRequest(d: BluetoothDevice, id: Int, x: BluetoothGattDescriptor, p: Boolean, r: Boolean, o: Int, v: ByteArray) {
            ok(d, id, r)
            // Only the first subscriber becomes the peer, and only while no guest link is open.
            if (gatt == null && peer == null) { peer = d; state.value = CONNECTED }
        }

        override fun onCharacteristicWriteRequest(d: BluetoothDevice, id: Int, c: BluetoothGattCharacteristic, p: Boolean, r: Boolean, o: Int, v: ByteArray) {
            ok(d, id, r)
            // Writes from any other device are acknowledged but ignored.
            if (d == peer) receive(v)
        }

        override fun onNotificationSent(d: BluetoothDevice, status: Int) = next()
        // Sends status 0, which means success, only when the request asked for a response.
        fun ok(d: BluetoothDevice, id: Int, r: Boolean) { if (r) server?.sendResponse(d, id, 0, 0, null) }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(t: Int, r: ScanResult) {
            val fp = r.scanRecord?.getServiceData(ID) ?: return
            val a = r.device.address
            // The advertised fingerprint bytes become a string, which MeshRegistry can later map
            // to a userId.
            MeshRegistry.onDiscovered(MeshPeer(a, MeshSource.BLUETOOTH, r.scanRecord?.deviceName ?: a, fingerprint = String(fp)))
        }
    }

    companion object {
        /**
         * Expands a 16-bit number into the standard Bluetooth base UUID.
         */
        private fun uuid(n: Int) = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(n))
        private val SERVICE = uuid(0xc4e5)
        private val CHAR = uuid(0xc4e6)
        private val CCCD = uuid(0x2902)
        private val ID = ParcelUuid(SERVICE)

        /**
         * The first 16 characters of the key fingerprint: the same value resumeDiscovery
         * advertises.
         */
        fun fingerprintOf(userId: String) = DeviceKeys.fingerprintOf(userId).take(16)
    }
}
