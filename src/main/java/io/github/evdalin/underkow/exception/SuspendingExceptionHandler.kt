/*
 * Picks a suspending handler for a failed request based on the throwable that Undertow's
 * ExceptionHandler attached to the exchange. Types with no entry in the map go to the unhandled
 * handler, and a missing attachment raises ThrowableNotAttachedException.
 */
package io.github.evdalin.underkow.exception

import io.github.evdalin.underkow.SuspendingHttpHandler
import io.undertow.server.HttpServerExchange
import io.undertow.server.handlers.ExceptionHandler
import kotlin.reflect.KClass

class SuspendingExceptionHandler(
    private val exceptionHandlers: Map<KClass<out Throwable>, SuspendingHttpHandler>,
    private val unhandledExceptionHandler: SuspendingHttpHandler
) : SuspendingHttpHandler {
    override suspend fun handleRequest(exchange: HttpServerExchange) {
        // dispatch on the exact class of the attached throwable, falling back to the unhandled handler
        exchange.getAttachment(ExceptionHandler.THROWABLE)?.let {
            // Lookup uses it::class, so a subclass of a mapped exception type does not match its
            // parent's entry and goes to unhandledExceptionHandler.
            return (exceptionHandlers[it::class] ?: unhandledExceptionHandler).handleRequest(exchange)
        } ?: throw ThrowableNotAttachedException(exchange)
    }
}
