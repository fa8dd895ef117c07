package driver

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.Vector
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import org.json.JSONObject

class DriverTest {
    /**
     * Vector, because the receiver thread appends while the test thread reads.
     */
    private val seen = Vector<String>()

    /**
     * The peer is bound before main runs, and use closes it afterwards, which ends the receiver
     * loop.
     */
    private fun runMain(code: String) = DatagramSocket(InetSocketAddress("127.0.0.1", 1111)).use { peer ->
        System.setProperty("scales.ip", "127.0.0.1")
        thread {
            val packet = DatagramPacket(ByteArray(9999), 9999)
            while (runCatching { peer.receive(packet) }.isSuccess) {
                seen += packet.data.decodeToString(0, packet.length)
                // Length 1 sends only the code's first byte.
                peer.send(DatagramPacket(code.toByteArray(), 1, packet.socketAddress))
            }
        }
        main()
    }

    @Test
    fun `main beeps, connects and sends the file`() {
        runMain("0")
        assertEquals(listOf("1234 BEEP ", "1234 CONNECT "), seen.take(2))
        val json = JSONObject(seen[2].removePrefix("1234 SEND_FILE 10 "))
        val paths = "messages/2/MESSAGE_NUMBER messages/0/MESSAGE_STRING_UTF8 categories/1/CATEGORY_NAME " +
            "products/0/GROUP_CODE products/0/MESSAGE_NUMBER products/0/MANUFACTURED_DATE/2"
        // Each path is a JSON pointer, so MANUFACTURED_DATE/2 is that array's third element.
        assertEquals(listOf(5, "Какой-то текст", "Группа 3", 3, 4, 22), paths.split(" ").map { json.query("/$it") })
        assertEquals(17, json.getJSONArray("products").getJSONObject(0).length())
    }

    @Test(timeout = 5000)
    fun `errors stop the commands`() {
        runMain("1")
        assertEquals(listOf("1234 BEEP ", "1234 CONNECT "), seen)
        with(MertechPrintScalesDriver()) {
            setIntParam(DriverParams.CONNECT_TIMEOUT, 1)
            assertNotEquals(0, executeCommand(DriverCommands.CONNECT))
            // This unbound-port socket never replies, so the added address cannot connect.
            DatagramSocket().use {
                setStringParam(DriverParams.IP, "127.0.0.1")
                setStringParam(DriverParams.PORT, "${it.localPort}")
                executeCommand(DriverCommands.ADD_IP_TO_LIST)
                assertNotEquals(0, executeCommand(DriverCommands.CONNECT))
            }
        }
    }
}
