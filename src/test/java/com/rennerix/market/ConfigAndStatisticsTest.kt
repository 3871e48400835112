/*
 * Tests the configMgr and statisticsLogEvent channel methods. Each analytics event is read back
 * from the FirebaseAnalytics log tag as one message, listing every parameter with its value and
 * Java type.
 */
package com.rennerix.market

import com.lorrivik.receiver.AppTestBase
import com.rennerix.framework.utils.StatisticsUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConfigAndStatisticsTest : AppTestBase() {

    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun configMgrAnswersFromItsInitAndDefaults() {
        // configMgrInit answers {"value":false} here, and each getter answers its type's default:
        // an empty string, 0, false; an unsupported type such as double answers an empty object.
        assertEquals("""{"value":false}""", call("configMgrInit").value)
        assertEquals("""{"value":""}""", call("configMgrGetVal", "key" to "banner", "type" to "string").value)
        assertEquals("""{"value":0}""", call("configMgrGetVal", "key" to "interval", "type" to "long").value)
        assertEquals("""{"value":false}""", call("configMgrGetVal", "key" to "enabled", "type" to "bool").value)
        assertEquals("{}", call("configMgrGetVal", "key" to "enabled", "type" to "double").value)
    }

    @Test
    fun statisticsLogEventLogsTypedParameters() {
        // params arrives as a JSON string; the whole number 3 is logged as Integer, 2.5 as Double,
        // and strings and booleans keep their types.
        assertEquals(true, call("statisticsLogEvent", "key" to "cast_start", "params" to """{"proto":"airplay","count":3,"ratio":2.5,"tv":true}""").value)
        assertLogged(events().single(), "logEvent cast_start ", "count=3 (Integer)", "proto=airplay (String)",
            "ratio=2.5 (Double)", "tv=true (Boolean)")
        // Without params no event is logged, though the call still answers true.
        assertEquals(true, call("statisticsLogEvent", "key" to "dropped").value)
        assertEquals(1, events().size)
    }

    @Test
    fun nearWholeDecimalsBecomeInts() {
        // 3.0005, just above a whole number, becomes Integer 3, while 2.9995, just below 3, stays
        // Double; the Long stays Long, the Float 1.5 is logged as Double, and the list is dropped.
        StatisticsUtil.logEvent(activity, "e", linkedMapOf("a" to 3.0005, "b" to 2.9995, "c" to 7L, "d" to 1.5f, "e" to listOf(1)))
        val event = events().single()
        assertLogged(event, "a=3 (Integer)", "b=2.9995 (Double)", "c=7 (Long)", "d=1.5 (Double)")
        assertFalse(event, "e=" in event)
    }

    /**
     * Each part is checked as a substring, so the order of parameters in the message does not
     * matter.
     */
    private fun assertLogged(event: String, vararg parts: String) = parts.forEach { assertTrue(event, it in event) }
}
