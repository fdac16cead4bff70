/*
 * Drives the calendar channel against the in-memory calendar provider. It checks permission
 * answers, which calendars are offered and in what order, range queries, creation defaults,
 * all-day dates, updates, deletes and argument errors. Each test builds its calendars by inserting
 * rows, then reads the results back through queryEvents, parsing the JSON text after the "success
 * " prefix.
 */
package com.telvefen.lawyer_notice_assistant

import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.WRITE_CALENDAR
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private val app = App()
    /**
     * Access level 700 is the owner level in CalendarContract, so this calendar is writable.
     */
    private val work = """{"calendar_displayName": "Work", "calendar_access_level": 700}"""

    private fun calendar(values: String) = app.insert("content://com.android.calendar/calendars", JSONObject(values))
    private fun call(method: String, args: Map<String, Any?>? = null) = app.call("calendar", method, args)
    private fun list(method: String, args: Map<String, Any?>? = null) = JSONArray(call(method, args).removePrefix("success "))
    private fun events(start: Long = 0, end: Long = Long.MAX_VALUE) = list("queryEvents", mapOf("startMillis" to start, "endMillis" to end))
    private fun create(title: String, start: Long, end: Long) =
        call("createEvent", mapOf("title" to title, "startMillis" to start, "endMillis" to end))

    @Test
    fun hasPermissionTellsWhetherReadCalendarIsGranted() {
        assertEquals("success false", call("hasPermission"))
        app.grant(READ_CALENDAR)
        assertEquals("success true", call("hasPermission"))
    }

    @Test
    fun listCalendarsGivesTheWritableVisibleOnesPrimaryFirst() {
        app.grant(READ_CALENDAR)
        calendar("""{"calendar_displayName": "Shared", "calendar_access_level": 200}""")
        calendar("""{"calendar_displayName": "Hidden", "calendar_access_level": 700, "visible": 0}""")
        calendar("""{"calendar_displayName": "Court", "calendar_access_level": 500}""")
        calendar("""{"calendar_displayName": "Home", "calendar_access_level": 700, "isPrimary": 1}""")
        // Shared (level 200, read only) and Hidden (not visible) are left out. Home is primary, so
        // it comes before Court (level 500) even though it was inserted later.
        val calendars = list("listCalendars")
        assertEquals(listOf("Home", "Court"), (0 until calendars.length()).map { calendars.getJSONObject(it).getString("displayName") })
    }

    @Test
    fun queryEventsGivesTheEventsInTheRange() {
        app.grant(READ_CALENDAR, WRITE_CALENDAR)
        calendar(work)
        create("Hearing", 1_000, 2_000)
        create("Filing", 5_000, 6_000)
        create("Appeal", 8_000, 9_000)
        // Only Filing, 5000 to 6000, overlaps 4000 to 7000; Hearing ends before that range and
        // Appeal starts after it.
        val found = events(4_000, 7_000)
        assertEquals(1, found.length())
        assertEquals("Filing", found.getJSONObject(0).getString("title"))
        assertEquals("Work", found.getJSONObject(0).getString("calendarName"))
    }

    @Test
    fun createEventTakesTheFirstWritableCalendarAndLastsAnHourByDefault() {
        app.grant(READ_CALENDAR, WRITE_CALENDAR)
        calendar("""{"calendar_displayName": "Shared", "calendar_access_level": 200}""")
        calendar(work)
        // With no calendarId and no endMillis given, the new event gets id 1.
        assertEquals("success 1", call("createEvent", mapOf("title" to "Hearing", "startMillis" to 1_000L)))
        val event = events().getJSONObject(0)
        // Shared took calendar id 1 but is read only, so the event goes to Work, id 2.
        assertEquals("2", event.getString("calendarId"))
        // Default end: 1000 + 3,600,000 ms (one hour) = 3,601,000.
        assertEquals(3_601_000L, event.getLong("end"))
    }

    @Test
    fun allDayEventsAreStoredAtUtcMidnightOfTheLocalDay() {
        val zone = TimeZone.getDefault()
        // The default zone is changed for this test only and put back in finally, so later tests
        // run in the zone they started with.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            app.grant(READ_CALENDAR, WRITE_CALENDAR)
            calendar(work)
            // 2024-04-18 07:00 and 2024-04-19 07:00 at UTC+8, the previous days' 23:00 in UTC.
            call("createEvent", mapOf("title" to "Filing", "startMillis" to 1713394800000L,
                "endMillis" to 1713481200000L, "allDay" to true))
            val event = events().getJSONObject(0)
            // Begin is one hour after the given start, at UTC midnight of the local day, April 18.
            // The end is the next day's UTC midnight, 86,400,000 ms later.
            assertEquals(1713398400000L, event.getLong("begin"))
            assertEquals(1713484800000L, event.getLong("end"))
            assertTrue(event.getBoolean("allDay"))
            // With no end, or an end on the start's day, the event still lasts that whole day.
            call("createEvent", mapOf("title" to "Notice", "startMillis" to 1713394800000L, "allDay" to true))
            // Notice is the second event; with no end given, its end is still begin + 86,400,000.
            assertEquals(1713484800000L, events().getJSONObject(1).getLong("end"))
            // The new end is one hour after the start, on the same local day, yet the stored end
            // stays a full day after begin.
            call("updateEvent", mapOf("eventId" to 1, "startMillis" to 1713394800000L,
                "endMillis" to 1713398400000L, "allDay" to true))
            assertEquals(1713484800000L, events().getJSONObject(0).getLong("end"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun updateEventChangesTheEventAndAnswersFalseForAnUnknownId() {
        app.grant(READ_CALENDAR, WRITE_CALENDAR)
        calendar(work)
        create("Hearing", 1_000, 2_000)
        val update = mapOf("eventId" to 1, "title" to "Hearing moved", "startMillis" to 8_000L, "endMillis" to 9_000L)
        assertEquals("success true", call("updateEvent", update))
        val event = events().getJSONObject(0)
        assertEquals("Hearing moved", event.getString("title"))
        assertEquals(8_000L, event.getLong("begin"))
        // The same values under an id that no event has change nothing, and the answer is false.
        assertEquals("success false", call("updateEvent", update + ("eventId" to 7)))
    }

    @Test
    fun deleteEventRemovesTheEventAndAnswersFalseForAnUnknownId() {
        app.grant(READ_CALENDAR, WRITE_CALENDAR)
        calendar(work)
        create("Hearing", 1_000, 2_000)
        assertEquals("success true", call("deleteEvent", mapOf("eventId" to 1)))
        assertEquals(0, events().length())
        // Deleting the same id a second time finds no row.
        assertEquals("success false", call("deleteEvent", mapOf("eventId" to 1)))
    }

    @Test
    fun missingPermissionsGiveEmptyListsAndCreateFailed() {
        app.grant(WRITE_CALENDAR)
        calendar(work)
        // With only WRITE_CALENDAR, creating into an explicit calendar id still succeeds, while
        // reads answer empty lists rather than errors.
        assertEquals("success 1", call("createEvent", mapOf("calendarId" to "1", "title" to "Hearing", "startMillis" to 1_000L)))
        assertEquals("success []", call("listCalendars"))
        assertEquals("success []", call("queryEvents", mapOf("startMillis" to 0L, "endMillis" to 9_000L)))
        app.grant(READ_CALENDAR)
        // Once READ_CALENDAR is granted, the event created earlier becomes visible.
        assertEquals(1, events().length())
        shadowOf(app.activity.application).denyPermissions(WRITE_CALENDAR)
        // With WRITE_CALENDAR taken away, create answers the CREATE_FAILED error instead of an id.
        assertTrue(create("Filing", 1_000, 2_000).startsWith("error CREATE_FAILED"))
    }

    @Test
    fun malformedCallsAnswerBadArgsOrNotImplemented() {
        // queryEvents without endMillis and deleteEvent without eventId are rejected; an unknown
        // method gets notImplemented.
        assertTrue(call("queryEvents", mapOf("startMillis" to 0L)).startsWith("error BAD_ARGS"))
        assertTrue(call("deleteEvent", mapOf()).startsWith("error BAD_ARGS"))
        assertEquals("notImplemented", call("syncNow"))
    }
}
