/*
 * Pairs an id and label with a visit count; every field has a default, giving a no-argument
 * constructor.
 */
package com.gallalia.appsinitystudio

data class MinuteStat(
    val id: String = "",
    val label: String = "",
    val visits: Long = 0L,
)
