package com.telvefen.lawyer_notice_assistant

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject

/**
 * 通讯录桥接：按给定姓名列表查找通讯录中命中的联系人号码。
 *
 * 设计要点：
 *  - 只返回命中项的最小字段（联系人姓名 / 号码 / 联系人 _id），不传全量通讯录给 Flutter
 *  - 匹配策略：归一化去空格、大小写、全角字符后做双向包含（包含 `contains` + 等值）
 *  - 无权限时直接返回空列表，不抛异常
 */
object ContactsBridge {

    private const val TAG = "ContactsBridge"

    // 单次扫描的号码行数上限
    private const val MAX_SCAN = 2000

    fun handle(context: Context, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "hasPermission" -> result.success(hasPermission(context))
            "findContacts" -> {
                val rawNames = call.argument<List<String>>("names") ?: emptyList()
                result.success(findContacts(context, rawNames).toString())
            }
            else -> result.notImplemented()
        }
    }

    private fun hasPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CONTACTS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun findContacts(context: Context, rawNames: List<String>): JSONArray {
        val results = JSONArray()
        if (rawNames.isEmpty()) return results
        if (!hasPermission(context)) {
            Log.w(TAG, "findContacts skipped: no READ_CONTACTS permission")
            return results
        }

        // Deduplicating after normalizing treats "Li Lei" and "ｌｉｌｅｉ" as one candidate.
        val candidateNames = rawNames.map { normalize(it) }.filter { it.isNotEmpty() }.distinct()
        if (candidateNames.isEmpty()) return results

        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        )

        var scanned = 0
        val seen = HashSet<String>()
        try {
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC",
            )?.use { cursor ->
                val iName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val iPhone = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val iId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                // The row count is checked after moveToNext, so at most MAX_SCAN rows are
                // examined, including rows without a name. Rows are sorted by name, so contacts
                // late in that order can be missed on large address books.
                while (cursor.moveToNext() && scanned < MAX_SCAN) {
                    scanned++
                    val rawName = cursor.getString(iName) ?: continue
                    val name = normalize(rawName)
                    if (name.isEmpty()) continue
                    // Matching works both ways, so a one-character candidate matches every name
                    // containing it. Each row is recorded under the first candidate that matches,
                    // even if later candidates also match.
                    val matched = candidateNames.firstOrNull { candidate ->
                        name == candidate || name.contains(candidate) || candidate.contains(name)
                    } ?: continue
                    val phone = cursor.getString(iPhone) ?: ""
                    val contactId = cursor.getLong(iId).toString()
                    // Rows are de-duplicated by contact id plus number, so a contact with two
                    // numbers produces two entries.
                    val key = "$contactId|$phone"
                    if (seen.contains(key)) continue
                    seen.add(key)
                    val obj = JSONObject()
                    // This reports the caller's own spelling. When several inputs normalize to the
                    // same value, the first one is used.
                    obj.put("matchedName", rawNames.firstOrNull { normalize(it) == matched } ?: matched)
                    obj.put("contactName", rawName)
                    obj.put("phone", phone)
                    obj.put("contactId", contactId)
                    results.put(obj)
                }
                Log.i(TAG, "findContacts scanned=$scanned hits=${results.length()}")
            }
        } catch (e: Exception) {
            // On failure, the entries collected before the error are still returned rather than an
            // error.
            Log.e(TAG, "findContacts failed: ${e.message}")
        }

        return results
    }

    private fun normalize(raw: String): String {
        return raw
            .replace('\u3000', ' ')
            // 全角 ASCII 字符 → 半角
            .map { c ->
                when (c) {
                    in '\uFF01'..'\uFF5E' -> (c.code - 0xFEE0).toChar()
                    else -> c
                }
            }
            .filter { !it.isWhitespace() }
            .joinToString("")
            .lowercase()
    }
}
