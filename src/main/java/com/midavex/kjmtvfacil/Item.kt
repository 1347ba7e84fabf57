/*
 * Holds one entry and round-trips it through a JSON object with one-letter keys. toJson writes
 * null optional fields as empty strings, and fromJson turns them back into null.
 */
package com.midavex.kjmtvfacil

import org.json.JSONObject

data class Item(
    val id: String,
    val name: String,
    val icon: String?,
    val ext: String?,
    val cat: String?,
    val kind: Kind
) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("n", name)
            .put("i", icon ?: "")
            .put("e", ext ?: "")
            .put("c", cat ?: "")
            .put("k", kind.name)

    companion object {
        // campos em branco voltam como null
        fun fromJson(o: JSONObject): Item = Item(
            id = o.optString("id"),
            name = o.optString("n"),
            icon = o.optString("i").ifBlank { null },
            ext = o.optString("e").ifBlank { null },
            cat = o.optString("c").ifBlank { null },
            kind = Kind.valueOf(o.optString("k", Kind.LIVE.name))
        )
    }
}
