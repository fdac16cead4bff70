/*
 * Checks that AssembledSms survives a JSON round trip, that fromJson fills a default and fails
 * without an address, and which fields its 16-character fingerprint depends on.
 */
package com.telvefen.lawyer_notice_assistant

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssembledSmsTest {
    /**
     * The body is 84 characters, four past the 80 the fingerprint reads, so replacing "tail" must
     * not change the fingerprint.
     */
    private val sms = AssembledSms("10086", "a".repeat(80) + "tail", 1713400000000, 3)

    @Test
    fun toJsonThenFromJsonGivesTheSameMessage() {
        val json = sms.toJson()
        val back = AssembledSms.fromJson(json)
        assertEquals(sms, back)
        assertEquals(json.getString("fingerprint"), back.fingerprint)
        assertEquals(16, back.fingerprint.length)
        // With totalParts removed, fromJson falls back to one part.
        json.remove("totalParts")
        assertEquals(1, AssembledSms.fromJson(json).totalParts)
    }

    @Test(expected = JSONException::class)
    fun fromJsonWithoutAddressThrows() {
        AssembledSms.fromJson(JSONObject().put("body", "b").put("dateMillis", 1L))
    }

    @Test
    fun fingerprintKeysOnAddressTimeAndTheFirst80Characters() {
        // The address, the time and the first 80 characters are the same here, so totalParts and
        // the rest of the body don't count.
        assertEquals(sms.fingerprint, sms.copy(body = "a".repeat(80) + "other", totalParts = 1).fingerprint)
        assertNotEquals(sms.fingerprint, sms.copy(address = "10010").fingerprint)
        assertNotEquals(sms.fingerprint, sms.copy(dateMillis = 1713400000001).fingerprint)
    }
}
