/*
 * Holds a series episode and round-trips it through JSON with short keys; fromJson defaults a
 * missing e to "mp4" and the rest to empty or zero.
 */
package com.midavex.kjmtvfacil

import org.json.JSONObject

/** Episódio de uma série. */
data class Episode(val id: String, val ext: String, val title: String, val season: Int, val num: Int) {
    val label get() = "T$season · E$num"

    fun toJson() = JSONObject().put("id", id).put("e", ext).put("t", title).put("s", season).put("n", num)

    companion object {
        fun fromJson(o: JSONObject) = Episode(o.optString("id"), o.optString("e", "mp4"), o.optString("t"), o.optInt("s"), o.optInt("n"))
    }
}
