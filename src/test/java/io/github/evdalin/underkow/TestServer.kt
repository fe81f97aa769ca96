/*
 * Starts a real Undertow server for tests from a routing DSL block. It also provides an HttpClient
 * and helpers that build and send requests to that server. Calling close stops the server.
 */
package io.github.evdalin.underkow

import io.github.evdalin.underkow.dispatcher.ExchangeDispatcher
import io.github.evdalin.underkow.dsl.RoutingBuilder
import io.github.evdalin.underkow.exception.UnhandledExceptionHandler
import io.undertow.Undertow
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Serves the routes that init declares on 127.0.0.1 at a free port, with one IO thread.
 */
class TestServer(init: RoutingBuilder.() -> Unit) : AutoCloseable {

    /**
     * Port 0 lets the system pick a free port. With one IO thread, any handler that blocks it
     * stalls every other request.
     */
    private val server = Undertow.builder()
        .addHttpListener(0, "127.0.0.1")
        .setIoThreads(1)
        .setHandler(RoutingBuilder(dispatcher = ExchangeDispatcher(), unhandledExceptionHandler = UnhandledExceptionHandler()).apply(init).build())
        .build().apply { start() }

    /**
     * Reads back the port that was actually bound, since the listener asked for 0.
     */
    private val port = (server.listenerInfo[0].address as InetSocketAddress).port

    val client: HttpClient = HttpClient.newHttpClient()

    /**
     * Sends no body for any method, and the 10 second timeout stops a hung handler from hanging
     * the test.
     */
    fun request(path: String, method: String = "GET"): HttpRequest =
        HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .method(method, HttpRequest.BodyPublishers.noBody())
            .timeout(Duration.ofSeconds(10))
            .build()

    fun send(path: String, method: String = "GET"): HttpResponse<String> =
        client.send(request(path, method), HttpResponse.BodyHandlers.ofString())

    override fun close() = server.stop()
}
