/*
 * Drives the contacts channel against the in-memory contacts provider, covering permission
 * answers, how findContacts matches names, and its empty cases. Each found entry is read back as
 * its matchedName and phone.
 */
package com.telvefen.lawyer_notice_assistant

import android.Manifest.permission.READ_CONTACTS
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    private val app = App()

    /**
     * Each row is one phone number, tied to a contact by contact_id.
     */
    private fun contact(name: String, number: String, id: Int) = app.insert("content://com.android.contacts/data/phones",
        JSONObject().put("display_name", name).put("data1", number).put("contact_id", id))

    private fun find(vararg names: String): List<String> {
        val found = JSONArray(app.call("contacts", "findContacts", mapOf("names" to names.toList())).removePrefix("success "))
        return (0 until found.length()).map { found.getJSONObject(it).run { "${getString("matchedName")} ${getString("phone")}" } }
    }

    @Test
    fun hasPermissionTellsWhetherReadContactsIsGranted() {
        assertEquals("success false", app.call("contacts", "hasPermission"))
        app.grant(READ_CONTACTS)
        assertEquals("success true", app.call("contacts", "hasPermission"))
    }

    @Test
    fun findContactsGivesTheNumbersOfMatchingContacts() {
        app.grant(READ_CONTACTS)
        contact("Li Lei", "13800000000", 1)
        contact("Han Meimei", "13900000000", 2)
        assertEquals(listOf("Li Lei 13800000000"), find("Li Lei"))
    }

    @Test
    fun namesMatchAcrossWidthSpacesAndCaseBothWaysOnceForEachContactAndNumber() {
        app.grant(READ_CONTACTS)
        contact("Li Lei", "111", 1)
        contact("Li Lei", "222", 1)
        contact("Li Lei", "111", 1)
        contact("ＺＨＡＮＧ\u3000Ｗｅｉ", "333", 2)
        contact("WangFang Lawyer", "444", 3)
        contact("Zhao Min", "555", 4)
        contact("Han Meimei", "666", 5)
        // Matching ignores full-width letters, the ideographic space, spaces and case, and it
        // works either way round: "wang fang" is inside WangFang Lawyer, and Zhao Min is inside
        // "Zhao Min Esq". The repeated 111 row and the second query for Li Lei add nothing, and
        // matchedName keeps the first query as it was given. Han Meimei is left out, and the order
        // follows the stored names.
        assertEquals(listOf("ＬＩ ＬＥＩ 111", "ＬＩ ＬＥＩ 222", "wang fang 444", "Zhao Min Esq 555", "zhang wei 333"),
            find("ＬＩ ＬＥＩ", "li lei", "zhang wei", "wang fang", "Zhao Min Esq"))
    }

    @Test
    fun noNamesOrNoPermissionGiveAnEmptyList() {
        contact("Li Lei", "111", 1)
        assertEquals(emptyList<String>(), find("Li Lei"))
        app.grant(READ_CONTACTS)
        assertEquals(emptyList<String>(), find())
        // Even with no arguments at all, the answer is an empty list rather than BAD_ARGS.
        assertEquals("success []", app.call("contacts", "findContacts"))
    }
}
