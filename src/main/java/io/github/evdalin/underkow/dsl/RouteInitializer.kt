package io.github.evdalin.underkow.dsl

import io.undertow.server.RoutingHandler

/**
 * One nested group: its builder and the block that declares its routes.
 */
class RouteInitializer(
    val routingBuilder: RoutingBuilder,
    private val init: RoutingBuilder.() -> Unit
) {
    fun build(): RoutingHandler {
        routingBuilder.init()
        return routingBuilder.build()
    }
}
