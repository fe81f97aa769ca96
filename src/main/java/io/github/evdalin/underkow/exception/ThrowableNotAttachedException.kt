/*
 * Signals that exception dispatch ran on an exchange without an attached throwable.
 */
package io.github.evdalin.underkow.exception

import io.undertow.server.HttpServerExchange

class ThrowableNotAttachedException(
    exchange: HttpServerExchange
) : Exception("throwable attachment not found on $exchange")
