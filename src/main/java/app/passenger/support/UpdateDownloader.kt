/*
 * Downloads an APK update over HTTPS from a fixed host allowlist, resumes it after connection
 * drops, checks its SHA-256 and hands it to the system package installer, keeping all request and
 * progress state in one SharedPreferences file. startDownload validates the request and reuses an
 * already verified file or a running job; otherwise it resets state and queues a RegistrationTask
 * on a single-thread executor, whose worker runDownload retries downloadFile with backoff and ends
 * in finalizeDownload. Callers poll getStatus, which rebuilds a status map from the stored state,
 * the files on disk and the stall timer. The shared generation counter links these: each start or
 * cancel bumps it, and a worker stops at its next check once the value differs from the one it
 * started with. openInstaller works only after the state reaches ready_to_install, and
 * clearIfInstalled wipes everything when the state is installer_opened and the app's update time
 * is later than the request's start.
 */
package app.passenger.support

import android.content.ClipData
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import download.ResumePlanner
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern

/**
 * startDownload, getStatus, openInstaller and cancelCurrent are synchronized on this object, so
 * they never interleave with each other; runDownload, clearIfInstalled and setFailed run without
 * that lock.
 */
object UpdateDownloader {
    /**
     * Request fields, state and progress all live in this private preferences file, and every
     * write uses apply, so writes are asynchronous.
     */
    private const val PREFS_NAME = "dorravex_update_flow_v2"
    /**
     * Used as both the connect and the read timeout of every HTTP request.
     */
    private const val TIMEOUT_MS = 20_000
    /**
     * checkStalled and getStatus both fail a download once 90 000 ms pass without a change in the
     * stored byte count.
     */
    private const val NO_PROGRESS_TIMEOUT_MS = 90_000L
    private const val KEY_URL = "download_url"
    private const val KEY_FILE_NAME = "file_name"
    private const val KEY_EXPECTED_SHA = "expected_sha"
    private const val KEY_STATE = "update_state"
    private const val KEY_ERROR = "update_error"
    private const val KEY_LAST_BYTES = "last_downloaded_bytes"
    private const val KEY_TOTAL_BYTES = "total_bytes"
    private const val KEY_STARTED_AT = "started_at"
    private const val KEY_LAST_PROGRESS_AT = "last_progress_at"
    /**
     * The first URL and every redirect target must use https and one of these hosts.
     */
    private val allowedHosts = setOf("viajero-updates.example", "viajero.example")
    /**
     * Incremented by each start and each cancel; a worker keeps the value it was started with and
     * stops once the two differ.
     */
    @JvmField val generation = AtomicLong(0L)
    /**
     * With a single thread, a newly queued download waits until the previous worker returns after
     * noticing the generation change.
     */
    private val executor = Executors.newSingleThreadExecutor(DaemonThreadFactory(1))

    /**
     * Holds the url, file name and SHA key of the last queued job, so an identical start returns
     * status instead of queuing a second worker; cancelCurrent sets it to null.
     */
    @JvmField @Volatile var activeDownloadKey: String? = null

