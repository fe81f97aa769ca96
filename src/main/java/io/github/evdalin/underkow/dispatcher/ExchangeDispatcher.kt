package io.github.evdalin.underkow.dispatcher

import io.undertow.server.HttpServerExchange
import io.undertow.util.SameThreadExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Takes an exchange off Undertow's IO thread and runs its suspending work as a coroutine.
 */
class ExchangeDispatcher {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun dispatch(exchange: HttpServerExchange, block: suspend () -> Unit) {
        // A dispatched exchange is not ended when the IO thread's handler returns. The task runs
        // once that handler has returned and only launches the coroutine, so no thread waits on it.
        exchange.dispatch(SameThreadExecutor.INSTANCE, Runnable { scope.launch { block() } })
    }
}
