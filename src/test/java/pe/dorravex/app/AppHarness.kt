/*
 * Hosts MainActivity under Robolectric together with a LocalBackend, and talks to its bridge the
 * way the page does. Calls go out as JSON messages, each with a fresh callbackId. After the main
 * looper runs, everything the bridge sent back is drained into one received list. call and event
 * remove the first matching message from that list; pending reads it and take empties it. start
 * must run before anything else, because it creates the activity and its bridge.
 */
package pe.dorravex.app

import android.os.Looper
import backend.LocalBackend
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app as tests and the start runner host it: MainActivity under Robolectric with the backend stand-in,
 * and plugin calls sent through the Bridge as the page sends them.
 */
class AppHarness {
    val backend = LocalBackend()
    lateinit var activity: MainActivity
    lateinit var controller: ActivityController<MainActivity>
    /**
     * Messages for the page that no call, event or take has claimed yet.
     */
    private val received = mutableListOf<JSONObject>()
    private var nextId = 0

    fun start(): AppHarness {
        backend.start()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        return this
    }

    fun stop() = backend.stop()

    /** Sends `method` with `options` to the plugin and waits for its resolve or reject. */
    fun call(method: String, options: JSONObject = JSONObject(), timeoutMs: Long = 8_000): JSONObject {
        val id = post(method, options)
        // Replies carry their call's callbackId. Events sent for a listener also carry a
        // callbackId, so messages with an eventName are skipped.
        return await(timeoutMs) { it.optString("callbackId") == id && !it.has("eventName") }
    }

    /** Adds a page listener for `event`, as the page does before it waits for events. */
    fun listen(event: String) {
        post("addListener", JSONObject().put("eventName", event))
    }

    /** Waits for the next `event` sent to the page. */
    fun event(event: String, timeoutMs: Long = 8_000): JSONObject =
        await(timeoutMs) { it.optString("eventName") == event }.getJSONObject("data")

    /** Everything sent to the page and not yet taken, after running what is pending. */
    fun pending(): List<JSONObject> {
        idle()
        return received.toList()
    }

    /** Everything sent to the page and not yet taken, after running what is pending; taken now. */
    fun take(): List<JSONObject> = pending().also { received.clear() }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        // Looper work runs first, so whatever it sends is already queued. A null from poll means
        // the queue is empty and ends the loop.
        while (true) received += JSONObject(activity.bridge.sentToPage().poll() ?: break)
    }

    /** Sends `method` with `options` to the plugin without waiting; the call's callbackId. */
    fun post(method: String, options: JSONObject): String {
        // Ids run cb1, cb2 and so on within one harness, so no two calls in a test share one.
        val id = "cb${++nextId}"
        activity.bridge.postMessage(
            JSONObject().put("callbackId", id).put("pluginId", "DorravexNative")
                .put("methodName", method).put("options", options).toString()
        )
        return id
    }

    /**
     * Polls on the wall clock, idling and then sleeping 5 ms between tries. A match is removed, so
     * each message is returned once; on timeout the error lists everything unclaimed.
     */
    private fun await(timeoutMs: Long, match: (JSONObject) -> Boolean): JSONObject {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            received.firstOrNull(match)?.let { received.remove(it); return it }
            if (System.currentTimeMillis() > end) throw AssertionError("Nothing came back in $timeoutMs ms; sent: $received")
            Thread.sleep(5)
        }
    }
}
