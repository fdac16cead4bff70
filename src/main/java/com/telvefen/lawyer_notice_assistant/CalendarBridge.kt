/*
 * Exposes the device calendar to the Flutter side. handle routes each MethodChannel call by name
 * to a private helper that reads or writes the system calendar provider through the
 * ContentResolver. Reads need READ_CALENDAR and writes need WRITE_CALENDAR. When a permission is
 * missing, helpers return an empty array, false or null, and they catch and log provider
 * exceptions. List and query results go back as JSON array strings with IDs as strings, and a
 * calendar ID from listCalendars can be passed back as calendarId to createEvent. createEvent and
 * updateEvent build the same event columns and convert all-day times through toUtcMidnight.
 */
package com.telvefen.lawyer_notice_assistant

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.text.format.DateUtils
import android.util.Log

import androidx.core.content.ContextCompat

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * 原生 CalendarContract 桥接 — Dart 侧通过 MethodChannel 调用。
 */
object CalendarBridge {
    private const val TAG = "CalendarBridge"

    /**
     * Every branch answers result exactly once, with success, error or notImplemented. Numbers are
     * read as Number and converted with toLong, so both Integer and Long values from the channel
     * codec are accepted. Only missing arguments for queryEvents and deleteEvent, and a failed
     * createEvent, produce an error. updateEvent and deleteEvent report failure as false.
     */
    fun handle(context: Context, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "listCalendars" -> result.success(listCalendars(context).toString())
            "queryEvents" -> {
                val startMs = call.argument<Number>("startMillis")?.toLong()
                val endMs = call.argument<Number>("endMillis")?.toLong()
                if (startMs == null || endMs == null) {
                    result.error("BAD_ARGS", "startMillis/endMillis required", null)
                    return
                }
                result.success(queryEvents(context, startMs, endMs).toString())
            }
            "deleteEvent" -> {
                val eventId = call.argument<Number>("eventId")?.toLong()
                if (eventId == null) {
                    result.error("BAD_ARGS", "eventId required", null)
                    return
                }
                result.success(deleteEvent(context, eventId))
            }
            "updateEvent" -> result.success(updateEvent(context, call))
            "createEvent" -> {
                val id = createEvent(context, call)
                if (id == null) {
                    result.error("CREATE_FAILED", "无法写入系统日历（检查权限或可写日历）", null)
                } else {
                    result.success(id)
                }
            }
            "hasPermission" -> result.success(hasPermission(context))
            else -> result.notImplemented()
        }
    }

    /**
     * Checks READ_CALENDAR only. It gates listCalendars, queryEvents and the lookup in
     * resolveCalendarId, so createEvent without a calendarId needs both read and write permission.
     */
    private fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CALENDAR
        ) == PackageManager.PERMISSION_GRANTED

    private fun hasWritePermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_CALENDAR
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns writable, visible calendars with primary ones first and the rest by ascending ID.
     * The array is empty without read permission or when the query yields no cursor.
     */
    private fun listCalendars(context: Context): JSONArray {
        val arr = JSONArray()
        if (!hasPermission(context)) return arr
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.VISIBLE,
        )
        try {
            val cursor = context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                projection, null, null,
                "${CalendarContract.Calendars.IS_PRIMARY} DESC, ${CalendarContract.Calendars._ID} ASC",
            ) ?: return arr
            cursor.use { c ->
                val idIdx = c.getColumnIndex(CalendarContract.Calendars._ID)
                val nameIdx = c.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
                val accountIdx = c.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)
                val accessIdx = c.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
                val primaryIdx = c.getColumnIndex(CalendarContract.Calendars.IS_PRIMARY)
                val visibleIdx = c.getColumnIndex(CalendarContract.Calendars.VISIBLE)
                while (c.moveToNext()) {
                    val access = c.getInt(accessIdx)
                    // Calendars below contributor access, such as read-only ones, are skipped
                    // because events cannot be written to them.
                    if (access < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) continue
                    // visibleIdx is -1 when the provider lacks the column, and then no calendar is
                    // dropped for visibility.
                    if (visibleIdx >= 0 && c.getInt(visibleIdx) != 1) continue
                    arr.put(JSONObject().apply {
                        // The ID is sent as a string, and resolveCalendarId parses it back with
                        // toLongOrNull.
                        put("id", c.getLong(idIdx).toString())
                        put("displayName", c.getString(nameIdx) ?: "")
                        put("accountName", c.getString(accountIdx) ?: "")
                        put("isPrimary", primaryIdx >= 0 && c.getInt(primaryIdx) == 1)
                    })
                }
            }
        } catch (e: Exception) {
            // Rows added before a failure stay in the array, so the caller may receive a partial
            // list.
            Log.e(TAG, "listCalendars failed: ${e.message}")
        }
        return arr
    }

    private fun queryEvents(context: Context, startMillis: Long, endMillis: Long): JSONArray {
        val arr = JSONArray()
        if (!hasPermission(context)) {
            Log.w(TAG, "queryEvents skipped: no READ_CALENDAR permission")
            return arr
        }
        // The Instances URI takes the window as two path segments, start then end, in epoch
        // milliseconds. Recurring events are expanded, so one eventId can appear once per
        // occurrence.
        val uri: Uri = CalendarContract.Instances.CONTENT_URI.buildUpon().apply {
            appendPath(startMillis.toString())
            appendPath(endMillis.toString())
        }.build()
        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
        )
        try {
            val cursor = context.contentResolver.query(
                uri, projection, null, null,
                "${CalendarContract.Instances.BEGIN} ASC"
            ) ?: return arr
            cursor.use { c ->
                val eventIdIdx = c.getColumnIndex(CalendarContract.Instances.EVENT_ID)
                val titleIdx = c.getColumnIndex(CalendarContract.Instances.TITLE)
                val locationIdx = c.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION)
                val beginIdx = c.getColumnIndex(CalendarContract.Instances.BEGIN)
                val endIdx = c.getColumnIndex(CalendarContract.Instances.END)
                val allDayIdx = c.getColumnIndex(CalendarContract.Instances.ALL_DAY)
                val calIdIdx = c.getColumnIndex(CalendarContract.Instances.CALENDAR_ID)
                val calNameIdx = c.getColumnIndex(CalendarContract.Instances.CALENDAR_DISPLAY_NAME)
                while (c.moveToNext()) {
                    arr.put(JSONObject().apply {
                        // eventId identifies the event row, not the single occurrence, and it is
                        // the ID that deleteEvent and updateEvent take.
                        put("eventId", c.getLong(eventIdIdx).toString())
                        put("title", c.getString(titleIdx) ?: "")
                        put("location", c.getString(locationIdx) ?: "")
                        put("begin", c.getLong(beginIdx))
                        put("end", c.getLong(endIdx))
                        put("allDay", c.getInt(allDayIdx) == 1)
                        put("calendarId", c.getLong(calIdIdx).toString())
                        put("calendarName", c.getString(calNameIdx) ?: "")
                    })
                }
            }
        } catch (e: Exception) {
            // As in listCalendars, a failure mid-iteration leaves the rows read so far in the
            // result.
            Log.e(TAG, "queryEvents failed: ${e.message}")
        }
        return arr
    }

    /** 已提供 calendarId 时直接使用；未提供则取首个可写日历。 */
    private fun resolveCalendarId(context: Context, preferred: String?): Long? {
        // A numeric preferred ID is returned as is, without checking permission, existence or
        // access level. A null or non-numeric value falls through to the lookup.
        preferred?.toLongOrNull()?.let { return it }
        if (!hasPermission(context)) return null
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.IS_PRIMARY,
        )
        return try {
            val cursor = context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                projection, null, null,
                "${CalendarContract.Calendars.IS_PRIMARY} DESC, ${CalendarContract.Calendars._ID} ASC",
            ) ?: return null
            // The return inside use is a non-local return from resolveCalendarId, and use still
            // closes the cursor. The first row at contributor access or above wins, and the sort
            // puts primary calendars first. Unlike listCalendars, visibility is not checked.
            cursor.use { c ->
                val idIdx = c.getColumnIndex(CalendarContract.Calendars._ID)
                val accessIdx = c.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
                while (c.moveToNext()) {
                    if (c.getInt(accessIdx) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
                        return c.getLong(idIdx)
                    }
                }
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "resolveCalendarId failed: ${e.message}")
            null
        }
    }

    /**
     * 写入系统日程。成功返回事件 ID，任何环节失败（未授权、无可写日历、
     * insert 返回空）一律返回 null。
     */
    private fun createEvent(context: Context, call: MethodCall): String? {
        if (!hasWritePermission(context)) {
            Log.w(TAG, "createEvent skipped: no WRITE_CALENDAR permission")
            return null
        }
        // Permission, calendar and start are checked in that order. Any missing one returns null,
        // which handle turns into CREATE_FAILED.
        val calendarId = resolveCalendarId(context, call.argument<String>("calendarId"))
            ?: return null
        val startMs = call.argument<Number>("startMillis")?.toLong() ?: return null
        // When no end is given, it defaults to one hour after the start.
        val endMs = call.argument<Number>("endMillis")?.toLong() ?: (startMs + DateUtils.HOUR_IN_MILLIS)
        val allDay = call.argument<Boolean>("allDay") ?: false

        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            // Title, description and location fall back to defaults, so none of these columns is
            // written as null.
            put(CalendarContract.Events.TITLE, call.argument<String>("title") ?: "未命名日程")
            put(CalendarContract.Events.DESCRIPTION, call.argument<String>("description") ?: "")
            put(CalendarContract.Events.EVENT_LOCATION, call.argument<String>("location") ?: "")
            // Timed events record the device's current zone ID. All-day events use UTC to match
            // the UTC-midnight times set below.
            put(CalendarContract.Events.EVENT_TIMEZONE, if (allDay) "UTC" else TimeZone.getDefault().id)
            put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
            // All-day events are stored in UTC at UTC midnight of the local date, as the provider
            // expects. For example, 07:00 local at UTC+8 is 23:00 UTC the previous day, and the
            // conversion keeps the local day. The end is exclusive, so it is at least a day on.
            if (allDay) {
                put(CalendarContract.Events.DTSTART, toUtcMidnight(startMs))
                // When the start and end fall on the same local day, DTEND is one day after
                // DTSTART. When the end falls on a later local day, DTEND is that day's UTC
                // midnight, so the end's own day is not covered.
                put(CalendarContract.Events.DTEND, maxOf(toUtcMidnight(endMs), toUtcMidnight(startMs) + DateUtils.DAY_IN_MILLIS))
            } else {
                put(CalendarContract.Events.DTSTART, startMs)
                put(CalendarContract.Events.DTEND, endMs)
            }
        }

        return try {
            val newUri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
            // The new event's ID is the last path segment of the returned row URI, and a null URI
            // yields null.
            val id = newUri?.lastPathSegment
            Log.i(TAG, "createEvent ok: id=$id")
            id
        } catch (e: Exception) {
            Log.e(TAG, "createEvent failed: ${e.message}")
            null
        }
    }

    private fun updateEvent(context: Context, call: MethodCall): Boolean {
        if (!hasWritePermission(context)) {
            Log.w(TAG, "updateEvent skipped: no WRITE_CALENDAR permission")
            return false
        }
        // A missing eventId or startMillis returns false, and endMillis defaults to the start plus
        // one hour, as in createEvent.
        val eventId = call.argument<Number>("eventId")?.toLong() ?: return false
        val startMs = call.argument<Number>("startMillis")?.toLong() ?: return false
        val endMs = call.argument<Number>("endMillis")?.toLong() ?: (startMs + DateUtils.HOUR_IN_MILLIS)
        val allDay = call.argument<Boolean>("allDay") ?: false

        // Every listed column is overwritten, so an omitted title, description or location is
        // reset to its default rather than kept. CALENDAR_ID is not set, so the event stays in its
        // calendar.
        val values = ContentValues().apply {
            put(CalendarContract.Events.TITLE, call.argument<String>("title") ?: "未命名日程")
            put(CalendarContract.Events.DESCRIPTION, call.argument<String>("description") ?: "")
            put(CalendarContract.Events.EVENT_LOCATION, call.argument<String>("location") ?: "")
            put(CalendarContract.Events.EVENT_TIMEZONE, if (allDay) "UTC" else TimeZone.getDefault().id)
            put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
            if (allDay) {
                put(CalendarContract.Events.DTSTART, toUtcMidnight(startMs))
                put(CalendarContract.Events.DTEND, maxOf(toUtcMidnight(endMs), toUtcMidnight(startMs) + DateUtils.DAY_IN_MILLIS))
            } else {
                put(CalendarContract.Events.DTSTART, startMs)
                put(CalendarContract.Events.DTEND, endMs)
            }
        }

        return try {
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
            val rows = context.contentResolver.update(uri, values, null, null)
            Log.i(TAG, "updateEvent id=$eventId rows=$rows")
            // Zero affected rows, for example when no event has that ID, gives false.
            rows > 0
        } catch (e: Exception) {
            Log.e(TAG, "updateEvent failed: ${e.message}")
            false
        }
    }

    private fun deleteEvent(context: Context, eventId: Long): Boolean {
        if (!hasWritePermission(context)) {
            Log.w(TAG, "deleteEvent skipped: no WRITE_CALENDAR permission")
            return false
        }
        return try {
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
            val rows = context.contentResolver.delete(uri, null, null)
            Log.i(TAG, "deleteEvent id=$eventId rows=$rows")
            // Returns true only when the provider reports at least one deleted row.
            rows > 0
        } catch (e: Exception) {
            Log.e(TAG, "deleteEvent failed: ${e.message}")
            false
        }
    }

    /** 取本地时区下的日期，返回该日期在 UTC 的零点。 */
    private fun toUtcMidnight(millis: Long): Long {
        // The local Calendar uses the default time zone, so the date taken is the device's local
        // date. For example, 23:30 local at UTC−5 is 04:30 UTC the next day, yet the result is
        // 00:00 UTC of the local day.
        val local = Calendar.getInstance().apply { timeInMillis = millis }
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // clear resets hour, minute, second and millisecond, so setting only year, month and day
        // gives exactly midnight. Without it, the current time of day would remain.
        utc.clear()
        utc.set(
            local.get(Calendar.YEAR),
            local.get(Calendar.MONTH),
            local.get(Calendar.DAY_OF_MONTH)
        )
        return utc.timeInMillis
    }
}
