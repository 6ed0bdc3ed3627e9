/*
 * Checks the JSON readers and formatters on small hand-built objects. The readers are
 * toStudioGame, toStudioAccount, toStudioReview and firstArray; the formatters are shortCount and
 * asDate. The cases cover alias order, lookup under "data", lenient parsing of booleans, numbers,
 * times and maps, and the edge values of the formatters.
 */
package com.gallalia.appsinitystudio

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StudioModelsTest {
    /**
     * Every accepted time format below must parse to this single epoch-millisecond value.
     */
    private val noon = 1_795_176_000_000L // 2026-11-20T12:00:00Z

    private fun json(text: String) = JSONObject(text)

    /**
     * Aliases are tried in order, each at the top level and then under "data". So "name" nested
     * under data beats a top-level "title", a blank name is skipped, and "apps" under data wins
     * over top-level "games".
     */
    @Test fun readersTakeEachAliasInOrderThenUnderData() {
        assertEquals("N", json("""{"title":"T","name":"N"}""").toStudioGame().name)
        assertEquals("Inner", json("""{"title":"Outer","data":{"name":"Inner"}}""").toStudioGame().name)
        assertEquals("T", json("""{"name":" ","title":"T"}""").toStudioGame().name)
        assertEquals(1, json("""{"games":[{},{}],"data":{"apps":[{}]}}""").firstArray("apps", "games").length())
    }

    /**
     * A JSON false settles the field outright, while a string that isn't true-like lets a later
     * alias decide.
     */
    @Test fun booleansAcceptOnlyTrueLikeValues() {
        fun verified(fields: String) = json("{$fields}").toStudioAccount().verified
        listOf("\"Yes\"", "\"TRUE\"", "\"1\"", "1").forEach { assertTrue(it, verified(""""verified":$it""")) }
        listOf("\"no\"", "2", "false").forEach { assertFalse(it, verified(""""verified":$it""")) }
        assertFalse(verified(""""verified":false,"emailVerified":true"""))
        assertTrue(verified(""""verified":"no","emailVerified":"yes""""))
    }

    /**
     * 12.9 truncates to 12. The string "12.5" is not a whole number, so it is skipped and the next
     * alias, viewCount, supplies 7.
     */
    @Test fun longsTruncateAndParseWholeNumberStrings() {
        assertEquals(12L, json("""{"views":12.9}""").toStudioGame().views)
        assertEquals(42L, json("""{"views":"42"}""").toStudioGame().views)
        assertEquals(7L, json("""{"views":"12.5","viewCount":"7"}""").toStudioGame().views)
    }

    /**
     * 13:00 at +01:00 is the same instant as 12:00Z. An unparseable value falls through to
     * updatedAt.
     */
    @Test fun timesReadEpochMillisAndIsoPatterns() {
        listOf("$noon", "\"$noon\"", "\"2026-11-20T12:00:00Z\"", "\"2026-11-20T12:00:00.000Z\"",
            "\"2026-11-20 13:00:00+01:00\"", "\"2026-11-20 13:00:00.000+01:00\"")
            .forEach { assertEquals(it, noon, json("""{"createdAt":$it}""").toStudioReview().createdAt) }
        assertEquals(noon, json("""{"createdAt":"soon","updatedAt":$noon}""").toStudioReview().createdAt)
    }

    /**
     * The empty first alias is skipped in favour of deviceType. Inside it, "x" is dropped and 2.7
     * truncates to 2.
     */
    @Test fun mapsSkipEmptyObjectsAndNonNumericEntries() {
        val game = json("""{"device_type":{},"deviceType":{"phone":"3","tv":"x","web":2.7,"pc":5}}""").toStudioGame()
        assertEquals(mapOf("phone" to 3L, "web" to 2L, "pc" to 5L), game.deviceBreakdown)
    }

    /**
     * Statuses match regardless of case, and the reason keeps the status text exactly as given.
     */
    @Test fun restrictingStatusesOrBannedFlagRestrictTheGame() {
        val suspended = json("""{"status":"Suspended"}""").toStudioGame()
        assertTrue(suspended.isRestricted)
        assertEquals("Suspended", suspended.restrictionReason)
        assertTrue(json("""{"moderation":"terminated"}""").toStudioGame().isRestricted)
        assertTrue(json("""{"banned":"yes"}""").toStudioGame().isRestricted)
        assertFalse(json("""{"status":"published"}""").toStudioGame().isRestricted)
    }

    /**
     * A missing approval status reads as "pending", and the display name falls back to the part of
     * the email before the at sign.
     */
    @Test fun accountWithoutApprovalStatusIsPending() {
        val account = json("""{"email":"zed@studio.test"}""").toStudioAccount()
        assertEquals("pending", account.approvalStatus)
        assertEquals("zed", account.displayName)
    }

    /**
     * Values below 1,000 stay unabbreviated, and 1,250,000 rounds to 1.3M. Negative values are
     * never abbreviated, doubles keep one decimal, and non-positive times give an empty string.
     */
    @Test fun shortCountAndAsDateAtTheirEdges() {
        assertEquals("999", 999.shortCount())
        assertEquals("1.0K", 1_000L.shortCount())
        assertEquals("1.0M", 1_000_000.shortCount())
        assertEquals("1.3M", 1_250_000.shortCount())
        assertEquals("7.0", 7.0.shortCount())
        assertEquals("-5000", (-5_000).shortCount())
        assertEquals("", 0L.asDate())
        assertEquals("", (-1L).asDate())
        assertEquals("Nov 20, 2026", noon.asDate())
    }
}
