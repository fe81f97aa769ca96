/*
 * Lets a plain Undertow HttpHandler sit in a suspending chain by calling it directly on the
 * coroutine's thread, without suspending.
 */
package io.github.evdalin.underkow

import io.undertow.server.HttpHandler
import io.undertow.server.HttpServerExchange

/**
 * An Undertow HttpHandler seen as a SuspendingHttpHandler.
 */
class HttpHandlerAdapter(
    private val handler: HttpHandler
) : SuspendingHttpHandler {
    override suspend fun handleRequest(exchange: HttpServerExchange) {
        handler.handleRequest(exchange)
    }
}
