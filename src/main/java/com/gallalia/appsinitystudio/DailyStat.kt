package com.gallalia.appsinitystudio

/**
 * One day of an app's stats. Every property has a default, as in MinuteStat.
 */
data class DailyStat(
    val id: String = "",
    val label: String = "",
    val downloads: Long = 0L,
    val ratingSum: Double = 0.0,
    val ratingCount: Long = 0L,
    val impression: Long = 0L,
    val clickthroughs: Long = 0L,
    val favorite: Long = 0L,
    val countryWiseDownloads: Map<String, Long> = emptyMap(),
)
