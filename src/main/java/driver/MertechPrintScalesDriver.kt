/*
 * Drives networked label scales over UDP by holding parameters in one map and turning numbered
 * commands into text datagrams. Setters fill the shared map, and each command reads whatever
 * values are there at the time it runs. The three ADD_*_TO_JSON_DATA commands gather messages,
 * categories and products into one JSON object. SEND_FILE then sends that object to every
 * registered scale, while BEEP and CONNECT send only the command name. Scales must be registered
 * with ADD_IP_TO_LIST, and CONNECT_TIMEOUT must be set, before any sending command runs.
 */
package driver

import driver.DriverCommands.*
import driver.DriverParams.*
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import org.json.JSONObject

enum class ProtocolType(val code: Int) { UDP(0) }

enum class DriverParams {
    IP, PORT, PASSWORD, PROTOCOL, CONNECT_TIMEOUT, FILE_TYPE, MESSAGE_STRING_UTF8, CATEGORY_NAME, ITEM_CODE, PLU_NUMBER,
    NAME_FIRST_UTF8, NAME_SECOND_UTF8, PRICE, LABEL_FORMAT, BC_FORMAT, SHELF_LIFE_IN_DAYS, TARE, GOODS_TYPE,
    MANUFACTURED_DATE, GROUP_CODE, MESSAGE_NUMBER, ROSTEST_UTF8, SHELF_LIFE_DATE, MIN_MARKING_WEIGHT, MAX_MARKING_WEIGHT
}

enum class DriverCommands {
    ADD_IP_TO_LIST, BEEP, CONNECT, ADD_MESSAGE_TO_JSON_DATA, ADD_CATEGORY_TO_JSON_DATA, ADD_PRODUCT_TO_JSON_DATA, SEND_FILE
}

class MertechPrintScalesDriver {
    /**
     * Keeps one value per key, and the last setter call wins. Values stay set across commands, so
     * a later JSON entry reuses earlier values unless they are overwritten.
     */
    private val params = mutableMapOf<DriverParams, Any>()
    private val scales = mutableListOf<InetSocketAddress>()
    /**
     * Grows with each ADD_* command and is never cleared, so a second SEND_FILE resends everything
     * gathered so far.
     */
    private val json = JSONObject()

    fun setStringParam(param: DriverParams, value: String) { params[param] = value }
    fun setUTF8StringParam(param: DriverParams, value: String) { params[param] = value }
    fun setIntParam(param: DriverParams, value: Int) { params[param] = value }
    fun setBytesArrayParam(param: DriverParams, value: ByteArray) { params[param] = value }

    /**
     * Returns 0 for success. Otherwise it returns a nonzero code from a scale, or -1.
     */
    fun executeCommand(command: DriverCommands): Int = when (command) {
        // PORT is stored as a string and parsed here, so a non-numeric port throws
        // NumberFormatException. Adding the same address twice makes every send reach that scale
        // twice.
        ADD_IP_TO_LIST -> 0.also { scales += InetSocketAddress(params[IP] as String, (params[PORT] as String).toInt()) }
        // The datagram is the command's enum name plus a trailing space; with the demo password it
        // reads "1234 BEEP ".
        BEEP, CONNECT -> send("$command ")
        SEND_FILE -> send("$command ${params[FILE_TYPE]} $json")
        ADD_MESSAGE_TO_JSON_DATA -> add("messages", listOf(MESSAGE_NUMBER, MESSAGE_STRING_UTF8))
        ADD_CATEGORY_TO_JSON_DATA -> add("categories", listOf(GROUP_CODE, CATEGORY_NAME))
        // Picks keys by enum order from ITEM_CODE through MAX_MARKING_WEIGHT. That range takes in
        // GROUP_CODE and MESSAGE_NUMBER too, so a product carries whatever values those keys last
        // held.
        ADD_PRODUCT_TO_JSON_DATA -> add("products", DriverParams.entries.filter { it >= ITEM_CODE })
    }

    /**
     * append creates the named JSON array on first use and adds to it afterwards. Each entry holds
     * only the given keys, with values read from params at this moment.
     */
    private fun add(array: String, keys: List<DriverParams>) =
        0.also { json.append(array, JSONObject(keys.associateWith(params::get))) }

