package com.gallalia.appsinitystudio

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import studiostub.StudioStubServer

/** Each job of shared/jobs.md, driven through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class StudioJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun pointAtStub() { StudioStubServer.shared }

    @After fun close() { scenario?.close() }

    private fun start() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun signIn(email: String, password: String) {
        compose.onNodeWithText("Email address").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    @Test fun launchShowsSignIn() {
        start()
        compose.onNodeWithText("Email address").assertExists()
        compose.onNodeWithText("Password").assertExists()
    }

    @Test fun emailSignIn() {
        start()
        signIn("ada@studio.test", "wrong")
        waitFor("Wrong email or password.")
        start()
        signIn("ada@studio.test", "orbit-42")
        waitFor("Sky Racer")
        compose.onNodeWithText("Pixel Farm").assertExists()
    }
}
