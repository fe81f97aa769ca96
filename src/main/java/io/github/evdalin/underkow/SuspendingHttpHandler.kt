package io.github.evdalin.underkow

import io.undertow.server.HttpServerExchange

/**
 * The suspending twin of Undertow's HttpHandler. A fun interface, so a lambda can stand for one.
 */
fun interface SuspendingHttpHandler {
    suspend fun handleRequest(exchange: HttpServerExchange)
}
