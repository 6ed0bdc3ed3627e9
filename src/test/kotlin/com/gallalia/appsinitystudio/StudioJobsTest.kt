/*
 * Runs user-level journeys against the real MainActivity under Robolectric, with the app pointed
 * at StudioStubServer. start() closes any open scenario and launches a fresh activity; calling it
 * twice in one test models restarting the app while SharedPreferences persist. Steps then find
 * nodes by exact text and use waitFor to poll, because network results arrive asynchronously.
 * Tests share one stub server and do not reset it, so a test that changes server data sets it
 * back.
 */
package com.gallalia.appsinitystudio

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo.Companion.Indeterminate
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import studiostub.StudioStubServer

/** Each job of shared/jobs.md, as a user runs it: MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class StudioJobsTest {
    /**
     * An empty compose rule launches nothing itself. It finds the Compose content of whichever
     * activity ActivityScenario has started.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun pointAtStub() {
        // Referencing the shared stub ensures it exists before any activity makes a request.
        StudioStubServer.shared
        // The view model factory keeps the first test's Application in a static field; each test
        // has its own Application (and SharedPreferences), as each run of the app does.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Closes the last launched activity so it does not outlive the test.
     */
    @After fun close() { scenario?.close() }

    private fun start() {
        // Closing first keeps exactly one activity alive, so text lookups never match a stale
        // screen.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Polls for up to 10,000 ms until some node shows exactly this text, and throws if it never
     * appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Fails when a text is missing and also when it matches more than one node.
     */
    private fun shows(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Scrolls first, because targets such as chips and buttons can sit below the fold of a
     * scrolling column.
     */
    private fun scrollAndClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Fields are found by their label text. performTextReplacement clears earlier input, so a
     * failed attempt can be retried.
     */
    private fun signIn(email: String, password: String, thenShows: String) {
        compose.onNodeWithText("Email address").performTextReplacement(email)
        compose.onNodeWithText("Password").performTextReplacement(password)
        click("Sign in")
        waitFor(thenShows)
    }

    private fun startAsAda() {
        start()
        signIn("ada@studio.test", "orbit-42", "Sky Racer")
    }

    private fun openSkyRacer() {
        startAsAda()
        click("Sky Racer")
        // Waiting for the views and visits line confirms that the analytics dashboard has loaded.
        waitFor("Views: 15.4K · Visits: 9.8K")
    }

    private fun logOut() {
        click("Account")
        scrollAndClick("Log out")
        waitFor("Email address")
    }

    /**
     * Opens the same preferences file where the app keeps its session token.
     */
    private fun prefs() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("appsinity_studio_vps", Context.MODE_PRIVATE)

    @Test fun launchShowsSignIn() {
        start()
        shows("Email address", "Password", "Sign in")
        compose.onAllNodesWithText("Home").assertCountEquals(0)
    }

    /**
     * The second start restores the saved session without a sign-in. Overwriting the token with a
     * value the server does not know makes the third start fail its session check and return to
     * sign-in.
     */
    @Test fun savedSessionSignsInAtNextStartUntilServerForgetsIt() {
        startAsAda()
        start()
        waitFor("Pixel Farm")
        // commit writes synchronously, so the new token is stored before the next launch reads it.
        prefs().edit().putString("token", "forgotten").commit()
        start()
        waitFor("Invalid session")
        shows("Email address")
    }

    @Test fun emailSignIn() {
        start()
        signIn("ada@studio.test", "wrong", "Wrong email or password.")
        shows("Email address")
        signIn("ada@studio.test", "orbit-42", "Sky Racer")
        shows("Pixel Farm", "Home")
    }

    @Test fun forgotPasswordOpensResetPage() {
        start()
        click("Forgot password?")
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.endsWith("/reset-password"))
    }

    @Test fun googleAndGithubSignInLeaveUserSignedOut() {
        start()
        // A separate model is built here, and idling the main looper runs its posted work before
        // the state is checked.
        scenario!!.onActivity { activity ->
            val model = StudioViewModel(activity.application)
            listOf(model::signInWithGoogle, model::signInWithGithub).forEach { signInWith ->
                signInWith(activity)
                shadowOf(Looper.getMainLooper()).idle()
                assertFalse(model.uiState.value.signedIn)
                assertTrue(model.uiState.value.error.endsWith("now uses email and password sign-in only."))
            }
        }
    }

    @Test fun bottomBarSwitchesTabs() {
        startAsAda()
        click("Account")
        waitFor("Email: ada@studio.test")
        click("Home")
        waitFor("Sky Racer")
        // After switching back, the Home item must be the selected one.
        compose.onNodeWithText("Home").assertIsSelected()
    }

    @Test fun homeListsTheAccountsApps() {
        startAsAda()
        shows("Android · Racing · published", "1.3K downloads · 15.4K views · ★ 4.5 (2)",
            "Web · Simulation · suspended", "Restricted: Copyright claim")
    }

    @Test fun searchNarrowsTheList() {
        startAsAda()
        // These queries show that search ignores case and also matches the platform and a
        // hyphenated form of the name.
        compose.onNodeWithText("Search apps").performTextInput("RACER")
        waitFor("Sky Racer")
        compose.onAllNodesWithText("Pixel Farm").assertCountEquals(0)
        compose.onNodeWithText("Search apps").performTextReplacement("web")
        waitFor("Pixel Farm")
        compose.onAllNodesWithText("Sky Racer").assertCountEquals(0)
        compose.onNodeWithText("Search apps").performTextReplacement("pixel-farm")
        waitFor("Pixel Farm")
        compose.onNodeWithText("Search apps").performTextReplacement("zzz")
        waitFor("No apps found")
    }

    @Test fun bannedAndPendingAccountsSeeNoApps() {
        start()
        // A banned account and a pending account, with a log-out between them, each see only their
        // notice and no search field.
        signIn("rex@studio.test", "nova-3", "Account restricted")
        logOut()
        signIn("mia@studio.test", "luna-5", "Approval pending")
        compose.onAllNodesWithText("Search apps").assertCountEquals(0)
    }

    @Test fun tappingAnAppOpensItsAnalytics() {
        openSkyRacer()
        compose.onNodeWithText("Analytics").assertIsSelected()
    }

    @Test fun dashboardShowsTheAppAndFallsBackToListingData() {
        openSkyRacer()
        // These values are expected as formatted by shortCount, for example 1,250 downloads shown
        // as 1.3K.
        shows("Downloads: 1.3K", "Rating: 4.5 (2 ratings)", "Favorites: 310 · Impressions: 52.0K", "Clickthroughs: 2.1K",
            "Donations: 12.5 · Earnings: 340.8", "tablet: 350", "featured: 550", "GH: 450", "12:02: 7 visits")
        click("Refresh")
        // Waits until no indeterminate progress bar remains, which means the refresh load has
        // finished.
        compose.waitUntil(10_000) { compose.onAllNodes(hasProgressBarRangeInfo(Indeterminate)).fetchSemanticsNodes().isEmpty() }
        shows("Views: 15.4K · Visits: 9.8K")
        click("Back")
        waitFor("Search apps")
        logOut()
        // A second account must see only its own apps.
        signIn("kai@studio.test", "comet-7", "Moon Miner")
        shows("Word Garden")
        compose.onAllNodesWithText("Sky Racer").assertCountEquals(0)
        click("Moon Miner")
        waitFor("Views: 2.6K · Visits: 1.9K")
        shows("Downloads: 480", "Rating: 3.0 (1 ratings)")
        click("Reviews")
        waitFor("Okay on my tablet.")
    }

    @Test fun rangeChipsChooseTheDaysListedAndSummed() {
        openSkyRacer()
        // The default 7-day range sums only the newest seven days, so the day before them must not
        // be listed.
        shows("Range: 39 downloads · 428 impressions · 15 clickthroughs · 11 favorites · rating 4.4", "2026-12-04: 8 downloads")
        compose.onAllNodesWithText("2026-12-03: 2 downloads").assertCountEquals(0)
        scrollAndClick("30 days")
        waitFor("Range: 140 downloads · 1.6K impressions · 68 clickthroughs · 48 favorites · rating 4.6")
        scrollAndClick("90 days")
        waitFor("Range: 204 downloads · 2.2K impressions · 81 clickthroughs · 55 favorites · rating 4.5")
        shows("2026-11-01: 6 downloads")
    }

    @Test fun analyticsWithNoAppOpenLeadsBackHome() {
        startAsAda()
        click("Analytics")
        waitFor("No app open")
        click("Back to Home")
        waitFor("Sky Racer")
    }

    @Test fun reviewsOfTheOpenApp() {
        startAsAda()
        click("Reviews")
        waitFor("No reviews loaded")
        click("Home")
        click("Sky Racer")
        waitFor("Views: 15.4K · Visits: 9.8K")
        click("Reviews")
        waitFor("Tobi")
        shows("★ 5.0 · Nov 20, 2026", "Fast and fun.", "Lena", "★ 4.0 · Dec 2, 2026", "Needs more tracks.")
        // "Reviews" appears twice: once as the bottom-bar label and once as the list heading.
        compose.onAllNodesWithText("Reviews").assertCountEquals(2)
    }

    @Test fun accountDetails() {
        startAsAda()
        click("Account")
        waitFor("Display name: Ada Games")
        shows("Email: ada@studio.test", "Username: ada", "Developer ID: DEV-1001", "Plan: Pro", "Subscription: active",
            "Account type: company", "Standing: good", "Verified: yes", "Approval: approved", "Ban status: no")
    }

    @Test fun editProfile() {
        start()
        signIn("kai@studio.test", "comet-7", "Moon Miner")
        click("Account")
        compose.onNodeWithText("Display name").performTextReplacement("Kai Studio")
        compose.onNodeWithText("Photo URL").performTextReplacement("https://img.test/kai.png")
        scrollAndClick("Save profile")
        waitFor("Display name: Kai Studio")
        // After a restart the new values must still show, so the edit was stored and not only held
        // in the screen's state.
        start()
        click("Account")
        waitFor("Display name: Kai Studio")
        shows("https://img.test/kai.png")
        // A changed email reaches the server too; it is set back for the other tests.
        listOf("kai@labs.test", "kai@studio.test").forEach { email ->
            scenario!!.onActivity { ViewModelProvider(it)[StudioViewModel::class.java].updateProfile("Kai Studio", "", email) }
            // Each email change, including the one that restores the original, must appear before
            // the next one is sent.
            waitFor("Email: $email")
        }
    }

    @Test fun logOutEndsTheSession() {
        startAsAda()
        logOut()
        // Logging out must remove the token key itself, not just blank it.
        assertFalse(prefs().contains("token"))
        start()
        shows("Email address")
    }
}
