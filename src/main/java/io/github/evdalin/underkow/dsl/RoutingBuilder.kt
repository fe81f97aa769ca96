/*
 * Collects HTTP routes, nested path groups, filters and exception handlers, then turns them into
 * one Undertow RoutingHandler. Each verb method adapts its handler to a SuspendingHttpHandler and
 * stores it under the prefixed template and the HTTP method. The path and filter methods record
 * child builders that share the dispatcher and the fallback exception handler. build() wraps each
 * stored route in a HandlerChain of the accumulated filters followed by the handler. It then
 * builds every child group after giving that group this builder's exception mappings.
 */
package io.github.evdalin.underkow.dsl

import io.github.evdalin.underkow.FunctionHandlerAdapter
import io.github.evdalin.underkow.HttpHandlerAdapter
import io.github.evdalin.underkow.MapUtils
import io.github.evdalin.underkow.SuspendingHttpHandler
import io.github.evdalin.underkow.chain.HandlerChain
import io.github.evdalin.underkow.dispatcher.ExchangeDispatcher
import io.github.evdalin.underkow.exception.SuspendingExceptionHandler
import io.undertow.server.HttpHandler
import io.undertow.server.HttpServerExchange
import io.undertow.server.RoutingHandler
import io.undertow.server.handlers.sse.ServerSentEventHandler
import io.undertow.util.HttpString
import io.undertow.util.Methods
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.reflect.KClass

/**
 * DSL receiver for route definitions. Registrations only fill the maps and lists below, and
 * nothing reaches Undertow until build() is called.
 */
