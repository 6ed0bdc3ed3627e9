/*
 * Holds one app's listing details, counters, rating, money totals, per-key count maps and
 * restriction flag as an immutable value.
 */
package com.gallalia.appsinitystudio

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor, and any field
 * left out becomes zero, an empty map, false, an empty string or "Untitled app".
 */
data class StudioGame(
    val id: String = "",
    val name: String = "Untitled app",
    val listingId: String = "",
    val iconUrl: String = "",
    val logoUrl: String = "",
    val platform: String = "",
    val category: String = "",
    val status: String = "",
    val developerUid: String = "",
    val views: Long = 0L,
    val visits: Long = 0L,
    val downloads: Long = 0L,
    val ratingAvg: Double = 0.0,
    val ratingCount: Long = 0L,
    val favorites: Long = 0L,
    val impressions: Long = 0L,
    val clickthroughs: Long = 0L,
    val donations: Double = 0.0,
    val earnings: Double = 0.0,
    val deviceBreakdown: Map<String, Long> = emptyMap(),
    val trafficSources: Map<String, Long> = emptyMap(),
    val countryDownloads: Map<String, Long> = emptyMap(),
    val isRestricted: Boolean = false,
    val restrictionReason: String = ""
)
