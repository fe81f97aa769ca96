package io.github.evdalin.underkow

import io.undertow.server.HttpServerExchange

/**
 * A suspending function seen as a SuspendingHttpHandler.
 */
class FunctionHandlerAdapter(
    private val handler: suspend (exchange: HttpServerExchange) -> Unit
) : SuspendingHttpHandler {
    override suspend fun handleRequest(exchange: HttpServerExchange) {
        handler(exchange)
    }
}
