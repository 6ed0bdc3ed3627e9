package com.gallalia.appsinitystudio

/**
 * One app's analytics. The lists default to empty: the fallback path passes only game and reviews.
 */
data class GameDashboard(
    val game: StudioGame,
    val minuteStats: List<MinuteStat> = emptyList(),
    val dailyStats: List<DailyStat> = emptyList(),
    val reviews: List<StudioReview> = emptyList(),
)
