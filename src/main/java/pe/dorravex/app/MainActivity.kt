package pe.dorravex.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import app.passenger.support.UpdateDownloader
import com.getcapacitor.BridgeActivity

open class MainActivity : BridgeActivity() {
    final override fun onCreate(savedInstanceState: Bundle?) {
        // Register the native plugin before the bridge is created.
        bridgeBuilder.plugins.add(DorravexNativePlugin::class.java)
        super.onCreate(savedInstanceState)

        val webView = bridge.webView
        // Enable WebView debugging only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled(
            0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        )

        with(webView.getSettings()) {
            // No file or content access and no mixed content in the WebView.
            setAllowFileAccess(false)
            setAllowContentAccess(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setSafeBrowsingEnabled(true)
            }
        }
    }

    final override fun onResume() {
        super.onResume()
        // The install check and the resume logic below run as one unit under this lock.
        synchronized(UpdateDownloader) {
            UpdateDownloader.clearIfInstalled(applicationContext)
            // While install permission is still missing, the stored update state is left as it is.
            if (UpdateDownloader.needsInstallPermission(applicationContext)) return
        val preferences = applicationContext.getSharedPreferences("dorravex_update_flow_v2", Context.MODE_PRIVATE)
        val downloadUrl = preferences.getString("download_url", "").orEmpty()
        val fileName = preferences.getString("file_name", "").orEmpty()
        val expectedSha = preferences.getString("expected_sha", "").orEmpty()

        // All three values are required; if any one is blank, the state stays untouched.
        if (downloadUrl.isBlank() || fileName.isBlank() || expectedSha.isBlank()) return
        val state = preferences.getString("update_state", "").orEmpty()

        // Any other state, including an empty one, needs no action on resume.
        when (state) {
        "permission_required" -> runCatching { UpdateDownloader.startDownload(applicationContext, downloadUrl, fileName, expectedSha) }
            .onFailure {
                UpdateDownloader.setFailed(
                    preferences,
                    "No pudimos iniciar la descarga. Vuelve a intentarlo.",
                )
            }
        "verifying", "downloading", "paused", "pending" -> {
            // The key joins url, file name and hash with newlines, for example "u\nf\nh".
            if (UpdateDownloader.activeDownloadKey != "$downloadUrl\n$fileName\n$expectedSha") {
                // No download of this file is active in this process: offer a retry.
                UpdateDownloader.setFailed(
                    preferences,
                    "La descarga se interrumpió. Toca «Reintentar descarga» para continuarla.",
                )
            }
        }
            else -> Unit
        }

        }
    }
}
