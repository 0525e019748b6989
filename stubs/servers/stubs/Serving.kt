/*
 * Part of the stand-ins for the outside servers the app talks to (see WebStandIn and
 * SignageStandIn): a reply, and the JDK HttpServer plumbing they share.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.util.concurrent.Executors

/** A reply: status and body. */
class Reply(val status: Int, val body: ByteArray = ByteArray(0)) {
    constructor(json: org.json.JSONObject) : this(200, json.toString().toByteArray())
}

/** A request as the stand-ins read it. */
class Request(val method: String, val host: String, val path: String, val query: Map<String, String>, val body: String)

/** Answers every request on [server] with [handle]; starts it. */
fun <S : HttpServer> S.serve(handle: (Request) -> Reply): S {
    createContext("/") { ex: HttpExchange ->
        ex.use {
            val reply = try {
                handle(
                    Request(
                        ex.requestMethod,
                        ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':'),
                        ex.requestURI.path,
                        query(ex.requestURI.rawQuery),
                        ex.requestBody.readBytes().decodeToString(),
                    ),
                )
            } catch (e: Exception) {
                Reply(400)
            }
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        }
    }
    executor = Executors.newCachedThreadPool()
    start()
    return this
}

private fun query(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
