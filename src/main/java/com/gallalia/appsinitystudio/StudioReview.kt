/*
 * Holds one parsed review; the defaults match the fallbacks applied by toStudioReview.
 */
package com.gallalia.appsinitystudio

data class StudioReview(
    val id: String = "",
    val userName: String = "Appsinity user",
    val userPhoto: String = "",
    val rating: Double = 0.0,
    val text: String = "",
    val createdAt: Long = 0L
)
