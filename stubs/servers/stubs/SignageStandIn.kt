/*
 * Stand-in for the shop's till (plain http on the LAN) and for the Lumora platform's signage API
 * (served by WebStandIn), which can't be had here: exactly the endpoints that TillClient,
 * TillSource and PlatformSource call, with real state. A hello registers its code as waiting;
 * staff claim a code ([claim]) as they would on the till; then hello answers paired with a device
 * id and token; publication and products check both; a publication is answered in full when the
 * screen's `have` is older than the version held, without "publication" otherwise; media by id.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class SignageStandIn private constructor(
    private val health: String,
    private val api: String,
    private val media: String,
) {
    private val waiting: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val claimed = ConcurrentHashMap<String, String>() // code -> device id
    private val tokens = ConcurrentHashMap<String, String>() // device id -> token
    @Volatile private var version = 0
    @Volatile private var publication: JSONObject? = null

    /** Media files by id. */
    val mediaFiles = ConcurrentHashMap<String, ByteArray>()

    /** The products the slideshows show. */
    @Volatile var products = JSONArray()

    /** Staff claim the code a screen shows; false when no screen is waiting with it. */
    fun claim(code: String): Boolean {
        if (!waiting.remove(code)) return false
        val device = "tv-${claimed.size + 1}"
        tokens[device] = UUID.randomUUID().toString()
        claimed[code] = device
        return true
    }

    /** Staff remove a paired screen: its token no longer opens anything. */
    fun remove(device: String) { tokens.remove(device) }

    /** Staff publish a timeline. */
    fun publish(version: Int, publication: JSONObject) {
        this.publication = publication
        this.version = version
    }

    fun handle(r: Request): Reply {
        val authorised = r.query["device"]?.let(tokens::get)?.let { it == r.query["token"] } == true
        return when {
            r.path == health -> Reply(JSONObject().put("status", "ok"))
            r.path == "$api/hello" && r.method == "POST" -> {
                val hello = JSONObject(r.body)
                val code = hello.getString("code")
                val device = claimed[code]
                val token = device?.let(tokens::get)
                if (token == null) waiting += code
                Reply(
                    JSONObject().put("paired", token != null).put("device_id", device.orEmpty())
                        .put("token", token.orEmpty()).put("name", hello.optString("name")),
                )
            }
            (r.path == "$api/publication" || r.path == "$api/products") && !authorised -> Reply(401)
            r.path == "$api/publication" -> {
                val reply = JSONObject().put("version", version)
                if ((r.query["have"]?.toIntOrNull() ?: 0) < version) reply.put("publication", publication)
                Reply(reply)
            }
            r.path == "$api/products" -> {
                val limit = r.query["limit"]?.toIntOrNull() ?: products.length()
                Reply(JSONObject().put("products", JSONArray((0 until minOf(limit, products.length())).map(products::get))))
            }
            r.path.startsWith(media) -> mediaFiles[r.path.removePrefix(media)]?.let { Reply(200, it) } ?: Reply(404)
            else -> Reply(404)
        }
    }

    companion object {
        /** The Lumora platform's API, to hang on [WebStandIn.lumora]. */
        fun platform() = SignageStandIn("/api/health", "/api/signage/tv", "/api/media/file/")
    }

    /** The shop's till, listening on a free loopback port; [base] is what SignageStore saves. */
    class Till : AutoCloseable {
        val api = SignageStandIn("/health", "/api/vendor/signage/tv", "/api/vendor/signage/media/")
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).serve(api::handle)
        val base = "127.0.0.1:${server.address.port}"
        override fun close() = server.stop(0)
    }
}
