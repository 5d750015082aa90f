// Stand-in for the app's backend server, which can't be had here: an HTTP server on 127.0.0.1
// (JDK com.sun.net.httpserver + Gson) with its state in memory. It serves only the endpoints that
// are registered with route(); an unknown path answers 404.
package com.solrodor.deepfakeapp.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class BackendStub {
    class Request(val method: String, val segments: Map<String, String>, val query: Map<String, String>,
                  val headers: Map<String, String>, val body: JsonObject) {
        val bearer: String? get() = headers["authorization"]?.removePrefix("Bearer ")?.trim()
    }

    class Reply(val status: Int, val body: Any?)

    val gson = Gson()
    private class Route(val method: String, val parts: List<String>, val handler: (Request) -> Reply)
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null

    /** Registers a handler; `{name}` segments of [path] are handed over in [Request.segments]. */
    fun route(method: String, path: String, handler: (Request) -> Reply) {
        routes += Route(method, path.trim('/').split('/'), handler)
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL (ending in '/'). */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange -> serve(exchange) }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/"
    }

    fun stop() { server?.stop(0) }

    private fun serve(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val reply = try {
            val match = routes.firstNotNullOfOrNull { route -> bind(route, exchange.requestMethod, parts)?.let { route to it } }
            if (match == null) Reply(404, mapOf("error" to "not found")) else {
                val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
                val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
                match.first.handler(Request(exchange.requestMethod, match.second, query, headers, body))
            }
        } catch (e: Exception) {
            Reply(500, mapOf("error" to e.toString()))
        }
        val bytes = gson.toJson(reply.body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun bind(route: Route, method: String, parts: List<String>): Map<String, String>? {
        if (route.method != method || route.parts.size != parts.size) return null
        val values = mutableMapOf<String, String>()
        for ((pattern, part) in route.parts.zip(parts)) {
            if (pattern.startsWith("{")) values[pattern.trim('{', '}')] = part else if (pattern != part) return null
        }
        return values
    }
}