    @Synchronized
    fun startDownload(
        context: Context,
        url: String,
        fileName: String,
        expectedSha: String,
    ): Map<String, Any?> {
        // Throws IllegalArgumentException for a non-https or unlisted host, a bad file name or a
        // SHA that is not 64 hex digits, before any state changes.
        validateRequest(url, fileName, expectedSha)
        val appContext = context.applicationContext
        // Hashes are compared in upper case, so callers may pass the SHA in either case.
        val normalizedSha = expectedSha.uppercase(Locale.ROOT)
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The same format is stored in activeDownloadKey, so the comparison on a repeated start
        // matches.
        val key = "$url\n$fileName\n$normalizedSha"
        // A request counts as the same only when all three stored values match; the empty defaults
        // never equal a validated URL.
        val sameDownload =
            prefs.getString(KEY_URL, "") == url &&
                prefs.getString(KEY_FILE_NAME, "") == fileName &&
                prefs.getString(KEY_EXPECTED_SHA, "") == normalizedSha

        // Without install permission the request is saved as permission_required and the settings
        // screen is opened; nothing downloads until startDownload is called again.
        if (needsInstallPermission(appContext)) {
            cancelCurrent()
            if (!sameDownload) {
                // clearDownload reads the stored file name, so it has to run before the
                // preferences are cleared.
                clearDownload(appContext, prefs)
                prefs.edit().clear().apply()
            }
            saveRequest(prefs, url, fileName, normalizedSha, "permission_required")
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return getStatus(appContext)
        }

        val destination = getDownloadFile(appContext, fileName)
        // A same request whose file exists and hashes correctly is marked ready without
        // downloading again; the hash reads the whole file on the calling thread.
        if (sameDownload && destination.isFile && computeSha256(destination) == normalizedSha) {
            prefs
                .edit()
                .putString(KEY_STATE, "ready_to_install")
                .putString(KEY_ERROR, "")
                .apply()
            return getStatus(appContext)
        }
        // The same request is already queued or running, so only its progress is reported.
        if (sameDownload && activeDownloadKey == key) return getStatus(appContext)

        // A different request cancels the old worker and deletes its files and state before the
        // new one is saved.
        if (!sameDownload) {
            cancelCurrent()
            clearDownload(appContext, prefs)
            prefs.edit().clear().apply()
        }
        // A leftover final file is removed, but the .part file stays, so a same request resumes
        // from its length.
        if (destination.exists()) {
            destination.delete()
        }
        saveRequest(prefs, url, fileName, normalizedSha, "pending")
        // Bumping the generation before execute makes the new task's value current and marks any
        // older worker as stale.
        synchronized(this) {
            val startedGeneration = generation.incrementAndGet()
            activeDownloadKey = key
            executor.execute(RegistrationTask(appContext, fileName, normalizedSha, url, startedGeneration))
        }
        return getStatus(appContext)
    }

    /**
     * The download worker that RegistrationTask runs on the executor for one started generation.
     */
    @JvmStatic
    fun runDownload(
        appContext: Context,
        fileName: String,
        normalizedSha: String,
        url: String,
        startedGeneration: Long,
    ) {
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var lastError: Exception? = null
        // The first attempt plus up to three retries after connection errors.
        for (attempt in 1..4) {
            // A cancel or newer start during backoff ends this worker without writing state.
            if (generation.get() != startedGeneration) return
            try {
                downloadFile(appContext, prefs, url, fileName, startedGeneration)
                // Checked again so a download cancelled mid-stream is never renamed or marked
                // ready.
                if (generation.get() != startedGeneration) return
                finalizeDownload(appContext, prefs, fileName, normalizedSha)
                return
            } catch (error: PluginIoException) {
                lastError = error
                break
            } catch (expected: PluginException) {
                val message =
                    expected.message
                        ?: "No pudimos completar la descarga. Toca «Reintentar descarga»."
                setFailed(prefs, message)
                return
            } catch (error: IOException) {
                lastError = error
            } catch (error: Exception) {
                setFailed(
                    prefs,
                    "No pudimos guardar la descarga. Revisa el espacio disponible y vuelve a intentarlo.",
                )
                return
            }
            // After the fourth attempt no pause is written; the loop ends and the failure below is
            // recorded.
            if (generation.get() != startedGeneration || attempt == 4) break
            prefs
                .edit()
                .putString(KEY_STATE, "paused")
                .putString(KEY_ERROR, "La conexión se interrumpió. Reintentando descarga…")
                .apply()
            try {
                // Backoff doubles per attempt: attempt 1 waits 1 000 ms, attempt 2 waits 2 000 ms,
                // attempt 3 waits 4 000 ms.
                Thread.sleep(1_000L * (1 shl (attempt - 1)))
            } catch (_: InterruptedException) {
                // Restores the interrupt flag and returns, leaving the state as paused.
                Thread.currentThread().interrupt()
                return
            }
            // Only the still-current worker flips paused back to pending, so a newer request's
            // state is not overwritten.
            if (generation.get() == startedGeneration) {
                prefs.edit().putString(KEY_STATE, "pending").putString(KEY_ERROR, "").apply()
            }
        }
        // Failures other than a stall are written only while this worker is still current, so a
        // cancelled run leaves a new request's state alone.
        if (lastError is PluginIoException) {
            setFailed(
                prefs,
                "La descarga no avanzó durante 90 segundos. Toca «Reintentar descarga».",
            )
        } else if (generation.get() == startedGeneration) {
            setFailed(
                prefs,
                "No pudimos completar la descarga. Revisa tu conexión y toca «Reintentar descarga».",
            )
        }
    }

