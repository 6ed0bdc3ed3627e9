/*
 * Describes one account as string fields plus a single verified flag.
 */
package com.gallalia.appsinitystudio

/**
 * Every parameter has a default, so the JVM class also gets a no-argument constructor.
 */
data class StudioAccount(
    val uid: String = "",
    val displayName: String = "",
    val email: String = "",
    val photoUrl: String = "",
    val subscription: String = "",
    val plan: String = "",
    val banStatus: String = "",
    val approvalStatus: String = "",
    val verified: Boolean = false,
    val accountType: String = "",
    val standing: String = "",
    val developerId: String = "",
    val username: String = ""
)
