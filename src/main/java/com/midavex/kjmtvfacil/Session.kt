/*
 * What the lists hand to PlayerActivity: Home, Browse and Episodes fill it before they start the
 * player, which reads it in onCreate.
 */
package com.midavex.kjmtvfacil

/** Seleção atual para o player. */
object Session {
    var liveList: List<Item> = emptyList()
    var liveIndex = 0
    var liveTitle = ""
    var movie: Item? = null
    var series: Item? = null
    var episodes: List<Episode> = emptyList()
    var epIndex = 0
}