    private fun send(text: String): Int {
        val data = "${params[PASSWORD]} $text".toByteArray()
        return DatagramSocket().use { socket ->
            socket.soTimeout = params[CONNECT_TIMEOUT] as Int * 1000
            scales.map { scale ->
                socket.send(DatagramPacket(data, data.size, scale))
                val answer = DatagramPacket(ByteArray(9), 9)
                // Reads a reply of up to 9 bytes as a decimal integer. A timeout or non-numeric
                // text gives -1. With replies 0, 3 and -1, the result is 3, the first nonzero
                // code; with no scales registered, it is -1.
                runCatching { socket.receive(answer); answer.data.decodeToString(0, answer.length).toInt() }.getOrDefault(-1)
            }.ifEmpty { listOf(-1) }.firstOrNull { it != 0 } ?: 0
        }
    }
}

@Throws(IOException::class)
fun main() {

    val driver = MertechPrintScalesDriver()
    driver.setStringParam(DriverParams.IP, System.getProperty("scales.ip", "192.168.1.112"))
    driver.setStringParam(DriverParams.PORT, "1111")
    driver.setStringParam(DriverParams.PASSWORD, "1234")
    driver.setIntParam(DriverParams.PROTOCOL, ProtocolType.UDP.code)
    var res = driver.executeCommand(DriverCommands.ADD_IP_TO_LIST)
    driver.setIntParam(DriverParams.CONNECT_TIMEOUT, 10)
    driver.executeCommand(DriverCommands.BEEP)
    res = driver.executeCommand(DriverCommands.CONNECT)
    if (res == 0) {
        driver.setIntParam(DriverParams.MESSAGE_NUMBER, 1)
        driver.setUTF8StringParam(DriverParams.MESSAGE_STRING_UTF8, "Какой-то текст")
        res = driver.executeCommand(DriverCommands.ADD_MESSAGE_TO_JSON_DATA)

        driver.setIntParam(DriverParams.MESSAGE_NUMBER, 4)
        driver.setUTF8StringParam(DriverParams.MESSAGE_STRING_UTF8, "Какой-то текст 4")
        res = driver.executeCommand(DriverCommands.ADD_MESSAGE_TO_JSON_DATA)

        driver.setIntParam(DriverParams.MESSAGE_NUMBER, 5)
        driver.setUTF8StringParam(DriverParams.MESSAGE_STRING_UTF8, "Какой-то текст 5")
        res = driver.executeCommand(DriverCommands.ADD_MESSAGE_TO_JSON_DATA)

        driver.setIntParam(DriverParams.GROUP_CODE, 6)
        driver.setUTF8StringParam(DriverParams.CATEGORY_NAME, "Группа 6")
        res = driver.executeCommand(DriverCommands.ADD_CATEGORY_TO_JSON_DATA)

        driver.setIntParam(DriverParams.GROUP_CODE, 3)
        driver.setUTF8StringParam(DriverParams.CATEGORY_NAME, "Группа 3")
        res = driver.executeCommand(DriverCommands.ADD_CATEGORY_TO_JSON_DATA)

        driver.setIntParam(DriverParams.ITEM_CODE, 2)
        driver.setIntParam(DriverParams.PLU_NUMBER, 9)
        driver.setUTF8StringParam(DriverParams.NAME_FIRST_UTF8, "Строка 1")
        driver.setUTF8StringParam(DriverParams.NAME_SECOND_UTF8, "Строка 2")
        driver.setIntParam(DriverParams.PRICE, 10000)
        driver.setIntParam(DriverParams.LABEL_FORMAT, 1)
        driver.setIntParam(DriverParams.BC_FORMAT, 9)
        driver.setIntParam(DriverParams.SHELF_LIFE_IN_DAYS, 10)
        driver.setIntParam(DriverParams.TARE, 50)
        driver.setIntParam(DriverParams.GOODS_TYPE, 1)
        driver.setBytesArrayParam(DriverParams.MANUFACTURED_DATE, byteArrayOf(21, 12, 22))
        // The product range includes GROUP_CODE and MESSAGE_NUMBER, so they are set again here so
        // the product links to category 3 and message 4.
        driver.setIntParam(DriverParams.GROUP_CODE, 3)
        driver.setIntParam(DriverParams.MESSAGE_NUMBER, 4)
        driver.setUTF8StringParam(DriverParams.ROSTEST_UTF8, "ПРОГ")
        driver.setBytesArrayParam(DriverParams.SHELF_LIFE_DATE, byteArrayOf(1, 9, 23))
        driver.setIntParam(DriverParams.MIN_MARKING_WEIGHT, 10)
        driver.setIntParam(DriverParams.MAX_MARKING_WEIGHT, 100)
        res = driver.executeCommand(DriverCommands.ADD_PRODUCT_TO_JSON_DATA)

        driver.setIntParam(DriverParams.FILE_TYPE, 10)
        res = driver.executeCommand(DriverCommands.SEND_FILE)
    }
}
