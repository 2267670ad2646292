/*
 * Starts the Node server once per JVM, or reuses the address already set in the chat.server.url
 * property. It writes that address to both properties the app reads, one for REST and one for
 * realtime.
 */
package com.pelbero.android.support

import java.util.concurrent.TimeUnit

/**
 * Starts the stand-in chat server (stubs/server) once per JVM on a free port of 127.0.0.1 and
 * points the app at it through its address settings, before the app is created.
 */
object StubServer {
    val url: String by lazy { System.getProperty("chat.server.url") ?: start() }

    private fun start(): String {
        val process = ProcessBuilder(
            "node", "stubs/server/server.js", "--port", "0", "--exit-on-stdin-close",
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // The first stdout line is "listening" followed by the port the server picked for port 0;
        // the rest of that line becomes the port.
        val line = process.inputStream.bufferedReader().readLine()
            ?: error("The stub server did not start (is 'npm ci --prefix stubs/server' done?)")
        val url = "http://127.0.0.1:${line.removePrefix("listening ").trim()}/"
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy(); process.waitFor(5, TimeUnit.SECONDS) })
        System.setProperty("chat.server.url", url)
        System.setProperty("chat.realtime.url", url)
        return url
    }
}
