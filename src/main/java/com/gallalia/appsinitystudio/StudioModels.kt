/*
 * Turns loosely shaped JSON objects into account, game, stat and review models, and formats counts
 * and dates as text. Each converter reads fields through the first* helpers, which try several
 * alternative keys in order. Each key is looked up on the object and then in a nested "data"
 * object. When no key yields a usable value, a helper returns an empty string, zero, false or an
 * empty map, so missing fields never throw. Array converters map each element the same way and
 * skip entries that are not objects.
 */
package com.gallalia.appsinitystudio

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * A blank displayName falls back to the part of email before "@", and a blank approvalStatus
 * becomes "pending". Numeric or boolean fields are kept as text, so a boolean "banned" gives
 * banStatus "true" or "false".
 */
fun JSONObject.toStudioAccount(): StudioAccount {
    return StudioAccount(
        uid = firstString("uid", "id"),
        displayName = firstString("displayName", "display_name", "studioName", "studio_name", "name")
            .ifBlank { firstString("email").substringBefore("@") },
        email = firstString("email"),
        photoUrl = firstString("photoURL", "photoUrl", "photo_url", "avatar", "avatarUrl"),
        subscription = firstString("subscription"),
        plan = firstString("plan"),
        banStatus = firstString("banStatus", "ban_status", "banned"),
        approvalStatus = firstString("approvalStatus", "approval_status").ifBlank { "pending" },
        verified = firstBoolean("verified", "emailVerified", "email_verified"),
        accountType = firstString("accountType", "account_type", "developerAccountType", "developer_account_type"),
        standing = firstString("standing"),
        developerId = firstString("developerId", "developer_id", "publicDeveloperId", "public_developer_id"),
        username = firstString("username")
    )
}

fun JSONObject.toStudioGame(): StudioGame {
    // This status reads "moderation" as its third key, while the stored status reads
    // "listingStatus", so the two can differ for the same object.
    val status = firstString("status", "accStatus", "moderation")
    // A game counts as restricted if "banned" is truthy or the status is banned, suspended or
    // terminated in any case.
    val banned = firstBoolean("banned") || isRestrictedStatus(status)
    return StudioGame(
        id = firstString("id", "uid", "appId", "gameId", "listingId"),
        name = firstString("name", "title", "appName", "gameName").ifBlank { "Untitled app" },
        listingId = firstString("listingId", "listing_id", "slug", "id"),
        iconUrl = firstString("iconUrl", "icon_url", "logoUrl", "logo_url", "image", "thumbnailUrl", "thumbnail_url"),
        logoUrl = firstString("logoUrl", "logo_url", "iconUrl", "icon_url"),
        platform = firstString("platform", "device", "targetPlatform"),
        category = firstString("category", "genre"),
        status = firstString("status", "accStatus", "listingStatus").ifBlank { "draft" },
        developerUid = firstString("developerUid", "developer_uid", "ownerUid", "owner_uid", "createdBy", "created_by"),
        views = firstLong("views", "viewCount"),
        visits = firstLong("visits", "visitCount"),
        downloads = firstLong("downloads", "downloadCount"),
        ratingAvg = firstDouble("ratingAvg", "ratingAverage", "averageRating"),
        ratingCount = firstLong("ratingCount", "ratings"),
        favorites = firstLong("favorite", "favorites", "favourites", "Favorate", "favoriteCount", "favoritesCount"),
        impressions = firstLong("impression", "impressions", "impressionCount"),
        clickthroughs = firstLong("clickthroughs", "clickThroughs", "clickthrough", "clickThrough", "clickthroughCount"),
        donations = firstDouble("donation", "donations", "donationAmount", "donationTotal"),
        earnings = firstDouble("earnings"),
        deviceBreakdown = firstMapLong("device_type", "deviceType", "deviceTypes", "deviceSessions", "sessionsByDevice", "devices", "deviceBreakdown"),
        trafficSources = firstMapLong("trafficSource", "trafficSources"),
        countryDownloads = firstMapLong("countryWiseDownloads", "countryDownloads", "downloadsByCountry", "countries"),
        isRestricted = banned,
        restrictionReason = firstString("banReason", "ban_reason", "accStatus", "status", "moderation")
    )
}

