// Shared plumbing of the stand-in servers in stubs/: an HTTP server on this machine (a free port),
// answering each request with JSON or bytes. Errors are {"error": "..."} with a 4xx code.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

abstract class StubServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val (code, body) = runCatching { handle(exchange) }.getOrElse { 400 to error(it.toString()) }
            val bytes = body as? ByteArray ?: body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** The answer's code and body: a JSONObject, a JSONArray or bytes. */
    protected abstract fun handle(exchange: HttpExchange): Pair<Int, Any>

    protected fun error(message: String?) = JSONObject().put("error", message)
    protected fun bodyJson(exchange: HttpExchange) = JSONObject(exchange.requestBody.readBytes().decodeToString())
    protected fun bearer(exchange: HttpExchange) = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    override fun close() = server.stop(0)
}