@UndertowDsl
class RoutingBuilder(
    prefix: String = "",
    private val filters: Collection<SuspendingHttpHandler> = emptyList(),
    private val dispatcher: ExchangeDispatcher, private val unhandledExceptionHandler: SuspendingHttpHandler,
) {

    private val logger: Logger = LoggerFactory.getLogger(RoutingBuilder::class.java)

    /**
     * The stored prefix is trimmed, so " /api " becomes "/api", and nested builders concatenate
     * onto this trimmed value.
     */
    private val prefix = prefix.trim()

    init {
        // Checks the untrimmed constructor argument, so a whitespace-only prefix such as "  " is
        // rejected while an empty prefix is allowed.
        if (prefix.isNotEmpty() && prefix.isBlank()) {
            throw IllegalArgumentException("prefix must not be blank")
        }
    }

    /**
     * Maps the full template (prefix plus route template) to a map from HTTP method to handler.
     * Registering the same method and template again replaces the earlier handler.
     */
    private val templates: MutableMap<String, MutableMap<HttpString, SuspendingHttpHandler>> = mutableMapOf()

    /**
     * Child groups from path() and filter(). They are built only after this builder's own routes.
     */
    private val paths: MutableList<RouteInitializer> = mutableListOf()

    /**
     * Exception class to handler. This map is passed to every route's SuspendingExceptionHandler
     * and is merged into child groups during build().
     */
    private val exceptions: MutableMap<KClass<out Throwable>, SuspendingHttpHandler> = mutableMapOf()

    /**
     * Every verb overload delegates to addHandler. Overloads without a template register at the
     * builder's own prefix, because they pass "".
     */
    fun head(template: String, handler: suspend (exchange: HttpServerExchange) -> Unit) {
        addHandler(Methods.HEAD, template, handler)
    }

    fun head(handler: suspend (exchange: HttpServerExchange) -> Unit) {
        addHandler(Methods.HEAD, "", handler)
    }

    fun head(template: String, handler: SuspendingHttpHandler) {
        addHandler(Methods.HEAD, template, handler)
    }

    fun head(handler: SuspendingHttpHandler) {
        addHandler(Methods.HEAD, "", handler)
    }

    fun head(template: String, handler: HttpHandler) {
        addHandler(Methods.HEAD, template, handler)
    }

    fun head(handler: HttpHandler) {
        addHandler(Methods.HEAD, "", handler)
    }

    fun get(template: String, handler: suspend (exchange: HttpServerExchange) -> Unit) {
        addHandler(Methods.GET, template, handler)
    }

    fun get(handler: suspend (exchange: HttpServerExchange) -> Unit) {
        addHandler(Methods.GET, "", handler)
    }

    fun get(template: String = "", handler: SuspendingHttpHandler) {
        addHandler(Methods.GET, template, handler)
    }

    fun get(handler: SuspendingHttpHandler) {
        addHandler(Methods.GET, "", handler)
    }

    fun get(template: String, handler: HttpHandler) {
        addHandler(Methods.GET, template, handler)
    }

    fun get(handler: HttpHandler) {
        addHandler(Methods.GET, "", handler)
    }

    fun post(template: String, handler: suspend (exchange: HttpServerExchange) -> Unit) {
        addHandler(Methods.POST, template, handler)
    }

    fun post(handler: suspend (exchange: HttpServerExchange) -> Unit) {
        addHandler(Methods.POST, "", handler)
    }

    fun post(template: String, handler: SuspendingHttpHandler) {
        addHandler(Methods.POST, template, handler)
    }

    fun post(handler: SuspendingHttpHandler) {
        addHandler(Methods.POST, "", handler)
    }

    fun post(template: String, handler: HttpHandler) {
        addHandler(Methods.POST, template, handler)
    }

    fun post(handler: HttpHandler) {
        addHandler(Methods.POST, "", handler)
    }

    fun put(template: String, handler: suspend (exchange: HttpServerExchange) -> Unit) {
        addHandler(Methods.PUT, template, handler)
    }

    fun put(handler: suspend (exchange: HttpServerExchange) -> Unit) {
        addHandler(Methods.PUT, "", handler)
    }

    fun put(template: String, handler: SuspendingHttpHandler) {
        addHandler(Methods.PUT, template, handler)
    }

    fun put(handler: SuspendingHttpHandler) {
        addHandler(Methods.PUT, "", handler)
    }

    fun put(template: String, handler: HttpHandler) {
        addHandler(Methods.PUT, template, handler)
    }

    fun put(handler: HttpHandler) {
        addHandler(Methods.PUT, "", handler)
    }

    fun patch(template: String, handler: suspend (exchange: HttpServerExchange) -> Unit) {
        addHandler(Methods.PATCH, template, handler)
    }

    fun patch(handler: suspend (exchange: HttpServerExchange) -> Unit) {
        addHandler(Methods.PATCH, "", handler)
    }

    fun patch(template: String, handler: SuspendingHttpHandler) {
        addHandler(Methods.PATCH, template, handler)
    }

    fun patch(handler: SuspendingHttpHandler) {
        addHandler(Methods.PATCH, "", handler)
    }

    fun patch(template: String, handler: HttpHandler) {
        addHandler(Methods.PATCH, template, handler)
    }

    fun patch(handler: HttpHandler) {
        addHandler(Methods.PATCH, "", handler)
    }

    fun delete(template: String, handler: suspend (exchange: HttpServerExchange) -> Unit) {
        addHandler(Methods.DELETE, template, handler)
    }

    fun delete(handler: suspend (exchange: HttpServerExchange) -> Unit) {
        addHandler(Methods.DELETE, "", handler)
    }

    fun delete(template: String, handler: SuspendingHttpHandler) {
        addHandler(Methods.DELETE, template, handler)
    }

    fun delete(handler: SuspendingHttpHandler) {
        addHandler(Methods.DELETE, "", handler)
    }

    fun delete(template: String, handler: HttpHandler) {
        addHandler(Methods.DELETE, template, handler)
    }

    fun delete(handler: HttpHandler) {
        addHandler(Methods.DELETE, "", handler)
    }

    fun options(template: String, handler: suspend (exchange: HttpServerExchange) -> Unit) {
        addHandler(Methods.OPTIONS, template, handler)
    }

    fun options(handler: suspend (exchange: HttpServerExchange) -> Unit) {
        addHandler(Methods.OPTIONS, "", handler)
    }

    fun options(template: String, handler: SuspendingHttpHandler) {
        addHandler(Methods.OPTIONS, template, handler)
    }

    fun options(handler: SuspendingHttpHandler) {
        addHandler(Methods.OPTIONS, "", handler)
    }

    fun options(template: String, handler: HttpHandler) {
        addHandler(Methods.OPTIONS, template, handler)
    }

    fun options(handler: HttpHandler) {
        addHandler(Methods.OPTIONS, "", handler)
    }

    /**
     * Registers a server-sent event handler under GET. It goes through the HttpHandler overload,
     * so it is wrapped in HttpHandlerAdapter.
     */
    fun sse(template: String = "", handler: ServerSentEventHandler) {
        addHandler(Methods.GET, template, handler)
    }

    /**
     * The child prefix is this prefix plus the trimmed argument with no separator added, so "/api"
     * and "/users" give "/api/users". The child filters are this builder's filters followed by the
     * new ones, in that order.
     */
    fun path(prefix: String, vararg filters: SuspendingHttpHandler, init: RoutingBuilder.() -> Unit) {
        if (prefix.isBlank()) {
            throw IllegalArgumentException("prefix must not be blank")
        }
        // The child keeps the parent's dispatcher and fallback handler, so nested routes differ
        // only in prefix, filters and exception mappings.
        val path = RoutingBuilder(this.prefix + prefix.trim(), this.filters + filters.toList(), dispatcher, unhandledExceptionHandler)
        paths.add(RouteInitializer(path, init))
    }

    /**
     * Adds filters for a group of routes without changing the prefix, for example to apply a
     * filter to only some routes under the same path.
     */
    fun filter(vararg filters: SuspendingHttpHandler, init: RoutingBuilder.() -> Unit) {
        val path = RoutingBuilder(prefix, this.filters + filters.toList(), dispatcher, unhandledExceptionHandler)
        paths.add(RouteInitializer(path, init))
    }

    /**
     * A later call for the same exception class replaces the earlier handler.
     */
    fun on(exception: KClass<out Exception>, handler: SuspendingHttpHandler) {
        this.exceptions[exception] = handler
    }

    /**
     * These reified helpers turn the type argument into its KClass and wrap HttpHandler or lambda
     * handlers in adapters before storing them.
     */
    private inline fun <reified T : Exception> on(handler: SuspendingHttpHandler) {
        this.on(T::class, handler)
    }

    private inline fun <reified T : Exception> on(handler: HttpHandler) {
        this.on(T::class, HttpHandlerAdapter(handler))
    }

    private inline fun <reified T : Exception> on(noinline handler: suspend (exchange: HttpServerExchange) -> Unit) {
        this.on(T::class, FunctionHandlerAdapter(handler))
    }

    /**
     * Builds a new RoutingHandler on each call from the builder's current state.
     */
    fun build(): RoutingHandler {

        val routingHandler = RoutingHandler()

        // Each method on each template becomes its own route, with a fresh HandlerChain and
        // exception handler.
        templates.forEach { (template, pathHandlers) ->
            pathHandlers.forEach { (method, handler) ->
                logger.debug("found route $method $template")
                // The filter list ends with the route handler, so filters run before it in the
                // order they were declared along the nesting path.
                routingHandler.add(
                    method,
                    template, HandlerChain(
                        filters = this.filters + handler,
                        exceptionHandler = SuspendingExceptionHandler(exceptions, unhandledExceptionHandler),
                        dispatcher = dispatcher
                    )
                )
            }
        }

        // The merge happens before group.build(), so the child's routes are created with the
        // parent's exception mappings included. The MapUtils helper's name indicates that the
        // child's own mappings for the same class are kept.
        paths.forEach { group ->
            MapUtils.putAllIfAbsent(group.routingBuilder.exceptions, exceptions)
            // Child routes are merged into this handler after this builder's own routes.
            routingHandler.addAll(group.build())
        }

        return routingHandler
    }

    private fun addHandler(method: HttpString, template: String = "", handler: SuspendingHttpHandler) {
        // Only whitespace-only templates are rejected. An empty template is allowed and maps to
        // the prefix itself. The message says "prefix" even though it is the template that is
        // checked.
        if (template.isNotEmpty() && template.isBlank()) {
            throw IllegalArgumentException("prefix must not be blank")
        }
        // The template is appended directly to the prefix, so "/api" with "/items" is stored as
        // "/api/items", and "" is stored as "/api".
        this.templates.computeIfAbsent(this.prefix + template) { mutableMapOf() }[method] = handler
    }

    /**
     * Adapts a blocking Undertow HttpHandler to the suspending interface before storing it.
     */
    private fun addHandler(method: HttpString, template: String = "", handler: HttpHandler) {
        addHandler(method, template, HttpHandlerAdapter(handler))
    }

    /**
     * Adapts a suspending lambda to SuspendingHttpHandler before storing it.
     */
    private fun addHandler(
        method: HttpString,
        template: String = "",
        handler: suspend (exchange: HttpServerExchange) -> Unit,
    ) {
        addHandler(method, template, FunctionHandlerAdapter(handler))
    }
}
