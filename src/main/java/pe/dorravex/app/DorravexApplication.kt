/*
 * Sets up the process at start: it creates notification channels, starts Firebase and, only when
 * that succeeds, tags crash reports and switches App Check to the Play Integrity provider before
 * requesting a token. Each stage runs through the local step helper, so a failing stage is logged
 * and reported to Crashlytics while later stages still run. The companion gives the reported
 * version, a Firebase check and a connectivity check.
 */
package pe.dorravex.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.util.Log
import app.notifications.NotificationChannels
import app.passenger.support.FunctionSuccessListener
import app.passenger.support.TokenFailureLogger
import app.passenger.support.TokenSuccessLogger
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.AppCheckProvider
import com.google.firebase.appcheck.internal.DefaultFirebaseAppCheck
import com.google.firebase.appcheck.internal.TokenContinuation
import com.google.firebase.appcheck.playintegrity.internal.PlayIntegrityAppCheckProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics

class DorravexApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Runs one startup step; a failure is logged and reported instead of stopping the start.
        fun step(stepName: String, block: () -> Unit) {
            try {
                block()
            } catch (e: Exception) {
                Log.e("AppStartup", "Startup step failed: $stepName", e)
                // Wrapped so that an exception thrown while reporting does not escape onCreate
                // either.
                runCatching {
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    crashlytics.setCustomKey("startup_step", stepName)
                    crashlytics.recordException(e)
                }
            }
        }

        // Runs before and regardless of FirebaseApp.initializeApp, so channels exist even when the later steps are
        // skipped.
        step("notification_channels") {
            NotificationChannels.createChannels(this)
        }

        // Null when no Firebase options can be loaded, which skips every Firebase step below.
        val app = FirebaseApp.initializeApp(this)

        if (app != null) {
            step("crash_context") {
                FirebaseCrashlytics.getInstance().setCustomKey("dorravex_app", "passenger")
            }

            step("app_check") {
                val firebaseAppCheck = app.get(DefaultFirebaseAppCheck::class.java) as DefaultFirebaseAppCheck

                // Read before appCheckProvider is replaced, then copied into tokenRefreshManager.isAutoRefreshEnabled.
                val autoRefreshEnabled = firebaseAppCheck.firebaseApp.isDataCollectionDefaultEnabled()
                firebaseAppCheck.appCheckProvider = firebaseAppCheck.firebaseApp.get(PlayIntegrityAppCheckProvider::class.java) as AppCheckProvider
                firebaseAppCheck.tokenRefreshManager.isAutoRefreshEnabled = autoRefreshEnabled

                // Taken just before the token request and handed to both the success logger and
                // the failure logger.
                val startedAt = SystemClock.elapsedRealtime()

                // TokenContinuation runs on the lite executor only after the stored-token task
                // finishes, so the listeners see the chained result.
                val task = firebaseAppCheck.retrieveStoredTokenTask.continueWithTask(firebaseAppCheck.liteExecutor, TokenContinuation(firebaseAppCheck))
                task
                    .addOnSuccessListener(FunctionSuccessListener(TokenSuccessLogger(1, startedAt), 6))
                    .addOnFailureListener(TokenFailureLogger(startedAt))
            }
        }
    }

    /**
     * isFirebaseConfigured calls FirebaseApp.initializeApp, so asking also starts Firebase when
     * its settings exist.
     */
    companion object {
        /** The version name the app reports to the backend. */
        const val version = "0.13.28-field"

        /** True when this build carries the Firebase settings, so Firebase starts. */
        @JvmStatic
        fun isFirebaseConfigured(context: Context): Boolean = FirebaseApp.initializeApp(context) != null

        /**
         * A missing ConnectivityManager or no active network both give false.
         */
        @Suppress("DEPRECATION")
        @JvmStatic
        fun isOnline(context: Context): Boolean =
            context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
    }
}