    /**
     * Builds the status map from preferences and disk and may change state itself: a missing final
     * file or an expired stall timer turns the stored state into failed.
     */
    @Synchronized
    fun getStatus(context: Context): Map<String, Any?> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val fileName = prefs.getString(KEY_FILE_NAME, "").orEmpty()
        val sha = prefs.getString(KEY_EXPECTED_SHA, "").orEmpty()
        var state = prefs.getString(KEY_STATE, "idle").orEmpty().ifBlank { "idle" }
        // With no saved file name or SHA the result is idle, whatever state is stored.
        if (fileName.isBlank() || sha.isBlank()) {
            return buildStatus(state = "idle")
        }
        // Permission is checked on every poll, so revoking it shows permission_required even for a
        // finished download.
        if (needsInstallPermission(context)) {
            return buildStatus(state = "permission_required", fileName = fileName)
        }
        val destination = getDownloadFile(context, fileName)
        // Finished states report the final file size as both byte counts and 100 percent, or fail
        // when the file has been deleted.
        if (state == "ready_to_install" || state == "installer_opened") {
            if (!destination.isFile) {
                setFailed(prefs, "El archivo descargado ya no está disponible. Descárgalo nuevamente.")
                state = "failed"
            } else {
                val size = destination.length()
                return buildStatus(
                    state = state,
                    progress = 100,
                    downloadedBytes = size,
                    totalBytes = size,
                    fileName = fileName,
                    canInstall = true,
                )
            }
        }

