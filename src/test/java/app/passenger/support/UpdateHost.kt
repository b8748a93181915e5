/*
 * Runs a local HTTPS server for update downloads and sets up the client side to connect to it. The
 * PKCS12 store is loaded once, on first use of the object, and serves both ends. start builds the
 * server's TLS context from the private key in the store. trust builds the default client socket
 * factory from the certificate in that same store. A test calls start, then serve for each path,
 * then trust before it connects; addPackageInstaller gives the downloaded APK an activity that can
 * open it.
 */
package app.passenger.support

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.robolectric.Shadows.shadowOf

/**
 * The update host as tests and the start serve it: an HTTPS server on 127.0.0.1 with the key in
 * tls/update-server.p12 (`.ci/run` points the allowed host names at this machine), and a client that trusts it.
 */
object UpdateHost {
    private val password = "changeit".toCharArray()
    /**
     * The same password opens the store here and unlocks the private key in start.
     */
    private val keys = KeyStore.getInstance("PKCS12").apply {
        UpdateHost::class.java.getResourceAsStream("/tls/update-server.p12").use { load(it, password) }
    }

    /** A started server on [port] (0: any free one); [serve] adds its files. */
    fun start(port: Int = 0): HttpsServer {
        val tls = SSLContext.getInstance("TLS")
        // Only key managers are passed in; null trust managers and a null random leave those to
        // the JSSE defaults.
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        // Port 0 lets the system choose a free port, which can be read afterwards from the
        // server's address, and backlog 0 takes the system default. The server is started before
        // it is returned, so contexts that serve adds later are live at once.
        return HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            start()
        }
    }

    /** Makes HttpsURLConnection trust the server's key; returns the factory it replaced. */
    fun trust(): SSLSocketFactory {
        val previous = HttpsURLConnection.getDefaultSSLSocketFactory()
        val tls = SSLContext.getInstance("TLS")
        // The trust managers come from the same store as the server key, so connections accept the
        // certificate that start presents.
        tls.init(null, TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        // This replaces the JVM-wide default for every later HttpsURLConnection. Passing the
        // returned factory back to setDefaultSSLSocketFactory undoes it.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        return previous
    }

    /** The phone's package installer, which opens a downloaded APK (content URI) for installing. */
    fun addPackageInstaller(context: Context) {
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        shadowOf(context.packageManager).addActivityIfNotPresent(installer)
        // The filter is attached to the component registered just above. It matches ACTION_VIEW of
        // a content URI with the APK MIME type.
        shadowOf(context.packageManager).addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("content")
            addDataType("application/vnd.android.package-archive")
        })
    }

    /**
     * Serves [bytes] at [path]. [range] gets each request's Range header and tells whether it is honoured:
     * "bytes=N-" is then answered with 206 from N (416 past the end). [midway] runs after the first half of the body.
     */
    fun serve(server: HttpsServer, path: String, bytes: ByteArray, range: (String?) -> Boolean = { true }, midway: () -> Unit = {}) {
        server.createContext(path) { exchange ->
            val header = exchange.requestHeaders.getFirst("Range")
            // A header is parsed only when range accepts it; a refused or absent header serves
            // from byte 0.
            val from = if (range(header)) header?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0 else 0
            if (from >= bytes.size) {
                exchange.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
                exchange.sendResponseHeaders(416, -1)
                exchange.close()
                return@createContext
            }
            if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
            // The length is always what remains from from. A full reply is therefore 200 with the
            // whole array, and a ranged one is 206.
            exchange.sendResponseHeaders(if (from > 0) 206 else 200, (bytes.size - from).toLong())
            // For example, 10 bytes with bytes=4- give from 4, Content-Range bytes 4-9/10, length
            // 6 and half 7. Bytes 4–6 are written and flushed, midway runs, then bytes 7–9 are
            // written.
            val half = from + (bytes.size - from) / 2
            exchange.responseBody.use {
                it.write(bytes, from, half - from)
                it.flush()
                // The flush comes first so the client can already read the first half while midway
                // runs.
                midway()
                it.write(bytes, half, bytes.size - half)
            }
        }
    }
}
