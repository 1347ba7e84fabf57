package com.midavex.kjmtvfacil

/** Categoria de canais ao vivo: id e nome, como vêm de get_live_categories. */
data class Cat(val id: String, val name: String)
