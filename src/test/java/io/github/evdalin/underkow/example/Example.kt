/*
 * Runs a small demo server. The routing builder declares plain and templated routes, an /admin
 * group guarded by a header-checking filter, and two routes that throw, with IllegalStateException
 * mapped to 409. Undertow then serves the built handler.
 */
package io.github.evdalin.underkow.example

import io.github.evdalin.underkow.SuspendingHttpHandler
import io.github.evdalin.underkow.dispatcher.ExchangeDispatcher
import io.github.evdalin.underkow.dsl.RoutingBuilder
import io.github.evdalin.underkow.exception.UnhandledExceptionHandler
import io.undertow.Undertow
import io.undertow.server.handlers.ExceptionHandler
import kotlinx.coroutines.delay

/**
 * The library's example: a few routes on 127.0.0.1 at the port given as the first argument
 * (8080 when none is given).
 */
fun main(args: Array<String>) {
    // A non-numeric argument makes toInt throw, so the program stops before any server starts.
    val port = args.firstOrNull()?.toInt() ?: 8080
    val routes = RoutingBuilder(dispatcher = ExchangeDispatcher(), unhandledExceptionHandler = UnhandledExceptionHandler()).apply {
        get("/hello") { exchange ->
            delay(100)
            exchange.responseSender.send("hello")
        }
        get("/users/{id}") { exchange ->
            exchange.responseSender.send("user ${exchange.queryParameters["id"]?.first}")
        }
        // Sends 401 when the header is absent or differs; when it matches, the filter does nothing
        // and the route answers.
        val token = SuspendingHttpHandler { exchange ->
            if (exchange.requestHeaders.getFirst("X-Token") != "secret") {
                exchange.statusCode = 401
                exchange.responseSender.send("unauthorized")
            }
        }
        path("/admin", token) {
            get("/stats") { exchange -> exchange.responseSender.send("stats") }
        }
        get("/conflict") { throw IllegalStateException("already taken") }
        get("/crash") { throw RuntimeException("boom") }
        // Only IllegalStateException is mapped, so /crash goes to the unhandled handler instead.
        on(IllegalStateException::class) { exchange ->
            exchange.statusCode = 409
            // Reads the exception from the attachment that the chain sets before it calls this
            // handler.
            exchange.responseSender.send("conflict: ${exchange.getAttachment(ExceptionHandler.THROWABLE).message}")
        }
    }.build()
    Undertow.builder().addHttpListener(port, "127.0.0.1").setHandler(routes).build().start()
    println("listening on http://127.0.0.1:$port")
}
