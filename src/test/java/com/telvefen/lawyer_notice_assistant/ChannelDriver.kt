/*
 * Harness that runs MainActivity under Robolectric, with the stub providers behind the calendar,
 * contacts and SMS authorities, and plays the Dart side of its channels. App grants permissions,
 * inserts rows and turns each channel answer into text: "success" and the result, "error" with
 * code and message, or "notImplemented". ChannelDriver replays a file of such steps, one JSON
 * object per line, and prints each outcome.
 */
package com.telvefen.lawyer_notice_assistant

import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import phone.PhoneProviders

/** The host's part: starts MainActivity with the phone's providers and plays the Dart side. */
class App {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    init {
        // Each setupContentProvider call registers a new PhoneProviders instance, so each
        // authority gets its own database.
        for (authority in listOf("com.android.calendar", "com.android.contacts", "sms")) {
            Robolectric.setupContentProvider(PhoneProviders::class.java, authority)
        }
    }

    fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    fun insert(uri: String, values: JSONObject): Uri? = activity.contentResolver.insert(Uri.parse(uri), ContentValues().apply {
        // Int, Long, Double and Boolean keep their type. Strings and anything else,
        // JSONObject.NULL included, are stored as their text.
        for (key in values.keys()) when (val v = values.get(key)) {
            is Int -> put(key, v)
            is Long -> put(key, v)
            is Double -> put(key, v)
            is Boolean -> put(key, v)
            else -> put(key, v.toString())
        }
    })

    /** Sends a call down MainActivity's channel and waits until it is answered. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): String {
        var answer: String? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = "error $errorCode $errorMessage"
            }
            override fun notImplemented() { answer = "notImplemented" }
        }
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .invoke("${MainActivity.CHANNEL}/$channel", MethodCall(method, arguments), result)
        // A handler may answer later through the main looper, as the SMS channel does. So the main
        // looper is idled every 5 ms until an answer arrives or 10 seconds pass; after that the
        // call gives "no answer".
        val deadline = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return answer ?: "no answer"
    }
}

/**
 * Turns parsed JSON into plain maps, lists and nulls, recursively, so channel arguments read from
 * the calls file look like those the tests pass.
 */
fun plain(v: Any?): Any? = when (v) {
    is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
    is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
    JSONObject.NULL -> null
    else -> v
}

/** The start: mvn test -Dtest=ChannelDriver -Dcalls=FILE, one JSON object a line. */
@RunWith(RobolectricTestRunner::class)
class ChannelDriver {
    @Test
    fun run() {
        val app = App()
        val file = System.getProperty("calls") ?: error("give the calls file as -Dcalls=FILE")
        for (line in File(file).readLines().filter { it.isNotBlank() }) {
            val step = JSONObject(line)
            // A step is either a grant (an array of permissions), an insert (a URI and values,
            // printing the new row's URI or null), or otherwise a call on a channel. A call step
            // with no arguments object passes null arguments.
            when {
                step.has("grant") -> step.getJSONArray("grant").let { a -> app.grant(*Array(a.length()) { a.getString(it) }) }
                step.has("insert") -> println("insert ${app.insert(step.getString("insert"), step.getJSONObject("values"))}")
                else -> {
                    val method = step.getString("method")
                    @Suppress("UNCHECKED_CAST")
                    val args = plain(step.optJSONObject("arguments")) as Map<String, Any?>?
                    println("${step.getString("channel")} $method: ${app.call(step.getString("channel"), method, args)}")
                }
            }
        }
    }
}
