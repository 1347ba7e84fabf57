package com.midavex.kjmtvfacil

/** Linha de lista. */
class Row(
    val title: String,
    val sub: String? = null,
    val img: String? = null,
    val iconRes: Int = 0,
    val progress: Float = -1f,
    var badge: String? = null,
    val payload: Any? = null
)
