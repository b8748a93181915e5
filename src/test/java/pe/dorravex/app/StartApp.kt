package pe.dorravex.app

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: `mvn -q test -Dtest=StartApp -Dscript=<file>` starts the app under Robolectric with the backend
 * stand-in and plays the script's steps in order, printing what the page and the backend get (README: "Start").
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val path = System.getProperty("script") ?: error("Give the script: -Dscript=<file>")
        val steps = JSONObject(File(path).readText()).getJSONArray("steps")
        // Settings are read when the stand-ins start, so they are applied before the app.
        steps.objects().filter { it.has("setting") }.forEach { System.setProperty(it.getString("setting"), it.getString("value")) }
        val app = AppHarness().start()
        var seen = 0
        try {
            for (step in steps.objects()) {
                when {
                    step.has("setting") -> Unit
                    step.has("reply") -> app.backend.reply(step.getString("reply"), step.opt("result")?.takeUnless { it == JSONObject.NULL })
                    step.has("fail") -> app.backend.fail(step.getString("fail"), step.getString("status"), step.optString("message"), step.opt("details"))
                    step.has("grant") -> shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*step.getJSONArray("grant").strings())
                    step.has("document") -> document(step.getString("document")).set(step.getJSONObject("data").toMap())
                    step.has("location") -> deliver(step.getJSONObject("location"))
                    step.has("listen") -> app.listen(step.getString("listen"))
                    step.has("call") -> {
                        val method = step.getString("call")
                        val reply = app.call(method, step.optJSONObject("options") ?: JSONObject())
                        val error = reply.optJSONObject("error")
                        if (error?.optString("code") == "UNIMPLEMENTED") error("The plugin has no method $method")
                        seen = printRequests(app, seen)
                        println(if (error == null) "resolve $method ${reply.opt("data")}" else "reject $method ${error.optString("code")} ${error.optString("message")} ${error.opt("data") ?: ""}")
                    }
                    else -> error("Unknown step $step")
                }
                app.idle()
                for (event in app.pending().filter { it.has("eventName") }) println("event ${event.getString("eventName")} ${event.opt("data")}")
                seen = printRequests(app, seen)
            }
        } finally {
            app.stop()
        }
    }

    private fun printRequests(app: AppHarness, seen: Int): Int {
        val requests = app.backend.requests()
        for (request in requests.drop(seen)) println("request ${request.name} ${request.data}${if (request.token != null) " (signed in)" else ""}")
        return requests.size
    }

    private fun document(path: String) =
        path.split('/').chunked(2).fold(null as com.google.firebase.firestore.DocumentReference?) { doc, (collection, id) ->
            (doc?.collection(collection) ?: FirebaseFirestore.getInstance().collection(collection)).document(id)
        }!!

    private fun deliver(fix: JSONObject) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = Location(fix.optString("provider", LocationManager.GPS_PROVIDER)).apply {
            latitude = fix.getDouble("lat")
            longitude = fix.getDouble("lng")
            accuracy = fix.optDouble("accuracy", 5.0).toFloat()
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(manager).simulateLocation(location)
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strings() = Array(length()) { getString(it) }
    private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { plain(get(it)) }
    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }
}
