/*
 * Holds one parsed alert; body and meta are null when the source lacks them.
 */
package com.solritra.trading.widget

import org.json.JSONObject

data class Alert(
    val id: Long,
    val level: String,
    val title: String,
    val body: String?,
    val meta: JSONObject?,
    val ts: Long, // epoch millis (normalized)
)
