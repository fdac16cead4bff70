// Stand-in for the phone's calendar, contacts and SMS providers: one ContentProvider over an
// in-memory SQLite database, registered under com.android.calendar, com.android.contacts and sms.
// Recurring events are not expanded: each event is its one instance.
package phone

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Telephony.Sms

class PhoneProviders : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, ${Calendars.CALENDAR_DISPLAY_NAME}, " +
            "${Calendars.ACCOUNT_NAME}, ${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER, " +
            "${Calendars.IS_PRIMARY} INTEGER DEFAULT 0, ${Calendars.VISIBLE} INTEGER DEFAULT 1)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, ${Events.CALENDAR_ID} INTEGER, " +
            "${Events.TITLE}, ${Events.DESCRIPTION}, ${Events.EVENT_LOCATION}, ${Events.EVENT_TIMEZONE}, " +
            "${Events.ALL_DAY} INTEGER, ${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER)")
        db.execSQL("CREATE VIEW instances AS SELECT e._id AS ${Instances.EVENT_ID}, e.${Events.TITLE} AS ${Instances.TITLE}, " +
            "e.${Events.EVENT_LOCATION} AS ${Instances.EVENT_LOCATION}, e.${Events.DTSTART} AS ${Instances.BEGIN}, " +
            "e.${Events.DTEND} AS ${Instances.END}, e.${Events.ALL_DAY} AS ${Instances.ALL_DAY}, " +
            "e.${Events.CALENDAR_ID} AS ${Instances.CALENDAR_ID}, " +
            "c.${Calendars.CALENDAR_DISPLAY_NAME} AS ${Instances.CALENDAR_DISPLAY_NAME} " +
            "FROM events e JOIN calendars c ON c._id = e.${Events.CALENDAR_ID}")
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, ${Phone.DISPLAY_NAME}, ${Phone.NUMBER}, " +
            "${Phone.CONTACT_ID} INTEGER)")
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, ${Sms.ADDRESS}, ${Sms.BODY}, " +
            "${Sms.DATE} INTEGER, ${Sms.TYPE} INTEGER)")
        return true
    }

    private fun table(uri: Uri): String = when (uri.authority) {
        "sms" -> "sms"
        "com.android.contacts" -> "phones"
        else -> uri.pathSegments[0]
    }

    /** Joins [condition] to the caller's [selection], the condition's arguments first. */
    private fun and(condition: String, conditionArgs: Array<String>, selection: String?, args: Array<String>?) =
        (if (selection == null) condition else "$condition AND ($selection)") to conditionArgs + (args ?: emptyArray())

    /** Narrows [selection] to the row whose id ends [uri], where it names one. */
    private fun byId(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
        return and("_id = ?", arrayOf(id.toString()), selection, args)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        // Only SMS reads check a permission in this stub, and they give null without it. The
        // platform's calendar and contacts providers also require READ_CALENDAR, WRITE_CALENDAR or
        // READ_CONTACTS for reads and writes, and refuse calls without them.
        if (uri.authority == "sms" && context!!.checkCallingOrSelfPermission(Manifest.permission.READ_SMS)
            != PackageManager.PERMISSION_GRANTED) return null
        if (table(uri) == "instances") {
            // instances/when/{begin}/{end}: the events that overlap the range.
            val (begin, end) = uri.pathSegments.takeLast(2)
            val (where, args) = and("${Instances.BEGIN} <= ? AND ${Instances.END} >= ?", arrayOf(end, begin),
                selection, selectionArgs)
            return db.query("instances", projection, where, args, null, null, sortOrder)
        }
        val (where, args) = byId(uri, selection, selectionArgs)
        return db.query(table(uri), projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = db.insert(table(uri), null, values)
        return if (id < 0) null else ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = byId(uri, selection, selectionArgs)
        return db.update(table(uri), values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = byId(uri, selection, selectionArgs)
        return db.delete(table(uri), where, args)
    }

    /**
     * This stub always gives null, whereas the platform's providers report a MIME type for their
     * URIs.
     */
    override fun getType(uri: Uri): String? = null
}
