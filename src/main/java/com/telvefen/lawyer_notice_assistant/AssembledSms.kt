/*
 * Holds one SMS's address, body, timestamp and part count with a lazily computed fingerprint, and
 * converts it to and from JSON.
 */
package com.telvefen.lawyer_notice_assistant

import java.security.MessageDigest

import org.json.JSONObject

data class AssembledSms(
    val address: String,
    val body: String,
    val dateMillis: Long,
    val totalParts: Int,
) {
    // SHA-256 of (address | dateMillis | body[:80]) as hex, truncated to 16 characters.
    val fingerprint: String by lazy {
        // Only the first 80 body characters enter the key, so messages from one address with equal
        // timestamps and equal opening text share a fingerprint.
        val key = "$address|$dateMillis|${body.take(80)}"
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        digest.joinToString("") { "%02x".format(it) }.take(16)
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("address", address)
        put("body", body)
        put("dateMillis", dateMillis)
        put("totalParts", totalParts)
        put("fingerprint", fingerprint)
    }

    companion object {
        /**
         * The stored fingerprint is ignored and recomputed from the fields, and a missing
         * totalParts becomes 1.
         */
        fun fromJson(json: JSONObject): AssembledSms = AssembledSms(
            address = json.getString("address"),
            body = json.getString("body"),
            dateMillis = json.getLong("dateMillis"),
            totalParts = json.optInt("totalParts", 1),
        )
    }
}
