/*
 * Drives UpdateDownloader and the plugin bridge against a local HTTPS server that serves a
 * 300,000-byte APK. It covers plain and resumed downloads, hash and input checks, redirects, stall
 * and interruption handling, the install-permission flow and the release policy mapping. Status
 * maps come from getStatus, and awaitEnd polls them until the state leaves the running states.
 * Each test starts with install permission granted and Range honoured; @After cancels any download
 * and restores the default SSL socket factory.
 */
package app.passenger.support

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.sun.net.httpserver.HttpsServer
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pe.dorravex.app.AppHarness
import pe.dorravex.app.MainActivity

/**
 * UpdateDownloader as the plugin calls it, against a local HTTPS server for the allowed update host
 * (`.ci/run` points viajero-updates.example at 127.0.0.1; the test trusts its own certificate).
 */
@RunWith(RobolectricTestRunner::class)
class UpdateDownloaderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A fixed byte pattern, so the hash is the same on every run and any misplaced byte changes
     * it.
     */
    private val apk = ByteArray(300_000) { (it * 31 + it / 7).toByte() }
    /**
     * Upper-case hex, as sha256 below formats it; one test passes it lower-cased and still ends
     * ready_to_install.
     */
    private val apkSha = sha256(apk)
    /**
     * One entry per APK request, holding its Range header or "none", plus "redirect" for each
     * redirect hit. Server threads append while the test thread reads, hence the copy-on-write
     * list.
     */
    private val ranges = CopyOnWriteArrayList<String>()
    /**
     * A count of 0 lets the second half through at once. A test that sets 1 holds the body at the
     * half until countDown, or for 10 s at most.
     */
    @Volatile private var gate = CountDownLatch(0)
    @Volatile private var honourRange = true
    /**
     * Makes the next served body fail after its first half, then resets itself so the retry is
     * served fully.
     */
    @Volatile private var dropOnce = false
    private lateinit var server: HttpsServer
    private lateinit var url: String
    private lateinit var previousFactory: SSLSocketFactory

    @Before
    fun startServer() {
        // The previous default factory is kept so stopServer can put it back; the default is
        // process-wide and would otherwise outlive this class.
        previousFactory = UpdateHost.trust()
        server = UpdateHost.start()
        // Serves the APK, honouring "Range: bytes=N-" unless told not to, and records the Range header of each request.
        // Half the body, then the rest once the test opens the gate.
        UpdateHost.serve(server, "/app.apk", apk, range = { header -> ranges += header ?: "none"; honourRange }) {
            gate.await(10, TimeUnit.SECONDS)
            if (dropOnce) {
                dropOnce = false
                throw java.io.IOException("connection dropped")
            }
        }
        // Redirects to ?to=<url>, as a mirror does.
        server.createContext("/latest.apk") { exchange ->
            ranges += "redirect"
            exchange.responseHeaders.add("Location", exchange.requestURI.query.removePrefix("to="))
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
        }
        url = "https://viajero-updates.example:${server.address.port}/app.apk"
        // Granted up front so startDownload goes to the network instead of returning
        // permission_required.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun stopServer() {
        // Cancelled before the server stops, so no download thread is still running into the next
        // test.
        UpdateDownloader.cancelCurrent()
        server.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory)
    }

    @Test
    fun downloadsVerifiesAndDoesNotStartTwice() {
        gate = CountDownLatch(1)
        // The server sends 150_000 bytes, half of the APK, then waits on the gate, so the wait
        // below sees the download held mid-body.
        UpdateDownloader.startDownload(context, url, "app.apk", apkSha.lowercase())
        waitFor { UpdateDownloader.getStatus(context)["downloadedBytes"] == 150_000L }
        // The same request while it runs only reports its progress.
        val running = UpdateDownloader.startDownload(context, url, "app.apk", apkSha)
        // Progress 50 is 150_000 of 300_000 bytes. The upper-case hash still matches the running
        // lower-case request, so nothing new starts.
        assertEquals(listOf("downloading", 50, 300_000L), listOf(running["state"], running["progress"], running["totalBytes"]))
        gate.countDown()

        val status = awaitEnd()
        assertEquals("ready_to_install", status["state"])
        assertEquals(100, status["progress"])
        assertEquals(apk.size.toLong(), status["totalBytes"])
        assertEquals(apkSha, sha256(UpdateDownloader.getDownloadFile(context, "app.apk").readBytes()))
        // A single request without Range shows the second startDownload made none.
        assertEquals(listOf("none"), ranges)
    }

    @Test
    fun wrongShaEndsFailedWithoutAFileAndARetryDownloadsAgain() {
        // Sixty-four hex characters pass the format check but not the content check.
        UpdateDownloader.startDownload(context, url, "app.apk", "AB".repeat(32))
        val status = awaitEnd()
        assertEquals("failed", status["state"])
        assertEquals("La descarga no pasó la verificación de seguridad. Toca «Reintentar descarga».", status["error"])
        assertFalse(UpdateDownloader.getDownloadFile(context, "app.apk").exists())
        // "Reintentar descarga" with the same request downloads it again once the failed run has ended.
        waitFor { UpdateDownloader.activeDownloadKey == null }
        UpdateDownloader.startDownload(context, url, "app.apk", "AB".repeat(32))
        assertEquals("failed", awaitEnd()["state"])
        // Neither run sent a Range header, so the retry started from byte 0 rather than resuming.
        assertEquals(listOf("none", "none"), ranges)
    }

    @Test
    fun partialFileResumesWithRangeOrStartsOver() {
        val cases = listOf(
            Triple("app.apk", apk.copyOf(120_000), listOf("bytes=120000-")), // 206: appended
            Triple("whole.apk", apk, listOf("bytes=300000-")), // 416 for a complete file: verified as is
            Triple("long.apk", ByteArray(400_000), listOf("bytes=400000-", "none")), // 416: starts over
            Triple("other.apk", ByteArray(120_000), listOf("bytes=120000-")), // Range ignored: 200 written over
        )
        // The case name is the assertion message, so a failure shows which part file it came from.
        // The final hash check proves the zero-filled parts were never kept.
        for ((name, partBytes, expectedRanges) in cases) {
            honourRange = name != "other.apk"
            ranges.clear()
            // The part file sits next to the final file with .part appended.
            val part = File(UpdateDownloader.getDownloadFile(context, name).path + ".part")
            part.parentFile!!.mkdirs()
            part.writeBytes(partBytes)

            UpdateDownloader.startDownload(context, url, name, apkSha)
            assertEquals(name, "ready_to_install", awaitEnd()["state"])
            assertEquals(name, expectedRanges, ranges)
            assertEquals(name, apkSha, sha256(UpdateDownloader.getDownloadFile(context, name).readBytes()))
        }
    }

    @Test
    fun droppedConnectionIsRetriedFromWhereItStopped() {
        dropOnce = true
        UpdateDownloader.startDownload(context, url, "app.apk", apkSha)
        assertEquals("ready_to_install", awaitEnd()["state"])
        // The first request broke after 150_000 bytes, so the retry asks for the rest from there.
        assertEquals(listOf("none", "bytes=150000-"), ranges)
        assertEquals(apkSha, sha256(UpdateDownloader.getDownloadFile(context, "app.apk").readBytes()))
    }

    @Test
    fun redirectsOnlyToAllowedHosts() {
        // Another host the downloader accepts, reached only through the redirect.
        val mirror = url.replace("viajero-updates.example", "viajero.example")
        UpdateDownloader.startDownload(context, url.replace("app.apk", "latest.apk?to=$mirror"), "app.apk", apkSha)
        assertEquals("ready_to_install", awaitEnd()["state"])

        ranges.clear()
        val elsewhere = url.replace("viajero-updates.example", "localhost")
        // The redirect points at a host outside the allowed set. The only hit recorded is the
        // redirect, so the target was never fetched.
        UpdateDownloader.startDownload(context, url.replace("app.apk", "latest.apk?to=$elsewhere"), "new.apk", apkSha)
        val status = awaitEnd()
        assertEquals("failed", status["state"])
        assertEquals("No pudimos descargar la actualización. Toca «Reintentar descarga».", status["error"])
        assertEquals(listOf("redirect"), ranges)
    }

    @Test
    fun rejectsOtherSchemesHostsFileNamesAndHashes() {
        // In order: plain http, a host that only begins with the allowed name, a file name leaving
        // the download folder, a non-APK extension, a 63-character hash and a hash with a non-hex
        // character.
        val rejected = listOf(
            Triple(url.replace("https:", "http:"), "app.apk", apkSha),
            Triple("https://viajero-updates.example.evil.example/app.apk", "app.apk", apkSha),
            Triple(url, "../app.apk", apkSha),
            Triple(url, "app.zip", apkSha),
            Triple(url, "app.apk", apkSha.dropLast(1)),
            Triple(url, "app.apk", "G" + apkSha.drop(1)),
        )
        for ((u, name, sha) in rejected) {
            assertThrows(IllegalArgumentException::class.java) { UpdateDownloader.startDownload(context, u, name, sha) }
        }
        // Every case was rejected before any state was saved or any request sent.
        assertEquals("idle", UpdateDownloader.getStatus(context)["state"])
        assertTrue(ranges.isEmpty())
    }

    @Test
    fun stalledDownloadFailsAfterNinetySeconds() {
        // Simulates a saved download whose last progress was 91 s ago, just over the 90 s limit.
        // getStatus alone turns it into failed, with no server involved.
        context.getSharedPreferences("dorravex_update_flow_v2", Context.MODE_PRIVATE).edit()
            .putString("download_url", url).putString("file_name", "app.apk").putString("expected_sha", apkSha)
            .putString("update_state", "downloading").putLong("last_progress_at", System.currentTimeMillis() - 91_000L)
            .commit()
        val status = UpdateDownloader.getStatus(context)
        assertEquals("failed", status["state"])
        assertEquals("La descarga no avanzó durante 90 segundos. Toca «Reintentar descarga».", status["error"])
    }

    @Test
    fun installerAsksForPermissionThenOpensTheVerifiedFile() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        // Without permission, startDownload sends the user to the unknown-sources settings screen
        // from the application context and downloads nothing.
        assertEquals("permission_required", UpdateDownloader.startDownload(context, url, "app.apk", apkSha)["state"])
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        assertEquals("permission_required", UpdateDownloader.openInstaller(activity)["state"])
        // openInstaller does the same from the activity while permission is missing.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        assertTrue(ranges.isEmpty())

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        UpdateDownloader.startDownload(context, url, "app.apk", apkSha)
        assertEquals("ready_to_install", awaitEnd()["state"])
        UpdateHost.addPackageInstaller(context)
        assertEquals("installer_opened", UpdateDownloader.openInstaller(activity)["state"])
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://pe.dorravex.pasajero.update-files/updates/app.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the granted content URI returns the same verified bytes.
        assertEquals(apkSha, sha256(context.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }))

        // Once the new version is installed, the update state and file are cleared.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).lastUpdateTime =
            System.currentTimeMillis() + 1_000L
        // A last update time 1 s in the future is later than the download, which clearIfInstalled
        // takes as the new version being installed.
        UpdateDownloader.clearIfInstalled(context)
        assertEquals("idle", UpdateDownloader.getStatus(context)["state"])
        assertFalse(UpdateDownloader.getDownloadFile(context, "app.apk").exists())
    }

    @Test
    fun pluginDownloadsTheUpdateThroughTheBridge() {
        val app = AppHarness().start()
        try {
            // A three-character sha256 is refused by the bridge with an error code instead of an
            // exception.
            val options = JSONObject().put("downloadUrl", url).put("fileName", "app.apk").put("sha256", "abc")
            val bad = app.call("downloadAndInstallUpdate", options)
            assertEquals("UPDATE_DOWNLOAD_FAILED", bad.getJSONObject("error").getString("code"))
            // put returns the same JSONObject, so this reuses the options with only the hash
            // replaced.
            assertTrue(app.call("downloadAndInstallUpdate", options.put("sha256", apkSha)).getBoolean("success"))
            var state = JSONObject()
            waitFor {
                state = app.call("getUpdateDownloadState").getJSONObject("data")
                // The same running states as awaitEnd, but read through the bridge.
                state.getString("state") !in setOf("pending", "downloading", "paused", "verifying")
            }
            assertEquals("ready_to_install", state.getString("state"))
            assertEquals(apk.size.toLong(), state.getLong("downloadedBytes"))
            assertTrue(state.getBoolean("canInstall"))
        } finally {
            app.stop()
        }
    }

    @Test
    fun releasePolicyMapsTheBackendReplyWithFallbacks() {
        val app = AppHarness().start()
        try {
            // The reply leaves out minimumVersionCode and reason to exercise the fallbacks.
            app.backend.reply("getMobileReleasePolicy", mapOf(
                "status" to "update_available", "latestVersionCode" to 80, "latestVersionName" to "0.14.0",
                "downloadUrl" to url, "fileName" to "app.apk", "sha256" to apkSha, "bytes" to 300_000,
            ))
            val policy = app.call("getMobileReleasePolicy").getJSONObject("data")
            assertEquals("update_available", policy.getString("status"))
            assertEquals(80, policy.getInt("latestVersionCode"))
            assertEquals("0.14.0", policy.getString("latestVersionName"))
            assertEquals(listOf(url, "app.apk", apkSha), listOf("downloadUrl", "fileName", "sha256").map(policy::getString))
            assertEquals(300_000L, policy.getLong("bytes"))
            // Missing fields fall back to the installed version and "current".
            assertEquals(78, policy.getInt("minimumVersionCode"))
            assertEquals("current", policy.getString("reason"))
            val request = app.backend.requests().single { it.name == "getMobileReleasePolicy" }
            // The fallback 78 is the same installedVersionCode the request sends.
            assertEquals(78, (request.data as JSONObject).getInt("installedVersionCode"))
        } finally {
            app.stop()
        }
    }

    @Test
    fun resumingTheAppStartsAPermittedDownloadAndFailsAnInterruptedOne() {
        val prefs = context.getSharedPreferences("dorravex_update_flow_v2", Context.MODE_PRIVATE)
        fun resumeWith(state: String) {
            prefs.edit().putString("download_url", url).putString("file_name", "app.apk")
                .putString("expected_sha", apkSha).putString("update_state", state).commit()
            // Building MainActivity through setup runs its start-up, which reads the saved update
            // state.
            Robolectric.buildActivity(MainActivity::class.java).setup()
        }
        // A saved downloading state with no download running is reported as interrupted.
        resumeWith("downloading")
        val status = UpdateDownloader.getStatus(context)
        assertEquals("failed", status["state"])
        assertEquals("La descarga se interrumpió. Toca «Reintentar descarga» para continuarla.", status["error"])

        // Install permission granted while the app was away: the saved request downloads.
        resumeWith("permission_required")
        assertEquals("ready_to_install", awaitEnd()["state"])
    }

    private fun waitFor(condition: () -> Boolean) {
        // 500 rounds with a 20 ms sleep give about ten seconds before the test fails, reporting
        // the recorded ranges and status.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out; ranges=$ranges status=${UpdateDownloader.getStatus(context)}")
    }

    private fun awaitEnd(): Map<String, Any?> {
        // Polls until the state leaves pending, downloading, paused and verifying, and returns the
        // last status read.
        var status = UpdateDownloader.getStatus(context)
        waitFor {
            status = UpdateDownloader.getStatus(context)
            status["state"] !in setOf("pending", "downloading", "paused", "verifying")
        }
        return status
    }

    /**
     * Upper-case hex with two digits per byte, matching apkSha.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }
}
