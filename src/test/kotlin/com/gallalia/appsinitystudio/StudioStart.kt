/*
 * Starts the shared stub server, lets the rule launch MainActivity and prints the root semantics
 * tree. Only when credentials are given does it fill the sign-in form, wait for a settled home
 * screen and print the tree again.
 */
package com.gallalia.appsinitystudio

import androidx.compose.ui.semantics.ProgressBarRangeInfo.Companion.Indeterminate
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import studiostub.StudioStubServer

/**
 * The app's start here (README): Robolectric hosts MainActivity against the stub server and the
 * screen is printed as its semantics tree. With -Dstudio.email and -Dstudio.password it signs in
 * through the sign-in screen and, once loading ends, prints the screen again. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StudioStart {
    /**
     * JUnit runs field initializers before it applies the rule, so reading shared here starts the
     * stub and sets its base URL property before MainActivity is launched.
     */
    private val stub = StudioStubServer.shared
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        println("Stub server: ${stub.baseUrl}\n" + compose.onRoot().printToString())
        val email = System.getProperty("studio.email") ?: return
        compose.onNodeWithText("Email address").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(System.getProperty("studio.password").orEmpty())
        compose.onNodeWithText("Sign in").performClick()
        // runCatching swallows the timeout after 10 seconds, so a failed sign-in still prints the
        // screen as it stands.
        runCatching {
            compose.waitUntil(10_000) {
                // The screen counts as settled once a Home text node exists and no indeterminate
                // progress indicator remains.
                compose.onAllNodesWithText("Home").fetchSemanticsNodes().isNotEmpty() &&
                    compose.onAllNodes(hasProgressBarRangeInfo(Indeterminate)).fetchSemanticsNodes().isEmpty()
            }
        }
        compose.waitForIdle()
        println(compose.onRoot().printToString())
    }
}
