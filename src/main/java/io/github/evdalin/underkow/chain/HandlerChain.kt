package io.github.evdalin.underkow.chain

import io.github.evdalin.underkow.SuspendingHttpHandler
import io.github.evdalin.underkow.dispatcher.ExchangeDispatcher
import io.undertow.server.HttpHandler
import io.undertow.server.HttpServerExchange
import io.undertow.server.handlers.ExceptionHandler

/**
 * Runs the filters and the route handler, in order, as one coroutine. A handler that has started
 * the response ends the chain; a throwable is attached to the exchange for the exception handler.
 */
class HandlerChain(
    private val filters: List<SuspendingHttpHandler>,
    private val exceptionHandler: SuspendingHttpHandler,
    private val dispatcher: ExchangeDispatcher,
) : HttpHandler {

    override fun handleRequest(exchange: HttpServerExchange) {
        dispatcher.dispatch(exchange) {
            try {
                for (handler in filters) {
                    if (exchange.isResponseStarted) break
                    handler.handleRequest(exchange)
                }
            } catch (throwable: Throwable) {
                exchange.putAttachment(ExceptionHandler.THROWABLE, throwable)
                exceptionHandler.handleRequest(exchange)
            }
            // Nothing answered: end the exchange so the client gets the status that was set. A
            // started response, such as an event stream, stays open.
            if (!exchange.isResponseStarted) exchange.endExchange()
        }
    }
}
