/*
 * Drives the SMS channel against the in-memory SMS provider, checking which messages readRecentSms
 * returns and in what order, and how it fails on permission and arguments.
 */
package com.telvefen.lawyer_notice_assistant

import android.Manifest.permission.READ_SMS
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsTest {
    private val app = App()

    /**
     * Type 1 is an inbox message and type 2 a sent one, as in Telephony.Sms.
     */
    private fun sms(body: String, date: Long, type: Int) = app.insert("content://sms",
        JSONObject().put("address", "10086").put("body", body).put("date", date).put("type", type))

    @Test
    fun readRecentSmsGivesTheNewestInboxMessagesUpToLimit() {
        app.grant(READ_SMS)
        sms("old", 1_000, 1)
        sms("newest", 3_000, 1)
        sms("sent", 4_000, 2)
        sms("middle", 2_000, 1)
        val read = JSONArray(app.call("sms", "readRecentSms", mapOf("limit" to 2)).removePrefix("success "))
        // The sent message at 4000 is skipped even though it is the newest. Of the three inbox
        // rows, the two latest by date come back, newest first, whatever order they were inserted
        // in.
        assertEquals(listOf("newest", "middle"), (0 until read.length()).map { read.getJSONObject(it).getString("body") })
        assertEquals(3_000L, read.getJSONObject(0).getLong("dateMillis"))
    }

    @Test
    fun withoutReadSmsTheListIsEmpty() {
        sms("hearing", 1_000, 1)
        // Without READ_SMS, the provider gives null and the channel still answers an empty list.
        assertEquals("success []", app.call("sms", "readRecentSms", mapOf("limit" to 5)))
    }

    @Test
    fun malformedCallsAnswerBadArgsOrNotImplemented() {
        assertTrue(app.call("sms", "readRecentSms").startsWith("error BAD_ARGS"))
        assertEquals("notImplemented", app.call("sms", "deleteSms"))
    }
}
