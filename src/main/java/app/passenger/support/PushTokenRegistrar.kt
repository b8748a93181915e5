/*
 * Registers the device's push installation with the registerPushToken callable for the signed-in
 * user. registerForPush uses the installation id saved in the dorravex_push preferences when it is
 * non-blank and otherwise runs ensureInstallationId. syncPushToken builds a signature from the
 * user, installation, build and locale. It skips the call when the preferences show that signature
 * as recently synced; otherwise it starts a call whose success listener receives the prefs and
 * signature.
 */
package app.passenger.support

import android.content.Context
import android.os.Build
import callbacks.ContextContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import failures.SyncFailureListener
import language.AppLanguage
import results.SyncSuccessAction
import tasks.TaskContinuation
import timeout.TripTimeoutTask
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object PushTokenRegistrar {
    /**
     * Holds the signature of the latest registration, not the raw installation id, and is read and
     * written together with registration under the object's lock.
     */
    @Volatile
    var installationId: String? = null

    @Volatile
    var registration: Task<*>? = null
    val executor: ExecutorService = Executors.newSingleThreadExecutor(DaemonThreadFactory(0))

    @JvmStatic
    fun getInstallationId(context: Context): String? {
        return context.getSharedPreferences("dorravex_push", 0).getString("installation_id", null)
    }

    @JvmStatic
    fun clearInstallationId(context: Context) {
        context.getSharedPreferences("dorravex_push", 0).edit().remove("installation_id").apply()
    }

    @JvmStatic
    fun ensureInstallationId(context: Context): Task<*> {
        // The source is handed to the job run on the single-thread executor. Its task's result
        // then passes through two continuations, and the second also receives the context.
        val completion = TaskCompletionSource<String>()
        executor.execute(TripTimeoutTask(completion, 2))
        var task = completion.task
        return task.continueWithTask(TaskContinuation(10))
            .continueWithTask(ContextContinuation(context, 25))
    }

    fun registerForPush(context: Context): Task<*> {
        val installationId = getInstallationId(context)
        if (installationId != null && !installationId.isBlank()) {
            return syncPushToken(context, installationId)
        }
        return ensureInstallationId(context)
    }

    fun syncPushToken(context: Context, installationId: String): Task<*> {
        // With no signed-in user nothing is registered, and an already completed task with a null
        // result is returned.
        val firebaseUser = FirebaseAuth.getInstance().currentUser ?: return Tasks.forResult(null)
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionCode = if (Build.VERSION.SDK_INT >= 28) {
            packageInfo.longVersionCode.toString()
        } else {
            packageInfo.versionCode.toString()
        }
        // Only two tags are sent. Any stored or default language other than en, such as fr,
        // becomes es, and a null stored value falls back to AppLanguage.defaultLanguage.
        var language = "en"
        val storedLanguage = context.applicationContext
            .getSharedPreferences("dorravex_app_language", 0)
            .getString("lang", null)
        if ((storedLanguage ?: AppLanguage.defaultLanguage) != "en") {
            language = "es"
        }
        val country = Locale.getDefault().country
        // For example, es with country PE gives es-PE, while a blank country leaves just es.
        val localeTag = if (country != null && !country.isBlank()) "$language-$country" else language
        val pairs = mapOf(
            Pair("installationId", installationId),
            Pair("platform", "android"),
            Pair("appVersion", packageInfo.versionName ?: ""),
            Pair("buildNumber", versionCode),
            Pair("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}".trim()),
            Pair("locale", localeTag),
        )
        // For example, uid abc, installation i1, build 42 and locale es-PE give abc|i1|42|es-PE; a
        // change in any part forces a new call.
        val signature = "${firebaseUser.uid}|$installationId|$versionCode|${pairs["locale"]}"
        val prefs = context.getSharedPreferences("dorravex_push", 0)
        // A missing value reads as 0. A current time earlier than the stored one gives a negative
        // difference, which fails the range check and forces a new call.
        val lastSyncTime = prefs.getLong("last_sync_at", 0L)
        // Skip when the same key was synced within the last six hours.
        if (
            prefs.getString("last_sync_key", null) == signature &&
            System.currentTimeMillis() - lastSyncTime in 0L until 21_600_000L
        ) {
            return Tasks.forResult(null)
        }
        // The lock makes the check of registration and the writes to both fields one step, so
        // concurrent callers with the same signature share a single pending task.
        synchronized(this) {
            // Reuse a registration still running for the same key.
            val existing = registration
            if (existing != null && this.installationId == signature && !existing.isComplete) {
                return existing
            }
            val task = FirebaseFunctions.getInstance().getHttpsCallable("registerPushToken").call(pairs)
            this.installationId = signature
            this.registration = task
            task.addOnSuccessListener(
                SuccessCallback(SyncSuccessAction(4, prefs, signature), 8),
            ).addOnFailureListener(SyncFailureListener(signature, 2))
            return task
        }
    }
}
