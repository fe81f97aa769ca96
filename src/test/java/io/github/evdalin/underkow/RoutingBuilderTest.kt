/*
 * Tests the routing builder. Each handler form (suspending lambda, SuspendingHttpHandler and plain
 * HttpHandler) is served by method and path template. Nested groups join their prefixes after
 * trimming surrounding spaces, and blank prefixes or templates are rejected with
 * IllegalArgumentException.
 */
package io.github.evdalin.underkow

import io.github.evdalin.underkow.dispatcher.ExchangeDispatcher
import io.github.evdalin.underkow.dsl.RoutingBuilder
import io.github.evdalin.underkow.exception.UnhandledExceptionHandler
import io.undertow.server.HttpHandler
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RoutingBuilderTest {

    @Test
    fun `routes answer by method and template for each handler kind`() {
        TestServer {
            get("/lambda") { exchange ->
                delay(10)
                exchange.responseSender.send("lambda")
            }
            post("/suspending", SuspendingHttpHandler { it.responseSender.send("suspending") })
            put("/undertow", HttpHandler { it.responseSender.send("undertow") })
            path("/items") {
                // A route with no template answers at the group's own prefix, here /items.
                head { it.statusCode = 202 }
            }
            get("/users/{id}") { it.responseSender.send("user " + it.queryParameters["id"]?.first) }
            delete("/twice") { it.responseSender.send("first") }
            // Registering the same method and template again replaces the first handler, so the
            // test expects "second".
            delete("/twice") { it.responseSender.send("second") }
        }.use { server ->
            assertEquals("lambda", server.send("/lambda").body())
            assertEquals("suspending", server.send("/suspending", "POST").body())
            assertEquals("undertow", server.send("/undertow", "PUT").body())
            assertEquals(202, server.send("/items", "HEAD").statusCode())
            assertEquals("user 42", server.send("/users/42").body())
            assertEquals("second", server.send("/twice", "DELETE").body())
            // A path that exists under another method answers 405, not 404.
            assertEquals(405, server.send("/lambda", "POST").statusCode())
        }
    }

    @Test
    fun `nested groups join their prefixes`() {
        TestServer {
            path("/api") {
                path("/v1") {
                    get("/users") { it.responseSender.send("users") }
                }
            }
            // Spaces around the prefix are trimmed, so this group serves /spaced/x.
            path(" /spaced ") {
                get("/x") { it.responseSender.send("x") }
            }
        }.use { server ->
            assertEquals("users", server.send("/api/v1/users").body())
            assertEquals("x", server.send("/spaced/x").body())
        }
    }

    @Test
    fun `blank prefixes and templates are rejected`() {
        fun builder(prefix: String) = RoutingBuilder(prefix, dispatcher = ExchangeDispatcher(), unhandledExceptionHandler = UnhandledExceptionHandler())
        val builder = builder(" /api ")
        // An empty prefix is accepted for the root builder, whereas a prefix of whitespace alone
        // is rejected, and a nested group may not be empty.
        builder("")
        assertThrows<IllegalArgumentException> { builder("   ") }
        assertThrows<IllegalArgumentException> { builder.path("") {} }
        assertThrows<IllegalArgumentException> { builder.path("  ") {} }
        assertThrows<IllegalArgumentException> { builder.get("   ") {} }
    }
}
