package com.midavex.kjmtvfacil

/** Progresso salvo de um item: posição, duração e rótulo. */
data class Cont(val item: Item, val pos: Long, val dur: Long, val label: String)