/**
 * id prefers "id" or "dateKey" and falls back to "label", while label prefers "dateKey".
 */
fun JSONObject.toMinuteStat(): MinuteStat {
    return MinuteStat(
        id = firstString("id", "dateKey").ifBlank { firstString("label") },
        label = firstString("dateKey", "label", "id"),
        visits = firstLong("visits")
    )
}

fun JSONObject.toDailyStat(): DailyStat {
    return DailyStat(
        id = firstString("id", "date").ifBlank { firstString("label") },
        label = firstString("date", "label", "id"),
        downloads = firstLong("downloads"),
        ratingSum = firstDouble("ratingSum", "rating_sum"),
        ratingCount = firstLong("ratingCount", "rating_count"),
        impression = firstLong("impression", "impressions", "impressionCount"),
        clickthroughs = firstLong("clickthroughs", "clickThroughs", "clickthrough", "clickThrough", "clickthroughCount"),
        favorite = firstLong("favorite", "favorites", "favourites", "Favorate", "favoriteCount", "favoritesCount"),
        countryWiseDownloads = firstMapLong("countryWiseDownloads", "countryDownloads", "downloadsByCountry", "countries")
    )
}

fun JSONObject.toStudioReview(): StudioReview {
    return StudioReview(
        id = firstString("id", "uid"),
        userName = firstString("userName", "user_name", "displayName", "display_name", "name").ifBlank { "Appsinity user" },
        userPhoto = firstString("userPhoto", "user_photo", "photoURL", "photoUrl", "avatar"),
        rating = firstDouble("rating", "score", "stars"),
        text = firstString("review", "comment", "text"),
        createdAt = firstTime("createdAt", "created_at", "updatedAt", "updated_at")
    )
}

/**
 * optJSONObject gives null for elements that are not objects; those are dropped, so the list can
 * be shorter than the array.
 */
fun JSONArray.toStudioGames(): List<StudioGame> {
    return buildList {
        for (index in 0 until length()) {
            optJSONObject(index)?.toStudioGame()?.let(::add)
        }
    }
}

fun JSONArray.toStudioReviews(): List<StudioReview> {
    return buildList {
        for (index in 0 until length()) {
            optJSONObject(index)?.toStudioReview()?.let(::add)
        }
    }
}

fun JSONArray.toMinuteStats(): List<MinuteStat> {
    return buildList {
        for (index in 0 until length()) {
            optJSONObject(index)?.toMinuteStat()?.let(::add)
        }
    }
}

fun JSONArray.toDailyStats(): List<DailyStat> {
    return buildList {
        for (index in 0 until length()) {
            optJSONObject(index)?.toDailyStat()?.let(::add)
        }
    }
}

/**
 * Each field is checked at the top level and then under "data" before the next field is tried;
 * when none match, a new empty array is returned.
 */
fun JSONObject.firstArray(vararg fields: String): JSONArray {
    for (field in fields) {
        optJSONArray(field)?.let { return it }
        optJSONObject("data")?.optJSONArray(field)?.let { return it }
    }
    return JSONArray()
}

fun Number.shortCount(): String {
    val value = toDouble()
    return when {
        // For example, 1_234_567 / 100_000 = 12.35, rounded to 12, / 10 = 1.2, giving "1.2M";
        // 999_950 rounds up to "1000.0K". Whole results still print ".0", as in "2.0M".
        value >= 1_000_000 -> "${((value / 100_000.0).roundToInt() / 10.0)}M"
        value >= 1_000 -> "${((value / 100.0).roundToInt() / 10.0)}K"
        // Below 1000, Doubles and Floats get one decimal (4.56 gives "4.6") and other numbers
        // print whole (42 gives "42"). Negative values always land in these two branches.
        this is Double || this is Float -> String.format(Locale.US, "%.1f", value)
        else -> value.toLong().toString()
    }
}

fun Long.asDate(): String {
    // Zero or negative timestamps give an empty string; others are formatted in the device's
    // default time zone.
    if (this <= 0L) return ""
    return SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date(this))
}

