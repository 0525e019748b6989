/*
 * Stand-in for the outside HTTPS hosts the app names, which can't be had here: the media
 * catalogue origin (live.media.example), the ads platform (vod-platform.example: an ad service,
 * so a plain stand-in that serves the plan and creatives it is given and keeps the play reports
 * posted to it) and the Lumora signage platform (lumora.example, a SignageStandIn). One JDK
 * HttpsServer on 127.0.0.1:443 answers them by Host. The names reach it through stubs/hosts
 * (-Djdk.net.hosts.file) and its certificate through the trust store that scripts/android.sh makes
 * (-Djavax.net.ssl.trustStore), the same file serving as its key store.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class WebStandIn(port: Int = 443) : AutoCloseable {
    /** Files served by host and path, e.g. `files["live.media.example/vod/catalog.json"]`. */
    val files = ConcurrentHashMap<String, ByteArray>()

    /** Bodies of the play reports posted to the ads platform, in order. */
    val plays = CopyOnWriteArrayList<String>()

    /** Whether the ads platform accepts play reports, and how many it refused. */
    @Volatile var acceptPlays = true
    val refusedPlays = AtomicInteger()

    /** Runs while a play report is in flight: received, not yet answered. */
    @Volatile var whilePlayInFlight: () -> Unit = {}

    /** The Lumora platform; down (503) while null. */
    @Volatile var lumora: SignageStandIn? = null

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        setHttpsConfigurator(HttpsConfigurator(tls()))
    }.serve { r ->
        when {
            r.host == "lumora.example" -> lumora?.handle(r) ?: Reply(503)
            r.host == "vod-platform.example" && r.path == "/api/tv/ads/plays" && r.method == "POST" ->
                if (acceptPlays) Reply(200, "{}".toByteArray()).also { whilePlayInFlight(); plays += r.body }
                else Reply(503).also { refusedPlays.incrementAndGet() }
            else -> files["${r.host}${r.path}"]?.let { Reply(200, it) } ?: Reply(404)
        }
    }

    override fun close() = server.stop(0)

    private fun tls(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}
