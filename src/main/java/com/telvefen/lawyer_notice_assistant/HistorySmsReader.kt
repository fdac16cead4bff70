package com.telvefen.lawyer_notice_assistant

import android.content.Context
import android.provider.Telephony
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * 历史短信读取器：从系统短信 ContentProvider 批量读取收件箱短信。
 *
 * 使用 [Telephony.Sms.CONTENT_URI] + type=1（收件箱）查询。
 * 需要 READ_SMS 权限。
 *
 * 返回统一 JSON 结构：
 * ```json
 * [{"address":"10086","body":"您的话费…","dateMillis":1713400000000,"_id":"12345"}, …]
 * ```
 */
object HistorySmsReader {

    private const val TAG = "HistorySmsReader"

    private val PROJECTION = arrayOf(
        Telephony.Sms._ID,
        Telephony.Sms.ADDRESS,
        Telephony.Sms.BODY,
        Telephony.Sms.DATE,
        Telephony.Sms.TYPE,
    )

    /**
     * 读取最近的收件箱短信（最多 [limit] 条）。
     * 必须在后台线程调用（ContentResolver.query 是 IO 操作）。
     */
    fun readRecentSms(context: Context, limit: Int): JSONArray {
        val records = JSONArray()
        // The row cap travels inside the sort-order string as a LIMIT clause, so only the newest
        // `limit` inbox messages come back.
        val cursor = context.contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            PROJECTION,
            "${Telephony.Sms.TYPE} = ?",
            arrayOf(Telephony.Sms.MESSAGE_TYPE_INBOX.toString()),
            "${Telephony.Sms.DATE} DESC LIMIT $limit",
        )

        // A null cursor gives an empty array, which looks the same to callers as an empty inbox.
        if (cursor == null) {
            Log.w(TAG, "ContentResolver returned null cursor — likely no permission")
            return records
        }

        cursor.use {
            // Indices come from positions in PROJECTION rather than getColumnIndex. This relies on
            // the cursor returning columns in projection order.
            val idxId = PROJECTION.indexOf(Telephony.Sms._ID)
            val idxAddr = PROJECTION.indexOf(Telephony.Sms.ADDRESS)
            val idxBody = PROJECTION.indexOf(Telephony.Sms.BODY)
            val idxDate = PROJECTION.indexOf(Telephony.Sms.DATE)

            while (it.moveToNext()) {
                val obj = JSONObject()
                obj.put("address", it.getString(idxAddr) ?: "")
                obj.put("body", it.getString(idxBody) ?: "")
                obj.put("dateMillis", it.getLong(idxDate))
                obj.put("_id", it.getString(idxId) ?: "")
                records.put(obj)
            }
        }

        Log.i(TAG, "readRecentSms: ${records.length()} records")
        return records
    }
}
