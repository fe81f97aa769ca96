/*
 * Tests how requests pass through the handler chain on a live TestServer. A suspended handler does
 * not hold up the single IO thread, and an exchange that no handler answers is still ended with
 * the status that was set. Filters run from the outer group inward and can end a request by
 * responding. A thrown exception goes to the handler registered for its exact class, and a group's
 * own registration wins over the top-level one. A started event stream stays open for the client.
 */
package io.github.evdalin.underkow

import io.github.evdalin.underkow.exception.SuspendingExceptionHandler
import io.github.evdalin.underkow.exception.UnhandledExceptionHandler
import io.undertow.server.handlers.sse.ServerSentEventHandler
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.http.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.streams.toList

class HandlerChainTest {

    /**
     * Has no handler of its own, and the test expects it to reach the default 500, which shows
     * that lookup uses the exact class and not a superclass.
     */
    private class SubclassException : IllegalStateException()

    @Test
    fun `a suspended handler frees the IO thread and an unanswered exchange is ended`() {
        /**
         * Completed once the /wait handler is running, so the test knows the handler is parked
         * before it calls /release.
         */
        val started = CompletableDeferred<Unit>()
        /**
         * Resumes the /wait handler once /release has been served.
         */
        val released = CompletableDeferred<Unit>()
        TestServer {
            get("/wait") { exchange ->
                started.complete(Unit)
                // Suspends without blocking a thread, so /release can still be served while this
                // request waits.
                released.await()
                exchange.responseSender.send("released")
            }
            get("/release") { exchange ->
                released.complete(Unit)
                exchange.responseSender.send("ok")
            }
            get("/empty") { it.statusCode = 204 }
        }.use { server ->
            try {
                val waiting = server.client.sendAsync(server.request("/wait"), HttpResponse.BodyHandlers.ofString())
                // Fixes the order of the two requests, and the timeout keeps a broken server from
                // hanging the test.
                runBlocking { withTimeout(10_000) { started.await() } }
                assertEquals("ok", server.send("/release").body())
                // This request completes only after the /release handler has resumed it.
                assertEquals("released", waiting.get(10, TimeUnit.SECONDS).body())
                // The handler only sets 204 and never sends anything, so this passes only if the
                // chain ends the exchange itself.
                assertEquals(204, server.send("/empty").statusCode())
            } finally {
                // Frees a handler that holds the IO thread, so that the server can stop.
                released.complete(Unit)
            }
        }
    }

    @Test
    fun `filters run parent first, scoped to their routes, and may turn a request away`() {
        // Safe to write from the coroutine threads the handlers run on and to read from the test
        // thread.
        val calls = CopyOnWriteArrayList<String>()
        TestServer {
            path("/a", SuspendingHttpHandler { calls += "parent" }) {
                path("/b", SuspendingHttpHandler { calls += "child" }) {
                    get("/c") { calls += "c"; it.responseSender.send("c") }
                    filter(SuspendingHttpHandler { calls += "scoped" }) {
                        get("/d") { calls += "d"; it.responseSender.send("d") }
                    }
                }
            }
            // This filter responds, which starts the response, so the chain stops before the route
            // handler runs.
            path("/locked", SuspendingHttpHandler { it.statusCode = 401; it.responseSender.send("no") }) {
                get { calls += "locked" }
            }
        }.use { server ->
            val locked = server.send("/locked")
            assertEquals(401, locked.statusCode())
            assertEquals("no", locked.body())
            assertEquals("c", server.send("/a/b/c").body())
            // The /locked request left no entry, which confirms that its route handler never ran.
            assertEquals(listOf("parent", "child", "c"), calls)
            calls.clear()
            assertEquals("d", server.send("/a/b/d").body())
            // The scoped filter runs after the group filters and only for routes declared in its
            // block, so /a/b/c did not record it.
            assertEquals(listOf("parent", "child", "scoped", "d"), calls)
        }
    }

    @Test
    fun `exceptions reach the handler registered for their exact class`() {
        TestServer {
            get("/registered") { throw IllegalStateException("taken") }
            get("/unregistered") { throw IllegalArgumentException() }
            get("/subclass") { throw SubclassException() }
            // Top-level registration: it also covers nested groups that register nothing of their
            // own, as /inherits shows.
            on(IllegalStateException::class) { it.statusCode = 409; it.responseSender.send("parent") }
            // Here the exception is thrown by a filter, not by a route, and it still reaches the
            // registered handler.
            path("/inherits", SuspendingHttpHandler { throw IllegalStateException() }) {
                get { it.responseSender.send("unreached") }
            }
            path("/own") {
                get { throw IllegalStateException() }
                // The group's own registration takes precedence over the top-level one for the
                // routes in this group.
                on(IllegalStateException::class) { it.statusCode = 418; it.responseSender.send("own") }
            }
            get("/bare") { exchange ->
                val thrown = runCatching {
                    // Called directly, with no throwable attached to the exchange; the test
                    // expects it to throw ThrowableNotAttachedException, and the exception's name
                    // is sent back as the body.
                    SuspendingExceptionHandler(emptyMap(), UnhandledExceptionHandler()).handleRequest(exchange)
                }.exceptionOrNull()
                exchange.responseSender.send(thrown?.javaClass?.simpleName ?: "none")
            }
        }.use { server ->
            fun answer(path: String) = server.send(path).let { it.statusCode() to it.body() }
            assertEquals(409 to "parent", answer("/registered"))
            // A class with no registered handler goes to the unhandled handler, which answers 500
            // with an empty body.
            assertEquals(500 to "", answer("/unregistered"))
            assertEquals(500 to "", answer("/subclass"))
            assertEquals(409 to "parent", answer("/inherits"))
            assertEquals(418 to "own", answer("/own"))
            assertEquals(200 to "ThrowableNotAttachedException", answer("/bare"))
        }
    }

    @Test
    fun `server-sent events reach a client that reads the stream`() {
        TestServer {
            sse("/events", ServerSentEventHandler { connection, _ ->
                connection.send("a")
                // The client reads until it has two data lines, which works only if the chain left
                // the started response open instead of ending it.
                connection.send("b")
            })
        }.use { server ->
            server.client.send(server.request("/events"), HttpResponse.BodyHandlers.ofLines()).body().use { lines ->
                assertEquals(listOf("data:a", "data:b"), lines.filter { it.startsWith("data:") }.limit(2).toList())
            }
        }
    }
}
