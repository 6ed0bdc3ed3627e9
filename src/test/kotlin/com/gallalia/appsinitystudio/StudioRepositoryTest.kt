/*
 * Exercises StudioRepository's and StudioViewModel's error handling against servers whose replies
 * are fixed. withServer starts a throwaway HttpServer on a free local port, points the
 * studio.api.base system property at it for the block, then stops the server and restores the
 * property. failure runs a suspending call to completion and returns the message of whatever it
 * threw, or null on success.
 */
package com.gallalia.appsinitystudio

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import studiostub.StudioStubServer

/** The error paths the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class StudioRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** Points the app, for [block], at a server that answers each path with a fixed status and body. */
    private fun withServer(vararg replies: Pair<String, Pair<Int, String>>, block: () -> Unit) {
        // Port 0 lets the OS pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        replies.forEach { (path, reply) ->
            server.createContext(path) { exchange ->
                val body = reply.second.toByteArray()
                // HttpServer treats a length of -1 as no body at all, whereas 0 would mean a
                // chunked body of any length.
                exchange.sendResponseHeaders(reply.first, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        server.start()
        // The earlier value is restored afterwards, so later tests talk to their usual server
        // again.
        val previous = System.getProperty("studio.api.base")
        System.setProperty("studio.api.base", "http://127.0.0.1:${server.address.port}")
        try { block() } finally {
            server.stop(0)
            if (previous == null) System.clearProperty("studio.api.base") else System.setProperty("studio.api.base", previous)
        }
    }

    private fun failure(call: suspend () -> Unit) = runCatching { runBlocking { call() } }.exceptionOrNull()?.message

    /**
     * An HTML error body cannot be read as JSON, so the generic message is expected instead of the
     * body's text.
     */
    @Test fun nonJsonErrorBodyGivesTheFriendlyText() = withServer("/api/auth/login" to (400 to "<html>Bad request</html>")) {
        assertEquals("Please check the details and try again.", failure { StudioRepository(context).signIn("a@b.test", "pw") })
    }

    /**
     * Each new StudioRepository reads the stored session afresh. That shows a 401 on login, and
     * later a 403 from /api/auth/me, wipe the persisted session, not just one instance's copy.
     */
    @Test fun unauthorizedOrForbiddenAnswerWipesTheSavedSession() {
        StudioStubServer.shared
        runBlocking { StudioRepository(context).signIn("ada@studio.test", "orbit-42") }
        assertTrue(StudioRepository(context).hasSession())
        assertEquals("Wrong email or password.", failure { StudioRepository(context).signIn("ada@studio.test", "wrong") })
        assertFalse(StudioRepository(context).hasSession())

        withServer("/api/auth/login" to (200 to """{"token":"t","user":{"uid":"u"}}"""), "/api/auth/me" to (403 to "")) {
            val repository = StudioRepository(context)
            runBlocking { repository.signIn("a@b.test", "pw") }
            assertTrue(StudioRepository(context).hasSession())
            assertEquals("This account is not allowed to continue yet.", failure { repository.account() })
            assertFalse(StudioRepository(context).hasSession())
        }
    }

    @Test fun noAccountFoundSignsOut() = withServer(
        "/api/auth/login" to (200 to """{"token":"t","user":{"uid":"u"}}"""),
        "/api/auth/me" to (200 to """{"user":{"email":"a@b.test"}}""")
    ) {
        val model = StudioViewModel(context)
        model.signIn("a@b.test", "pw")
        val end = System.currentTimeMillis() + 10_000
        // The loop idles the main looper every 5 ms so main-thread work can progress, and gives up
        // after 10 seconds.
        while (model.uiState.value.loading && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Comparing the whole state checks that every field except the error went back to its
        // default, signedIn included.
        assertEquals(StudioUiState(error = "No account found"), model.uiState.value)
        assertFalse(StudioRepository(context).hasSession())
    }
}
