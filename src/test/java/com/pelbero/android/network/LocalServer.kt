/*
 * Provides a throwaway HTTP server on a free loopback port. It answers every path with the code
 * and JSON body from answer, which covers cases the stub server cannot produce. Close it, usually
 * with use, when done.
 */
package com.pelbero.android.network

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/** A tiny HTTP server on 127.0.0.1 for answers the stub server never gives: [answer] is (code, JSON). */
class LocalServer(answer: (HttpExchange) -> Pair<Int, String>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (code, body) = answer(exchange)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        // Daemon threads leave the JVM free to exit, and close stops the server without waiting.
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)
}
