/*
 * Item serializes these constants to JSON by name.
 */
package com.midavex.kjmtvfacil

enum class Kind { LIVE, MOVIE, SERIES }
