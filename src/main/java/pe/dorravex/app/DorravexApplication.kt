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
import com.google.firebase.crashlytics.FirebaseCrashlytics
import l4.f_2
import p4.d_2

class DorravexApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Runs one startup step; a failure is logged and reported instead of stopping the start.
        fun step(stepName: String, block: () -> Unit) {
            try {
                block()
            } catch (e: Exception) {
                Log.e("AppStartup", "Startup step failed: $stepName", e)
                // Reporting is guarded too, so a failure while reporting cannot escape onCreate.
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

        // The remaining steps run only when this is non-null.
        val app = FirebaseApp.initializeApp(this)

        if (app != null) {
            step("crash_context") {
                FirebaseCrashlytics.getInstance().setCustomKey("dorravex_app", "passenger")
            }

            step("app_check") {
                val firebaseAppCheck = app.get(f_2::class.java) as f_2

                // Read before l is replaced, then copied into f.f.
                val autoRefreshEnabled = firebaseAppCheck.a.isDataCollectionDefaultEnabled()
                firebaseAppCheck.l = firebaseAppCheck.a.get(d_2::class.java) as k4.a_2
                firebaseAppCheck.f.f = autoRefreshEnabled

                // Taken before the request starts, so both listeners measure from the same moment.
                val startedAt = SystemClock.elapsedRealtime()

                val task = firebaseAppCheck.j.continueWithTask(firebaseAppCheck.h, l4.d_2(firebaseAppCheck))
                task
                    .addOnSuccessListener(FunctionSuccessListener(TokenSuccessLogger(1, startedAt), 6))
                    .addOnFailureListener(TokenFailureLogger(startedAt))
            }
        }
    }

    companion object {
        /** The version name the app reports to the backend. */
        const val version = "0.13.28-field"

        /** True when this build carries the Firebase settings, so Firebase starts. */
        @JvmStatic
        fun isFirebaseConfigured(context: Context): Boolean = FirebaseApp.initializeApp(context) != null

        @Suppress("DEPRECATION")
        @JvmStatic
        fun isOnline(context: Context): Boolean =
            context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
    }
}
