/*
 * Fallback handler that answers any unmapped throwable with status 500.
 */
package io.github.evdalin.underkow.exception

import io.github.evdalin.underkow.SuspendingHttpHandler
import io.undertow.server.HttpServerExchange
import io.undertow.util.StatusCodes

class UnhandledExceptionHandler : SuspendingHttpHandler {
    override suspend fun handleRequest(exchange: HttpServerExchange) {
        exchange.statusCode = StatusCodes.INTERNAL_SERVER_ERROR
        // Sending a string with Undertow's default callback ends the exchange with a zero-length
        // body.
        exchange.responseSender.send("")
    }
}
