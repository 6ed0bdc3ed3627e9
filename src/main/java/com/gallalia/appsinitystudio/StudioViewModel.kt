/*
 * Holds one observable UI state for a developer studio screen and changes it in response to
 * sign-in, profile, search, tab and game-selection calls. Calls that reach the repository go
 * through launchLoading, which raises the loading flag, runs the work, turns any failure into an
 * error message and then clears the flag. Every sign-in path and profile update then calls
 * loadHome to refetch the account and its game list.
 */
package com.gallalia.appsinitystudio

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudioViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = StudioRepository(application)
    /**
     * signedIn starts from the stored session, so the first frame can show the right screen before
     * any network call.
     */
    private val _uiState = MutableStateFlow(StudioUiState(signedIn = repository.hasSession()))
    val uiState: StateFlow<StudioUiState> = _uiState.asStateFlow()

    /**
     * Home data loads only when a stored session exists; otherwise the model waits for a sign-in
     * call.
     */
    init { if (repository.hasSession()) refresh() }

    /**
     * signedIn is set only after the repository call returns; if it throws, launchLoading records
     * the error and the flag stays as it was.
     */
    fun signIn(email: String, password: String) = launchLoading {
        repository.signIn(email, password)
        _uiState.update { it.copy(signedIn = true) }
        loadHome()
    }

    fun signInWithGoogle(activity: Activity) = launchLoading {
        repository.signInWithGoogle(activity)
        _uiState.update { it.copy(signedIn = true) }
        loadHome()
    }

    fun signInWithGithub(activity: Activity) = launchLoading {
        repository.signInWithGithub(activity)
        _uiState.update { it.copy(signedIn = true) }
        loadHome()
    }

    fun updateProfile(displayName: String, photoUrl: String, email: String) = launchLoading {
        repository.updateProfile(displayName, photoUrl, email)
        loadHome()
    }

    fun signOut() {
        repository.signOut()
        // Replaces the whole state, so account, games, dashboard, query and tab fall back to their
        // defaults.
        _uiState.value = StudioUiState(signedIn = false)
    }

    fun refresh() = launchLoading { loadHome() }

    fun updateQuery(query: String) { _uiState.update { it.copy(query = query) } }

    fun selectTab(tab: StudioTab) { _uiState.update { it.copy(tab = tab) } }

    fun openGame(gameId: String) = launchLoading {
        // The dashboard is fetched before any state change, so a failure keeps the previous
        // selection and tab.
        val dashboard = repository.dashboard(gameId)
        _uiState.update { it.copy(selectedGameId = gameId, dashboard = dashboard, tab = StudioTab.Analytics) }
    }

    fun closeGame() { _uiState.update { it.copy(selectedGameId = null, dashboard = null, tab = StudioTab.Home) } }

    private suspend fun loadHome() {
        val account = repository.account()
        // Banned or not yet approved developers get no game list.
        val games = if (
            account.banStatus.equals("yes", true) || account.banStatus.equals("true", true) ||
            account.approvalStatus.equals("pending", true)
        ) emptyList() else repository.gamesForCurrentDeveloper()
        _uiState.update { it.copy(account = account, games = games, error = "") }
    }

    private fun launchLoading(block: suspend () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = "") }
            try { block() } catch (error: Throwable) {
                // A blank or null message becomes the fallback text; "Invalid session token"
                // matches case-insensitively and signs the user out.
                val message = error.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Please try again."
                _uiState.update { state ->
                    // A missing account or invalid session ends the session locally.
                    if (message == "No account found" || message.contains("Invalid session", true)) {
                        // A fresh state drops account and games but keeps the message so the
                        // sign-in screen can show it.
                        repository.signOut(); StudioUiState(signedIn = false, error = message)
                    } else {
                        state.copy(error = message)
                    }
                }
            } finally { _uiState.update { it.copy(loading = false) } }
        }
    }
}
