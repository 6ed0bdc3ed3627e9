/*
 * Holds one immutable snapshot of the studio screen, deriving the visible game list and account
 * flags on every read.
 */
package com.gallalia.appsinitystudio

data class StudioUiState(
    val signedIn: Boolean = false,
    val loading: Boolean = false,
    val error: String = "",
    val account: StudioAccount? = null,
    val games: List<StudioGame> = emptyList(),
    val selectedGameId: String? = null,
    val dashboard: GameDashboard? = null,
    val query: String = "",
    val tab: StudioTab = StudioTab.Home
) {
    /**
     * A blank query shows every game; otherwise a game stays if its name, id or platform contains
     * the query, ignoring case.
     */
    val visibleGames: List<StudioGame>
        get() = if (query.isBlank()) {
            games
        } else {
            games.filter {
                it.name.contains(query, ignoreCase = true) ||
                    it.id.contains(query, ignoreCase = true) ||
                    it.platform.contains(query, ignoreCase = true)
            }
        }
    /**
     * With no account both checks are false, so the account is not restricted.
     */
    val accountRestricted: Boolean
        get() = account?.banStatus.equals("yes", ignoreCase = true) ||
            account?.banStatus.equals("true", ignoreCase = true)
    val approvalPending: Boolean
        get() = account?.approvalStatus.equals("pending", ignoreCase = true)
}
