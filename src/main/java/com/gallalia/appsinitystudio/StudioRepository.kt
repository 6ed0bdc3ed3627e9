/*
 * Talks to a JSON HTTP API for a developer account and keeps the session in private
 * SharedPreferences. Every network call goes through request, which runs on the IO dispatcher,
 * attaches the stored bearer token and turns non-2xx responses into exceptions, clearing the
 * session on 401 or 403. Sign-in stores the token first, then loads the account, and account()
 * refreshes both the in-memory cache and the saved uid and email. Game lists and dashboards try
 * studio endpoints first and fall back to the public catalog and listing endpoints when those fail
 * or come back empty.
 */
package com.gallalia.appsinitystudio

import android.app.Activity
import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The Studio API; the system property "studio.api.base" points the app at another server. */
internal fun studioApiBase(): String = System.getProperty("studio.api.base") ?: "https://api.brightforge.example"

class StudioRepository(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("appsinity_studio_vps", Context.MODE_PRIVATE)
    private val apiBase = studioApiBase()
    /**
     * The token survives restarts through prefs; an empty string means no session, which
     * hasSession and request both check with isNotBlank.
     */
    private var authToken: String = prefs.getString(KEY_TOKEN, "").orEmpty()
    private var cachedAccount: StudioAccount? = null

    /**
     * Prefers the cached account, then the saved uid; a blank saved uid gives null rather than an
     * empty string.
     */
    val currentUid: String?
        get() = cachedAccount?.uid ?: prefs.getString(KEY_UID, "").orEmpty().takeIf { it.isNotBlank() }

    val currentEmail: String
        get() = cachedAccount?.email ?: prefs.getString(KEY_EMAIL, "").orEmpty()

    fun hasSession(): Boolean = authToken.isNotBlank()

    suspend fun signIn(email: String, password: String) {
        val json = request(
            method = "POST",
            path = "/api/auth/login",
            body = JSONObject().put("email", email.trim()).put("password", password)
        )
        val token = json.optString("token")
        // error throws IllegalStateException, so a response without a token leaves the previous
        // token and cache untouched.
        if (token.isBlank()) error("The server did not return a session. Please try again.")
        authToken = token
        // If the login response has no user object, account() runs with the new token already set
        // and saves the session itself, then saveSession below writes it again.
        val account = json.optJSONObject("user")?.toStudioAccount() ?: account()
        cachedAccount = account
        saveSession(token, account)
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun signInWithGoogle(activity: Activity) {
        error("Brightforge Studio now uses email and password sign-in only.")
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun signInWithGithub(activity: Activity) {
        error("Brightforge Studio now uses email and password sign-in only.")
    }

    fun signOut() {
        authToken = ""
        cachedAccount = null
        // clear() removes every key in this preferences file, not only the three session keys.
        prefs.edit().clear().apply()
    }

    suspend fun updateProfile(displayName: String, photoUrl: String, email: String) {
        val body = JSONObject()
            .put("displayName", displayName)
            .put("photoUrl", photoUrl)
            .put("email", email)
        // Falls back to POST when the PATCH request fails.
        runCatching { request("PATCH", "/api/auth/profile", body) }
            .onFailure { request("POST", "/api/auth/profile", body) }
        // Re-reads the account from the server so cachedAccount reflects what was stored after the
        // update.
        cachedAccount = account()
    }

    suspend fun account(): StudioAccount {
        val response = request("GET", "/api/auth/me")
        val account = (response.optJSONObject("user") ?: response).toStudioAccount()
        // A response without a uid throws before the cache or prefs are changed.
        if (account.uid.isBlank()) error("No account found")
        cachedAccount = account
        saveSession(authToken, account)
        return account
    }

    suspend fun gamesForCurrentDeveloper(): List<StudioGame> {
        // Uses the cached account when present; otherwise a fetch whose failure propagates to the
        // caller.
        val account = cachedAccount ?: account()
        // Any failure of the studio endpoint becomes an empty list and sends the call to the
        // catalog fallback, although a 401 or 403 has already cleared the session inside request.
        val studioGames = runCatching {
            request("GET", "/api/studio/apps").firstArray("apps", "games", "items", "docs").toStudioGames()
        }.getOrDefault(emptyList())
        if (studioGames.isNotEmpty()) return studioGames
        // The public catalog is narrowed down to this developer's games.
        return request("GET", "/api/catalog?type=game&limit=300")
            .firstArray("items", "games", "apps", "docs")
            .toStudioGames()
            .filter { it.developerUid.isNotBlank() && it.developerUid == account.uid }
    }

    suspend fun dashboard(gameId: String): GameDashboard {
        // A failed studio dashboard request yields null and switches to the listing-based fallback
        // below.
        val json = runCatching { request("GET", "/api/studio/apps/${gameId.urlPart()}/dashboard") }.getOrNull()
        if (json != null) {
            // The game may sit under "game" or "app", or the response itself is treated as the
            // game.
            val game = (json.optJSONObject("game") ?: json.optJSONObject("app") ?: json).toStudioGame()
            return GameDashboard(
                game = game,
                minuteStats = json.firstArray("minuteStats", "statsMinute", "realtime").toMinuteStats(),
                dailyStats = json.firstArray("dailyStats", "statsDaily", "daily").toDailyStats(),
                reviews = json.firstArray("reviews").toStudioReviews()
            )
        }
        // The fallback accepts either the game id or its listing id; the listing calls use the listing id.
        val app = gamesForCurrentDeveloper().firstOrNull { it.id == gameId || it.listingId == gameId }
            ?: error("App not found")
        val reviews = runCatching { request("GET", "/api/listing-reviews?collection=games&listingId=${app.listingId.urlPart()}").firstArray("reviews", "items").toStudioReviews() }
            .getOrDefault(emptyList())
        // If analytics cannot be fetched, the listing's own counters are kept unchanged.
        val stats = runCatching { request("GET", "/api/listing-analytics?collection=games&listingId=${app.listingId.urlPart()}") }.getOrNull()
        val merged = if (stats != null) {
            val body = stats.optJSONObject("analytics") ?: stats.optJSONObject("data") ?: stats
            // Each counter keeps the app's value when its key is absent; for example, a body of
            // {"views":120} replaces only views.
            app.copy(
                views = body.optLong("views", app.views),
                visits = body.optLong("visits", app.visits),
                downloads = body.optLong("downloads", app.downloads),
                ratingAvg = body.optDouble("ratingAvg", app.ratingAvg),
                ratingCount = body.optLong("ratingCount", app.ratingCount)
            )
        } else app
        // The fallback dashboard has no minute or daily stats, so those are left to the
        // GameDashboard defaults.
        return GameDashboard(game = merged, reviews = reviews)
    }

    private suspend fun request(method: String, path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val connection = (URL("$apiBase$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both timeouts are in milliseconds.
            connectTimeout = 20_000
            readTimeout = 25_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            if (authToken.isNotBlank()) setRequestProperty("Authorization", "Bearer $authToken")
            if (body != null) {
                doOutput = true
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            }
        }
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        // errorStream can be null, in which case the body text becomes an empty string.
        val text = stream?.let { BufferedReader(InputStreamReader(it)).use { reader -> reader.readText() } }.orEmpty()
        connection.disconnect()
        if (code !in 200..299) {
            // A body that is not JSON makes runCatching return null, so the canned message is
            // used; for example, a 503 with an HTML body gives the 5xx text.
            val serverMessage = runCatching { JSONObject(text).optString("error") }.getOrNull()
            val safeMessage = serverMessage?.takeIf { it.isNotBlank() } ?: friendlyHttpError(code)
            // Auth failures clear the stored session before throwing, so hasSession turns false
            // for the caller.
            if (code == 401 || code == 403) signOut()
            error(safeMessage)
        }
        // An empty 2xx body becomes an empty JSONObject, so callers see missing fields rather than
        // a parse error.
        if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    /**
     * apply() writes to disk asynchronously; the values are visible to later reads from the same
     * prefs right away.
     */
    private fun saveSession(token: String, account: StudioAccount) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_UID, account.uid)
            .putString(KEY_EMAIL, account.email)
            .apply()
    }

    private fun friendlyHttpError(code: Int): String = when (code) {
        400 -> "Please check the details and try again."
        401 -> "Email or password is incorrect."
        403 -> "This account is not allowed to continue yet."
        404 -> "The Studio service is missing this feature on the server."
        409 -> "This account already exists. Please sign in."
        in 500..599 -> "Brightforge Studio is having a server issue. Please try again shortly."
        else -> "Could not reach Brightforge Studio. Please try again."
    }

    /**
     * URLEncoder uses form encoding, so a space becomes '+' rather than %20.
     */
    private fun String.urlPart(): String = URLEncoder.encode(this, "UTF-8")

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_UID = "uid"
        const val KEY_EMAIL = "email"
    }
}
