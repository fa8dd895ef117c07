package driver

import java.io.IOException

@Throws(IOException::class)
fun main() {

    val driver = MertechPrintScalesDriver()
    driver.setStringParam(DriverParams.IP, "192.168.1.112")
    driver.setStringParam(DriverParams.PORT, "1111")
    driver.setStringParam(DriverParams.PASSWORD, "1234")
    driver.setIntParam(DriverParams.PROTOCOL, ProtocolType.UDP.code)
    var res = driver.executeCommand(DriverCommands.ADD_IP_TO_LIST)
    driver.setIntParam(DriverParams.CONNECT_TIMEOUT, 10)
    driver.executeCommand(DriverCommands.BEEP)
    res = driver.executeCommand(DriverCommands.CONNECT)
    // Only a zero result from CONNECT lets the upload steps run; otherwise nothing further is
    // sent.
    if (res == 0) {
        // Each ADD command reads whatever parameters were set last, so every call here first
        // replaces the number and text it uses.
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
        // Sets persist on the driver until overwritten, so the product must reset these; without
        // them it would inherit group 3 from the last category and message 5 from the last message
        // set above.
        driver.setIntParam(DriverParams.GROUP_CODE, 3)
        driver.setIntParam(DriverParams.MESSAGE_NUMBER, 4)
        driver.setUTF8StringParam(DriverParams.ROSTEST_UTF8, "ПРОГ")
        driver.setBytesArrayParam(DriverParams.SHELF_LIFE_DATE, byteArrayOf(1, 9, 23))
        driver.setIntParam(DriverParams.MIN_MARKING_WEIGHT, 10)
        driver.setIntParam(DriverParams.MAX_MARKING_WEIGHT, 100)
        res = driver.executeCommand(DriverCommands.ADD_PRODUCT_TO_JSON_DATA)

        driver.setIntParam(DriverParams.FILE_TYPE, 10)
        // Runs after every ADD call above, once the messages, categories and product have all been
        // added.
        res = driver.executeCommand(DriverCommands.SEND_FILE)
    }
}
