/*
 * Wires the native side to three method channels that share the CHANNEL prefix, once the engine is
 * configured. Calendar and contacts calls go straight to their bridges, with the activity as
 * context. The SMS channel is answered here: it accepts only readRecentSms with a limit, reads on
 * a worker thread and replies on the main thread.
 */
package com.telvefen.lawyer_notice_assistant

import android.os.Handler
import android.os.Looper

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The app's start: joins the native bridges to the method channels that the Dart side calls. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "$CHANNEL/calendar").setMethodCallHandler { call, result ->
            CalendarBridge.handle(this, call, result)
        }
        MethodChannel(messenger, "$CHANNEL/contacts").setMethodCallHandler { call, result ->
            ContactsBridge.handle(this, call, result)
        }
        MethodChannel(messenger, "$CHANNEL/sms").setMethodCallHandler { call, result ->
            if (call.method != "readRecentSms") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            // Int and Long both pass as Number. A missing limit, or a call with no arguments at
            // all, leaves null and gets BAD_ARGS.
            val limit = call.argument<Number>("limit")?.toInt()
            if (limit == null) {
                result.error("BAD_ARGS", "limit required", null)
                return@setMethodCallHandler
            }
            // HistorySmsReader must run off the main thread; the answer goes back on it.
            val main = Handler(Looper.getMainLooper())
            Thread {
                val json = HistorySmsReader.readRecentSms(applicationContext, limit)
                // The reply is the JSON's text rather than a list or map.
                main.post { result.success(json.toString()) }
            }.start()
        }
    }

    companion object {
        /**
         * Every channel name is built from this prefix, both here and in the tests' App.call.
         */
        const val CHANNEL = "com.telvefen.lawyer_notice_assistant"
    }
}