        val partFile = getPartFile(context, fileName)
        val actualDownloaded = partFile.length().coerceAtLeast(0L)
        val storedDownloaded = prefs.getLong(KEY_LAST_BYTES, actualDownloaded)
        // Takes the larger of the .part length and the last saved count; with no saved count both
        // equal the file length.
        val downloaded = maxOf(actualDownloaded, storedDownloaded)
        val total = prefs.getLong(KEY_TOTAL_BYTES, 0L).coerceAtLeast(0L)
        // Example: 512 of 2 048 bytes gives 512 * 100 / 2 048 = 25; an unknown total of 0 reports
        // 0 percent.
        val progress = if (total > 0L) (downloaded * 100L / total).toInt().coerceIn(0, 100) else 0
        // Only active states are timed, so failed or idle requests never trip the stall check.
        if (state in setOf("pending", "downloading", "paused")) {
            val lastProgressAt = prefs.getLong(KEY_LAST_PROGRESS_AT, 0L)
            val now = System.currentTimeMillis()
            // A zero timestamp is skipped, and now >= lastProgressAt skips the check when the
            // clock moved backwards.
            if (
                lastProgressAt > 0L &&
                    now >= lastProgressAt &&
                    now - lastProgressAt >= NO_PROGRESS_TIMEOUT_MS
            ) {
                // The poll also cancels the worker so it stops at its next generation check.
                cancelCurrent()
                state = "failed"
                setFailed(
                    prefs,
                    "La descarga no avanzó durante 90 segundos. Toca «Reintentar descarga».",
                )
            }
        }
        return buildStatus(
            state = state,
            progress = progress,
            downloadedBytes = downloaded,
            totalBytes = total,
            fileName = fileName,
            error = prefs.getString(KEY_ERROR, "").orEmpty(),
        )
    }

    /**
     * Returns status after asking for permission or after launching the installer; throws
     * IllegalArgumentException when the download is not ready, the file is gone or no activity
     * handles the intent.
     */
    @Synchronized
    fun openInstaller(activity: AppCompatActivity): Map<String, Any?> {
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (needsInstallPermission(activity)) {
            prefs.edit().putString(KEY_STATE, "permission_required").apply()
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return getStatus(activity)
        }
        // getStatus may have just turned a missing file into failed, which the state check below
        // then rejects.
        val status = getStatus(activity)
        val state = status["state"]
        if (state != "ready_to_install" && state != "installer_opened") {
            throw IllegalArgumentException("La actualización todavía no está lista para instalar.")
        }
        val fileName = prefs.getString(KEY_FILE_NAME, "").orEmpty()
        val file = getDownloadFile(activity, fileName)
        if (!file.isFile) {
            throw IllegalArgumentException("El archivo descargado ya no está disponible.")
        }
        // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with this
        // authority is declared and its paths cover the file.
        val authority = "${activity.packageName}.update-files"
        val uri = FileProvider.getUriForFile(activity, authority, file)
        val intent =
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the installer read
                // the content URI.
                clipData = ClipData.newRawUri("Actualización de Viajero", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        if (intent.resolveActivity(activity.packageManager) == null) {
            throw IllegalArgumentException("Android no encontró el instalador de aplicaciones.")
        }
        // installer_opened plus the stored started_at are what clearIfInstalled later uses to
        // detect a completed update.
        prefs
            .edit()
            .putString(KEY_STATE, "installer_opened")
            .putString(KEY_ERROR, "")
            .apply()
        activity.startActivity(intent)
        return buildStatus(
            state = "installer_opened",
            progress = 100,
            downloadedBytes = file.length(),
            totalBytes = file.length(),
            fileName = fileName,
            canInstall = true,
        )
    }

    // Bumping the generation makes any running download loop stop at its next check.
    @Synchronized
    fun cancelCurrent() {
        generation.incrementAndGet()
        activeDownloadKey = null
    }

    /**
     * Once the installer was opened, a package lastUpdateTime later than started_at means the
     * update was installed, so the APK, the .part file and all state are removed.
     */
    fun clearIfInstalled(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_STATE, "") != "installer_opened") return
        // The Long.MAX_VALUE default means a missing start time is never earlier than the install
        // time.
        val startedAt = prefs.getLong(KEY_STARTED_AT, Long.MAX_VALUE)
        val installedTime =
            runCatching {
                @Suppress("DEPRECATION")
                context.packageManager
                    .getPackageInfo(context.packageName, 0)
                    .lastUpdateTime
            }.getOrDefault(0L)
        if (installedTime > startedAt) {
            cancelCurrent()
            clearDownload(context, prefs)
            prefs.edit().clear().apply()
        }
    }

    /**
     * Files live in the app-specific external Downloads directory; requireNotNull throws
     * IllegalArgumentException when that storage is unavailable.
     */
    fun getDownloadFile(context: Context, fileName: String): File =
        requireNotNull(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
            .let { File(it, fileName) }

    /**
     * Partial data goes to name.apk.part beside the final file and is renamed only after the
     * download ends.
     */
    private fun getPartFile(context: Context, fileName: String): File =
        File("${getDownloadFile(context, fileName).path}.part")

    /**
     * downloadId is always -1, and permissionRequired is derived from state, so the two cannot
     * disagree.
     */
    private fun buildStatus(
        state: String,
        progress: Int = 0,
        downloadedBytes: Long = 0L,
        totalBytes: Long = 0L,
        fileName: String = "",
        canInstall: Boolean = false,
        error: String = "",
    ): Map<String, Any?> =
        mapOf(
            "state" to state,
            "progress" to progress,
            "downloadedBytes" to downloadedBytes,
            "totalBytes" to totalBytes,
            "downloadId" to -1L,
            "fileName" to fileName,
            "canInstall" to canInstall,
            "permissionRequired" to (state == "permission_required"),
            "error" to error,
        )

    private fun validateRequest(url: String, fileName: String, sha: String) {
        val parsed = Uri.parse(url)
        require(parsed.scheme == "https" && parsed.host in allowedHosts)
        // Only letters, digits, dot, underscore and hyphen ending in .apk, so the name has no path
        // separator and stays inside the downloads directory.
        require(Pattern.compile("^[A-Za-z0-9._-]+\\.apk$").matcher(fileName).matches())
        // Exactly 64 hex digits, the hex length of a SHA-256 digest.
        require(Pattern.compile("^[A-Fa-f0-9]{64}$").matcher(sha).matches())
    }

    private fun saveRequest(
        prefs: SharedPreferences,
        url: String,
        fileName: String,
        sha: String,
        state: String,
    ) {
        val now = System.currentTimeMillis()
        // started_at keeps its first positive value across re-saves and is set to now only when
        // none is stored; last_progress_at always restarts the stall timer.
        prefs
            .edit()
            .putString(KEY_URL, url)
            .putString(KEY_FILE_NAME, fileName)
            .putString(KEY_EXPECTED_SHA, sha)
            .putString(KEY_STATE, state)
            .putString(KEY_ERROR, "")
            .putLong(KEY_STARTED_AT, prefs.getLong(KEY_STARTED_AT, 0L).takeIf { it > 0L } ?: now)
            .putLong(KEY_LAST_PROGRESS_AT, now)
            .apply()
    }

    private fun downloadFile(
        context: Context,
        prefs: SharedPreferences,
        url: String,
        fileName: String,
        generation: Long,
    ) {
        // Allows one restart from an empty file after a 416; a second one fails the job.
        var rangeRestarted = false
        val partFile = getPartFile(context, fileName)
        partFile.parentFile?.mkdirs()
        // Each pass re-reads the .part length, so after a restart the request asks for the whole
        // file again.
        outer@ while (isCurrentGeneration(generation)) {
            var downloaded = partFile.length().coerceAtLeast(0L)
            // Fails before connecting if the stored byte count has not moved for 90 seconds.
            checkStalled(prefs, downloaded)
            // Example: a 1 048 576-byte .part file sends Range: bytes=1048576-.
            val range = if (downloaded > 0L) "bytes=$downloaded-" else null
            var currentUrl = url
            // At most six requests, the first plus five redirects; a redirect on the last one
            // raises IOException.
            for (redirect in 0..5) {
                val parsed = Uri.parse(currentUrl)
                // Every hop is rechecked against the allowlist because automatic redirects are
                // turned off below.
                if (parsed.scheme != "https" || parsed.host !in allowedHosts) {
                    throw PluginException("No pudimos descargar la actualización. Toca «Reintentar descarga».")
                }
                val connection = (URL(currentUrl).openConnection() as HttpURLConnection)
                connection.instanceFollowRedirects = false
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.requestMethod = "GET"
                // identity keeps the body uncompressed, so byte counts line up with
                // Content-Length, Content-Range and file offsets.
                connection.setRequestProperty("Accept-Encoding", "identity")
                if (range != null) connection.setRequestProperty("Range", range)
                if (connection.responseCode in 300..399) {
                    val location = connection.getHeaderField("Location")
                    connection.disconnect()
                    if (location.isNullOrBlank() || redirect == 5) throw IOException("invalid redirect")
                    // Resolves a relative Location against the current URL; the same Range header
                    // goes to the new target.
                    currentUrl = URL(URL(currentUrl), location).toString()
                    continue
                }
                try {
                    val responseCode = connection.responseCode
                    val contentRange = connection.getHeaderField("Content-Range")
                    // Only 200, 206 and 416 continue; 408, 429 and 5xx are retried by runDownload
                    // and any other code fails the job.
                    if (responseCode !in setOf(200, 206, 416)) {
                        if (responseCode == 408 || responseCode == 429 || responseCode in 500..599) {
                            throw IOException("HTTP $responseCode")
                        }
                        throw PluginException(
                            "No pudimos descargar la actualización. Toca «Reintentar descarga».",
                        )
                    }
                    // ResumePlanner turns Content-Range, the local length and the code into
                    // alreadyComplete, startingOffset and append.
                    val plan = ResumePlanner.plan(contentRange, downloaded, responseCode)
                    if (responseCode == 416 && !plan.alreadyComplete) {
                        // The server rejected the resume range: start over once from an empty file.
                        if (rangeRestarted) {
                            throw PluginException(
                                "No pudimos reanudar la descarga. Toca «Reintentar descarga».",
                            )
                        }
                        RandomAccessFile(partFile, "rw").use { it.setLength(0L) }
                        rangeRestarted = true
                        continue@outer
                    }
                    // Nothing left to fetch, so runDownload goes on to verify the file.
                    if (plan.alreadyComplete) return
                    downloaded = plan.startingOffset
                    val total = resolveTotalBytes(connection, contentRange, downloaded)
                    // A non-appending plan empties the file before writing starts at
                    // startingOffset.
                    RandomAccessFile(partFile, "rw").use { output ->
                        if (!plan.append) output.setLength(0L)
                        output.seek(downloaded)
                        // Saved before reading so pollers see the total even if the first read
                        // hangs.
                        saveProgress(prefs, downloaded, total)
                        connection.inputStream.use { input ->
                            val buffer = ByteArray(64 * 1024)
                            while (isCurrentGeneration(generation)) {
                                // Checked before each read; the read itself can still block up to
                                // TIMEOUT_MS.
                                checkStalled(prefs, downloaded)
                                val bytesRead = input.read(buffer)
                                if (bytesRead < 0) break
                                if (bytesRead == 0) continue
                                output.write(buffer, 0, bytesRead)
                                downloaded += bytesRead
                                saveProgress(prefs, downloaded, total)
                            }
                        }
                        // A cancel raises IOException, which runDownload catches and then stops on
                        // its generation check without recording a failure.
                        if (!isCurrentGeneration(generation)) throw IOException("cancelled")
                        // A short body keeps its bytes in .part and raises IOException, so the
                        // retry resumes where it stopped.
                        if (total > 0L && downloaded != total) throw IOException("incomplete response")
                    }
                    return
                } finally {
                    connection.disconnect()
                }
            }
            throw IOException("too many redirects")
        }
    }

    private fun saveProgress(
        prefs: SharedPreferences,
        downloaded: Long,
        total: Long,
    ) {
        val editor =
            prefs
                .edit()
                .putString(KEY_STATE, "downloading")
                .putString(KEY_ERROR, "")
                .putLong(KEY_LAST_BYTES, downloaded)
                .putLong(KEY_TOTAL_BYTES, total.coerceAtLeast(0L))
        // The stored count is read before apply, so the timestamp moves only when bytes advanced;
        // saves at an unchanged count leave the stall timer running.
        if (downloaded != prefs.getLong(KEY_LAST_BYTES, -1L)) {
            editor.putLong(KEY_LAST_PROGRESS_AT, System.currentTimeMillis())
        }
        editor.apply()
    }

    private fun checkStalled(prefs: SharedPreferences, downloaded: Long) {
        // The defaults make a missing count equal the current one and a missing timestamp equal
        // now, so absent data never counts as stalled.
        val lastBytes = prefs.getLong(KEY_LAST_BYTES, downloaded)
        val lastProgressAt = prefs.getLong(KEY_LAST_PROGRESS_AT, System.currentTimeMillis())
        val now = System.currentTimeMillis()
        if (
            downloaded == lastBytes &&
                lastProgressAt > 0L &&
                now >= lastProgressAt &&
                now - lastProgressAt >= NO_PROGRESS_TIMEOUT_MS
        ) {
            throw PluginIoException()
        }
    }

    private fun isCurrentGeneration(generation: Long): Boolean =
        this.generation.get() == generation

    /**
     * Prefers the size after the slash in Content-Range, e.g. bytes 100-199/1000 gives 1 000;
     * otherwise Content-Length plus disposition, e.g. 900 + 100 = 1 000; 0 when neither is known,
     * which skips the completeness check.
     */
    private fun resolveTotalBytes(
        connection: HttpURLConnection,
        contentRange: String?,
        disposition: Long,
    ): Long {
        val match =
            Pattern.compile("^bytes \\d+-\\d+/(\\d+)$", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
                .matcher(contentRange?.trim().orEmpty())
        val rangeTotal =
            if (match.matches()) {
                match.group(1)?.toLongOrNull()
            } else {
                null
            }
        if (rangeTotal != null) return rangeTotal
        val contentLength = connection.contentLengthLong
        return if (contentLength >= 0L) contentLength + disposition else 0L
    }

    private fun finalizeDownload(
        context: Context,
        prefs: SharedPreferences,
        fileName: String,
        expectedSha: String,
    ) {
        // verifying is visible to pollers while the file is renamed and hashed.
        prefs.edit().putString(KEY_STATE, "verifying").putString(KEY_ERROR, "").apply()
        val partFile = getPartFile(context, fileName)
        val destination = getDownloadFile(context, fileName)
        // The final file is replaced by delete then rename; either failing raises IOException,
        // which runDownload retries.
        if (destination.exists() && !destination.delete()) throw IOException("could not replace destination")
        if (!partFile.renameTo(destination)) throw IOException("could not finalize download")
        // A mismatch deletes the renamed file, so the next start downloads from zero.
        if (!destination.isFile || computeSha256(destination) != expectedSha) {
            destination.delete()
            setFailed(prefs, "La descarga no pasó la verificación de seguridad. Toca «Reintentar descarga».")
            return
        }
        // Both stored counts become the final size, so getStatus shows 100 percent.
        prefs
            .edit()
            .putString(KEY_STATE, "ready_to_install")
            .putString(KEY_ERROR, "")
            .putLong(KEY_LAST_BYTES, destination.length())
            .putLong(KEY_TOTAL_BYTES, destination.length())
            .apply()
    }

    private fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var read: Int
            // Stops when read returns -1 at end of file.
            while (input.read(buffer).also { read = it } > 0) {
                digest.update(buffer, 0, read)
            }
        }
        // Each byte is masked to 0..255 and printed as two upper-case hex digits, e.g. -1 becomes
        // FF, matching the upper-cased expected SHA.
        return digest.digest().joinToString("") { "%02X".format(it.toInt() and 0xff) }
    }

    /**
     * Does nothing without a stored name; delete failures are swallowed so clearing the
     * preferences still follows.
     */
    private fun clearDownload(context: Context, prefs: SharedPreferences) {
        val fileName = prefs.getString(KEY_FILE_NAME, "").orEmpty()
        if (fileName.isBlank()) return
        runCatching { getDownloadFile(context, fileName).delete() }
        runCatching { getPartFile(context, fileName).delete() }
    }

    /**
     * Only marks the state failed with a message; it does not cancel a running worker.
     */
    fun setFailed(prefs: SharedPreferences, message: String) {
        prefs
            .edit()
            .putString(KEY_STATE, "failed")
            .putString(KEY_ERROR, message)
            .apply()
    }

    /**
     * Below API 26 no per-app grant is needed; on newer versions a failing check counts as not
     * granted.
     */
    fun needsInstallPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !runCatching { context.packageManager.canRequestPackageInstalls() }.getOrDefault(false)
}
