package com.weldania.plugins.cm.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Bluetooth serial-port (SPP) links: one to the instrument and one to the printer, which can be
 * connected at the same time. Every callback arrives on the main thread.
 */
object BTSPPManager {

    // The well-known UUID of the serial port profile.
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    // Found devices are broadcast with this action while discovery runs.
    val bluetoothFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)

    private val instrument = SPPLink()
    private val printer = SPPLink()

    fun startDiscovery() {
        BluetoothAdapter.getDefaultAdapter().startDiscovery()
    }

    fun cancelDiscovery() {
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery()
    }

    fun connect(address: String, callBack: OnConnectCallBack) = instrument.connect(address, callBack)

    fun isConnect() = instrument.isConnect()

    @Throws(IOException::class)
    fun cancelConnect() = instrument.close()

    @Throws(IOException::class)
    fun send(bytes: ByteArray) = instrument.send(bytes)

    fun connectPrinter(address: String, callBack: OnConnectCallBack) = printer.connect(address, callBack)

    fun isPrinterConnect() = printer.isConnect()

    @Throws(IOException::class)
    fun cancelPrinterConnect() = printer.close()

    @Throws(IOException::class)
    fun sendPrinter(bytes: ByteArray) = printer.send(bytes)

    interface OnConnectCallBack {
        fun onConnectSuccess(device: BluetoothDevice)
        fun onConnectError(message: String)
        // One call per chunk read from the link.
        fun onReceiveBytes(bytes: ByteArray)
    }

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    private class SPPLink {
        @Volatile
        private var socket: BluetoothSocket? = null

        // Connects off the main thread, then reads the link on that thread until it closes.
        fun connect(address: String, callBack: OnConnectCallBack) {
            thread(isDaemon = true) {
                val newSocket = try {
                    // An invalid address throws IllegalArgumentException, a failed connect IOException.
                    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    val linkSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                    linkSocket.connect()
                    socket = linkSocket
                    onMain { callBack.onConnectSuccess(device) }
                    linkSocket
                } catch (e: Exception) {
                    Log.d("deep", "connect: $e")
                    onMain { callBack.onConnectError(e.message ?: e.toString()) }
                    return@thread
                }
                read(newSocket, callBack)
            }
        }

        private fun read(linkSocket: BluetoothSocket, callBack: OnConnectCallBack) {
            val buffer = ByteArray(1024)
            try {
                while (true) {
                    val count = linkSocket.inputStream.read(buffer)
                    if (count < 0) break
                    val bytes = buffer.copyOf(count)
                    onMain { callBack.onReceiveBytes(bytes) }
                }
            } catch (e: IOException) {
                Log.d("deep", "read: $e")
            }
            // The link is down (or was cancelled): closed, so isConnect reports false.
            runCatching { linkSocket.close() }
        }

        fun isConnect() = socket?.isConnected == true

        fun send(bytes: ByteArray) {
            val linkSocket = socket ?: throw IOException("not connected")
            linkSocket.outputStream.write(bytes)
        }

        fun close() {
            socket?.close()
        }
    }
}