private fun JSONObject.firstString(vararg fields: String): String {
    for (field in fields) {
        // Blank strings are skipped so a later key can supply the value; numbers and booleans
        // become their text, and nested objects or arrays are ignored.
        when (val value = lookup(field)) {
            is String -> if (value.isNotBlank()) return value
            is Number, is Boolean -> return value.toString()
        }
    }
    return ""
}

private fun JSONObject.firstBoolean(vararg fields: String): Boolean {
    for (field in fields) {
        // An actual Boolean is returned even when false. A string or number that is not a
        // true-like value moves on to the next key instead of returning false.
        when (val value = lookup(field)) {
            is Boolean -> return value
            is String -> if (value.equals("yes", true) || value.equals("true", true) || value == "1") return true
            is Number -> if (value.toInt() == 1) return true
        }
    }
    return false
}

private fun JSONObject.firstLong(vararg fields: String): Long {
    for (field in fields) {
        // Doubles are truncated, so 4.9 gives 4; a string such as "4.5" fails toLongOrNull and the
        // next key is tried.
        when (val value = lookup(field)) {
            is Long -> return value
            is Int -> return value.toLong()
            is Double -> return value.toLong()
            is String -> value.toLongOrNull()?.let { return it }
        }
    }
    return 0L
}

private fun JSONObject.firstDouble(vararg fields: String): Double {
    for (field in fields) {
        // Numeric strings are parsed; other non-numeric values fall through to the next key.
        when (val value = lookup(field)) {
            is Double -> return value
            is Long -> return value.toDouble()
            is Int -> return value.toDouble()
            is String -> value.toDoubleOrNull()?.let { return it }
        }
    }
    return 0.0
}

private fun JSONObject.firstTime(vararg fields: String): Long {
    for (field in fields) {
        // Numbers are taken as epoch values. A string is read as a number first, then against the
        // ISO patterns, and if both fail the next key is tried.
        when (val value = lookup(field)) {
            is Long -> return value
            is Int -> return value.toLong()
            is Double -> return value.toLong()
            is String -> return value.toLongOrNull() ?: parseIsoTime(value) ?: continue
        }
    }
    return 0L
}

private fun JSONObject.firstMapLong(vararg fields: String): Map<String, Long> {
    for (field in fields) {
        // Only object values count, and empty objects are skipped. A non-empty object is returned
        // even if none of its entries are numeric, which yields an empty map without trying later
        // keys.
        val obj = lookup(field) as? JSONObject ?: continue
        if (obj.length() <= 0) continue
        return buildMap {
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Doubles are truncated and numeric strings parsed; other entry values are left
                // out of the map.
                when (val value = obj.opt(key)) {
                    is Long -> put(key, value)
                    is Int -> put(key, value.toLong())
                    is Double -> put(key, value.toLong())
                    is String -> value.toLongOrNull()?.let { put(key, it) }
                }
            }
        }
    }
    return emptyMap()
}

// Reads a non-null field from the object itself, falling back to a nested "data" object.
private fun JSONObject.lookup(field: String): Any? {
    // A value at the top level wins over the same field under "data"; an explicit JSON null at the
    // top level falls through to "data".
    if (has(field) && !isNull(field)) return opt(field)
    optJSONObject("data")?.let { data ->
        if (data.has(field) && !data.isNull(field)) return data.opt(field)
    }
    return null
}

private fun parseIsoTime(raw: String): Long? {
    // Patterns are tried in order, and the first one that parses wins; millisecond forms come
    // first because the shorter forms would fail on them.
    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd HH:mm:ss.SSSXXX",
        "yyyy-MM-dd HH:mm:ssXXX"
    )
    for (pattern in patterns) {
        try {
            // A literal 'Z' suffix denotes UTC; explicit offsets override this zone.
            val format = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            // A failed parse throws and is caught, so the loop moves on to the next pattern; null
            // is returned once all have failed.
            return format.parse(raw)?.time
        } catch (_: Exception) {
        }
    }
    return null
}

private fun isRestrictedStatus(status: String): Boolean {
    // The match is exact after lowercasing, so surrounding spaces or other words do not count as
    // restricted.
    val normalized = status.lowercase(Locale.US)
    return normalized == "banned" || normalized == "suspended" || normalized == "terminated"
}
