/*
 * Plays a JSON script of steps against the app, acting in turn as the system, the push host and
 * the user, and prints each new observation once. run applies settings, prepares the device and
 * starts the harness, then alternates play and settle. report is where everything is drained: it
 * runs services, prints new backend requests, matches replies to pending calls by callbackId, and
 * records started activities, notifications and clipboard changes. Activities started for a result
 * wait in openForResult until a pick or answer step replies to them, and a call step waits on
 * calls until report removes its id.
 */
package pe.dorravex.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.passenger.support.UpdateHost
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity.IntentForResult
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.Date

/**
 * The start: `mvn -q test -Dtest=StartApp -Dscript=<file>` starts the app under Robolectric with the backend
 * stand-in and plays the script's steps in order, doing what Android, the messaging host and the user do, and
 * printing what the page, the backend and the user get, once each, as it arrives (README: "Start").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val context = RuntimeEnvironment.getApplication()
    private val app = AppHarness()
    /** The calls sent and not yet answered, by callbackId. */
    private val calls = mutableMapOf<String, String>()
    /**
     * How many backend requests are already printed; report prints only those past this index.
     */
    private var requestsSeen = 0
    /**
     * Controllers keyed by service class name, so a second start of the same service reuses the
     * instance already created.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * Increases by one for each start, giving each onStartCommand its own start id.
     */
    private var startId = 0
    /** Activities started for a result that nobody answered yet (pickers, camera, permission dialogs). */
    private val openForResult = mutableListOf<IntentForResult>()
    /**
     * The last Notification object seen for each tag|id key; a notification is printed again only
     * when a different object is posted under the same key.
     */
    private val shown = mutableMapOf<String, Notification>()
    /**
     * The last clip seen, compared by identity so that an unchanged clip prints once.
     */
    private var clip: ClipData? = null
    private val notifications = context.getSystemService(NotificationManager::class.java)!!
    /**
     * Built only on the first push or token step.
     */
    private val messaging by lazy { Robolectric.buildService(DorravexMessagingService::class.java).create().get() }
    /**
     * Created by the first serve step and stopped in run's finally.
     */
    private var updateHost: HttpsServer? = null

    @Test
    fun run() {
        val path = System.getProperty("script") ?: error("Give the script: -Dscript=<file>")
        val steps = JSONObject(File(path).readText()).getJSONArray("steps").objects()
        // Settings are read when the stand-ins start, so they are applied before the app.
        steps.filter { it.has("setting") }.forEach { System.setProperty(it.getString("setting"), it.getString("value")) }
        device()
        app.start()
        // The factory returned here is restored as the default in finally.
        val tls = UpdateHost.trust()
        try {
            // One settle before the first step, so startup output is printed ahead of any step's
            // output.
            settle()
            for (step in steps) {
                play(step)
                settle()
            }
        } finally {
            app.stop()
            updateHost?.stop(0)
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls)
        }
    }

    /** What the phone has: the usual image types, a camera app and the package installer. */
    private fun device() {
        shadowOf(MimeTypeMap.getSingleton()).apply {
            addExtensionMimeTypeMapping("png", "image/png")
            addExtensionMimeTypeMapping("jpg", "image/jpeg")
            addExtensionMimeTypeMapping("jpeg", "image/jpeg")
        }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Capture" } })
        UpdateHost.addPackageInstaller(context)
    }

    /**
     * The first matching key decides the step, in this order, so a step with two keys runs only
     * the earlier branch. Setting steps were already applied in run.
     */
    private fun play(step: JSONObject) {
        when {
            step.has("setting") -> Unit
            // A JSON null result is queued as a Kotlin null.
            step.has("reply") -> app.backend.reply(step.getString("reply"), step.opt("result")?.takeUnless { it == JSONObject.NULL })
            step.has("fail") -> app.backend.fail(step.getString("fail"), step.getString("status"), step.optString("message"), step.opt("details"))
            step.has("grant") -> shadowOf(context).grantPermissions(*step.getJSONArray("grant").strings())
            @Suppress("UNCHECKED_CAST")
            step.has("document") -> document(withUid(step.getString("document"))).set(plain(step.getJSONObject("data")) as Map<String, Any?>)
            step.has("location") -> deliver(step.getJSONObject("location"))
            step.has("locationEnabled") -> shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(step.getBoolean("locationEnabled"))
            step.has("listen") -> app.listen(step.getString("listen"))
            // Moves the main looper's clock forward by the given ms, running whatever falls due.
            step.has("advance") -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step.getLong("advance")))
            // Each push value is read as a string into the Bundle.
            step.has("push") -> messaging.onMessageReceived(RemoteMessage(Bundle().apply { step.getJSONObject("push").let { data -> data.keys().forEach { putString(it, data.getString(it)) } } }))
            step.has("token") -> messaging.onNewToken(step.getString("token"))
            step.has("tap") -> tap(step.getString("tap"))
            step.has("pick") -> pick(File(step.getString("pick")))
            step.has("answer") -> answer(step.getJSONObject("answer"))
            step.has("serve") -> serve(File(step.getString("serve")))
            step.has("installPermission") -> shadowOf(context.packageManager).setCanRequestPackageInstalls(step.getBoolean("installPermission"))
            // Pausing and then resuming makes the activity go through onResume again.
            step.has("resume") -> app.controller.pause().resume()
            step.has("verifyEmail") -> FirebaseAuth.getInstance().markEmailVerified(step.getString("verifyEmail"))
            step.has("call") -> {
                val method = step.getString("call")
                // $uid is replaced throughout the options. The id returned by post is the
                // callbackId that report matches replies against.
                val id = app.post(method, options(step.optJSONObject("options") ?: JSONObject()) as JSONObject)
                calls[id] = method
                // Waits up to "wait" ms (3000 by default) for report to remove the id. On timeout
                // it prints "pending" and moves on, and a later report can still print the reply
                // because the id stays in calls.
                val end = System.currentTimeMillis() + step.optLong("wait", 3_000)
                while (id in calls && System.currentTimeMillis() < end) {
                    report()
                    Thread.sleep(5)
                }
                if (id in calls) println("pending $method")
            }
            else -> error("Unknown step $step")
        }
    }

    /** Reports until nothing new has come for a moment (work on other threads ends), at most a few seconds. */
    private fun settle() {
        val end = System.currentTimeMillis() + 3_000
        var quietSince = System.currentTimeMillis()
        // Stops after 200 ms with nothing new or 3 s in all; each report that prints something
        // restarts the quiet window.
        while (System.currentTimeMillis() - quietSince < 200 && System.currentTimeMillis() < end) {
            if (report()) quietSince = System.currentTimeMillis()
            Thread.sleep(5)
        }
    }

    /** Runs what is due, the services as Android does, and prints each thing new since the last report. */
    private fun report(): Boolean {
        // Idles both before and after running services, so work posted by the services has run
        // before requests and messages are read.
        app.idle()
        val lines = mutableListOf<String>()
        runServices(lines)
        app.idle()
        val requests = app.backend.requests()
        for (request in requests.drop(requestsSeen)) lines += "request ${request.name} ${request.data}${if (request.token != null) " (signed in)" else ""}"
        requestsSeen = requests.size
        for (message in app.take()) {
            if (message.has("eventName")) {
                lines += "event ${message.getString("eventName")} ${message.opt("data")}"
                continue
            }
            // A message whose callbackId is not pending is skipped, so each reply prints at most
            // once.
            val method = calls.remove(message.optString("callbackId")) ?: continue
            val error = message.optJSONObject("error")
            // An UNIMPLEMENTED error stops the run, because the script called a method the plugin
            // lacks.
            if (error?.optString("code") == "UNIMPLEMENTED") error("The plugin has no method $method")
            lines += if (error == null) "resolve $method ${message.opt("data")}"
            else "reject $method ${error.optString("code")} ${error.optString("message")} ${error.opt("data") ?: ""}"
        }
        while (true) {
            val started = shadowOf(context).nextStartedActivity ?: break
            lines += "activity ${started.action} ${started.dataString} ${extras(started)}"
        }
        // Picker, camera and permission requests are kept until a pick or answer step replies to
        // them.
        while (true) openForResult += shadowOf(app.activity).nextStartedActivityForResult ?: break
        for (posted in notifications.activeNotifications) {
            val n = posted.notification
            // put returns the previous object for the key, so only a new or reposted Notification
            // object is printed.
            if (shown.put("${posted.tag}|${posted.id}", n) !== n) {
                lines += "notification ${posted.tag} ${n.channelId} ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
            }
        }
        val current = context.getSystemService(ClipboardManager::class.java)!!.primaryClip
        if (current != null && current !== clip) lines += "clipboard ${current.getItemAt(0).text}"
        clip = current
        lines.forEach(::println)
        return lines.isNotEmpty()
    }

    /** Creates and starts each service the app started, destroys each it stopped or that stopped itself. */
    private fun runServices(lines: MutableList<String>) {
        while (true) {
            val intent = shadowOf(context).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            lines += "service started ${name.substringAfterLast('.')} ${extras(intent)}"
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowOf(context).nextStoppedService ?: break
            // Stopping a service the map does not hold does nothing.
            services.remove(intent.component!!.className)?.let { stop(it, lines) }
        }
        // Services that stopped themselves are found through their shadows. The entries are
        // filtered into a list first, so the map can change inside the loop.
        for ((name, controller) in services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }) {
            services.remove(name)
            stop(controller, lines)
        }
    }

    private fun stop(controller: ServiceController<out Service>, lines: MutableList<String>) {
        lines += "service stopped ${controller.get().javaClass.simpleName}"
        controller.destroy()
    }

    /** The user taps the notification: the system cancels it if it auto-cancels and hands its intent to MainActivity. */
    private fun tap(tag: String) {
        val manager = notifications
        val posted = manager.activeNotifications.firstOrNull { it.tag == tag } ?: error("No notification $tag")
        // Only auto-cancel notifications are removed on tap; the others stay posted.
        if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(posted.tag, posted.id)
        // The intent saved in the content PendingIntent is delivered to the running activity as a
        // new intent.
        app.controller.newIntent(shadowOf(posted.notification.contentIntent).savedIntent)
    }

    /** The user picks [image] in the open photo picker, or takes it with the open camera. */
    private fun pick(image: File) {
        // The first open picker or camera, in start order, gets the image.
        val open = openForResult.firstOrNull { it.intent.action in listOf(MediaStore.ACTION_PICK_IMAGES, MediaStore.ACTION_IMAGE_CAPTURE) }
            ?: error("No photo picker or camera is open")
        openForResult.remove(open)
        if (open.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) {
            // For the camera, the image is written to the EXTRA_OUTPUT URI the app supplied, and
            // the result carries no data intent.
            val output = open.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            context.contentResolver.openOutputStream(output)!!.use { it.write(image.readBytes()) }
            shadowOf(app.activity).receiveResult(open.intent, Activity.RESULT_OK, null)
        } else {
            // For the picker, the file is copied under cacheDir, replacing an earlier pick with
            // the same name, and returned as a content URI from the ".profile-photos" FileProvider
            // authority.
            val copy = image.copyTo(File(context.cacheDir, "picked_${image.name}"), overwrite = true)
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.profile-photos", copy)
            shadowOf(app.activity).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /** The user answers the open permission dialog, permission by permission (one not named is denied). */
    private fun answer(answers: JSONObject) {
        val open = openForResult.firstOrNull { it.intent.hasExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) }
            ?: error("No permission dialog is open")
        openForResult.remove(open)
        val names = open.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // optBoolean gives false for a permission not named in the answers, so that permission is
        // denied.
        val granted = names.map { answers.optBoolean(it) }
        names.zip(granted).forEach { (name, yes) -> if (yes) shadowOf(context).grantPermissions(name) else shadowOf(context).denyPermissions(name) }
        val results = granted.map { if (it) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray()
        // The result carries the names and grant codes in the same order the dialog asked for
        // them.
        shadowOf(app.activity).receiveResult(open.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    /** Serves [file] over HTTPS on the update host, at a fixed port so that scripts can name its URL. */
    private fun serve(file: File) {
        val bytes = file.readBytes()
        // One server serves the whole run: it is started at the first serve and reused for later
        // files.
        val server = updateHost ?: UpdateHost.start(8443).also { updateHost = it }
        UpdateHost.serve(server, "/${file.name}", bytes)
        // Lowercase hex SHA-256 of the served bytes, two digits per byte.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        println("serving https://viajero-updates.example:${server.address.port}/${file.name} sha256 $sha")
    }

    /**
     * Path segments are taken as collection/id pairs, each document nested under the previous one;
     * "users/u1/rides/r1" gives users/u1 and then its rides/r1. A path with an odd number of
     * segments throws on the destructuring.
     */
    private fun document(path: String) =
        path.split('/').chunked(2).fold(null as DocumentReference?) { doc, (collection, id) ->
            (doc?.collection(collection) ?: FirebaseFirestore.getInstance().collection(collection)).document(id)
        }!!

    private fun deliver(fix: JSONObject) {
        // The provider defaults to GPS and the accuracy to 5 m; the fix is stamped with the
        // current wall clock and elapsed-realtime clock.
        val location = Location(fix.optString("provider", LocationManager.GPS_PROVIDER)).apply {
            latitude = fix.getDouble("lat")
            longitude = fix.getDouble("lng")
            accuracy = fix.optDouble("accuracy", 5.0).toFloat()
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /**
     * With nobody signed in, $uid is left in the text unchanged.
     */
    private fun withUid(text: String) = text.replace("\$uid", FirebaseAuth.getInstance().currentUser?.uid ?: "\$uid")

    /** Call options with `$uid` in their strings. */
    private fun options(value: Any?): Any? = when (value) {
        is JSONObject -> JSONObject().also { copy -> value.keys().forEach { copy.put(it, options(value.get(it))) } }
        is JSONArray -> JSONArray((0 until value.length()).map { options(value.get(it)) })
        is String -> withUid(value)
        else -> value
    }

    /** Document data as Firestore takes it: maps, lists, `$uid` in strings, `{"$time": ms}` as a Timestamp. */
    private fun plain(value: Any?): Any? = when {
        value == JSONObject.NULL -> null
        // Only an object whose sole key is $time becomes a Timestamp; one with other keys as well
        // stays a map.
        value is JSONObject && value.length() == 1 && value.has("\$time") -> Timestamp(Date(value.getLong("\$time")))
        value is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        value is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        value is String -> withUid(value)
        else -> value
    }

    /**
     * Keys are sorted for a stable print, and object and int arrays are printed by their contents
     * rather than their identity.
     */
    private fun extras(intent: Intent) = intent.extras?.let { extras ->
        extras.keySet().sorted().joinToString(", ", "{", "}") { key ->
            @Suppress("DEPRECATION")
            val value = extras.get(key)
            "$key=${(value as? Array<*>)?.contentToString() ?: (value as? IntArray)?.contentToString() ?: value}"
        }
    } ?: "{}"

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strings() = Array(length()) { getString(it) }
}
