/*
 * Checks values that StudioUiState derives. visibleGames ignores a whitespace-only query. The
 * account flags follow ban and approval status regardless of case, and both are false when there
 * is no account.
 */
package com.gallalia.appsinitystudio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StudioUiStateTest {
    @Test fun blankQueryKeepsEveryGame() {
        val games = listOf(StudioGame(id = "a"), StudioGame(id = "b"))
        assertEquals(games, StudioUiState(games = games, query = "  ").visibleGames)
    }

    @Test fun restrictionAndApprovalIgnoreCaseAndNeedAnAccount() {
        fun state(ban: String, approval: String) = StudioUiState(account = StudioAccount(banStatus = ban, approvalStatus = approval))
        // The capital T in "True" shows that the ban check ignores case, while "no" counts as
        // unrestricted.
        assertTrue(state("True", "approved").accountRestricted)
        assertFalse(state("no", "approved").accountRestricted)
        assertTrue(state("", "PENDING").approvalPending)
        assertFalse(state("", "approved").approvalPending)
        assertFalse(StudioUiState().accountRestricted || StudioUiState().approvalPending)
    }
}
