package com.quatetec.receiver_flutter_android

import com.lorrivik.receiver.AppTestBase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): Android launches MainActivity on the Flutter host stand-in, then the
 * Flutter screens' calls on channel "receiver" are sent and each answer and event is printed.
 * Not a test: run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : AppTestBase() {

    @Test
    fun start() {
        println("getPlatformVersion -> " + dart.callMethod("receiver", "getPlatformVersion", null).value)
        for (method in listOf("getDeviceType", "getLocalIp")) {
            println("$method -> " + call(method).value)
        }
        dart.receivedCalls.forEach { println("event ${it.method}: ${it.arguments}") }
    }
}
