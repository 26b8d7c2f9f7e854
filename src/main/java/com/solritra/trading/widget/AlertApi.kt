/*
 * Fetches alerts newer than a cursor from a JSON endpoint through one shared OkHttp client and
 * maps each array entry to an Alert. fetch blocks the calling thread until the reply arrives or a
 * timeout fires. Every failure path returns an empty list together with the caller's own cursor,
 * so the next call asks for the same range again.
 */
package com.solritra.trading.widget

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

object AlertApi {

    /**
     * Built once and reused by every fetch; a connect or read taking over 10 seconds throws and
     * ends in the catch below.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Returns (newAlerts, newCursor). On network/parse error returns (emptyList(), sinceId). */
    fun fetch(
        token: String,
        sinceId: Long,
        limit: Int = 20
    ): Pair<List<Alert>, Long> {
        // since_id is the cursor saved after the previous fetch; only surrounding whitespace is
        // trimmed from the token. The system property "alerts.base_url" points a run at another
        // server.
        val url = System.getProperty("alerts.base_url", Prefs.BASE_URL) +
                "?since_id=$sinceId&limit=$limit&token=${token.trim()}"

        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .get()
            .build()

        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return Pair(emptyList(), sinceId)
                // A response without a body counts as a failed request.
                val body = resp.body?.string() ?: return Pair(emptyList(), sinceId)
                val json = JSONObject(body)

                // The payload must carry success: true; a missing or false flag discards
                // everything, alerts included.
                if (!json.optBoolean("success", false)) return Pair(emptyList(), sinceId)

                val arr = json.optJSONArray("alerts") ?: JSONArray()
                val list = ArrayList<Alert>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val id = o.optLong("id", 0L)
                    val level = o.optString("level", "info")
                    val title = o.optString("title", "")
                    // A JSON null body stays null instead of becoming the text "null", so callers
                    // can fall back to their own default text.
                    val bodyStr = if (o.isNull("body")) null else o.optString("body", "")
                    val meta = o.optJSONObject("meta")
                    // Normalize ts to MILLIS early
                    var ts = o.optLong("ts", 0L)
                    // Values from 1 to 9,999,999,999 are read as seconds, so 1,700,000,000 becomes
                    // 1,700,000,000,000 millis; 0, negatives and larger values are kept as given.
                    if (ts in 1..9_999_999_999L) ts *= 1000L

                    list.add(
                        Alert(
                            id = id,
                            level = level,
                            title = title,
                            body = bodyStr,
                            meta = meta,
                            ts = ts
                        )
                    )
                }
                // A reply without a cursor hands back the old one.
                val cursor = json.optLong("cursor", sinceId)
                Pair(list, cursor)
            }
        } catch (_: Exception) {
            Pair(emptyList(), sinceId)
        }
    }
}
