/*
 * Implements many unrelated callback and provider interfaces in one class, where each constructor
 * fixes an integer kind and stores one target object that the members later cast to the type they
 * expect. Some members branch on kind (accept, get, toString). Others assume one specific target
 * type, so they work only on an instance built by the matching constructor. The largest path takes
 * location batches in notifyListener, filters them by trip state, accuracy and send cadence, and
 * posts the chosen fix to a callable cloud function. Other members encode document field values
 * recursively, route fragment activity results, react to window insets and log profile-install
 * results.
 */
package app.interop

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.profileinstaller.ProfileInstallReceiver

import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth

import org.json.JSONException
import org.json.JSONObject

import pe.dorravex.app.DorravexApplication
import pe.dorravex.app.PassengerTripLocationService

import app.passenger.support.LocationTracker
import app.passenger.support.LocationUploadSuccess
import app.passenger.support.TaggedValue
import app.passenger.support.PlayFailureListener
import app.passenger.support.SentLocation
import app.passenger.support.ServiceFieldSetter
import app.passenger.support.SuccessCallback
import app.passenger.support.TripTrackingConfig

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.coroutineContext

/**
 * Multi-purpose handler; the behaviour of each member is selected by [kind].
 */
open class TaggedHandler :
    a9.c_2<Any?>,
    androidx.lifecycle.z_2<Any?>,
    androidx.activity.result.ActivityResultCallback<Any?>,
    e6.b_2,
    androidx.lifecycle.r0_2,
    com.google.android.gms.common.api.internal.RemoteCall<Any?, Any?>,
    c2.b_2,
    i1.d_2,
    k.w0,
    com.google.android.gms.common.api.internal.ListenerHolder.Notifier<Any?>,
    f0.o_2,
    r7.x2_2,
    v6.b_2<Any?> {

    /**
     * Chooses the branch in the members that switch on it. Most constructors hard-code it (1, 4,
     * 7, 16, 17, 19, 21, 29); only the first two take it from the caller.
     */
    @JvmField
    val kind: Int

    /**
     * The single object every behaviour works on. Its runtime type depends on the constructor
     * used, and members cast it without checking, so a mismatched instance fails with
     * ClassCastException.
     */
    @JvmField
    val target: Any?

    constructor(target: Any?, kind: Int) {
        // Stores kind and target exactly as passed, with no validation.
        this.kind = kind
        this.target = target
    }

    /**
     * Intentionally empty implementation.
     */
    override fun a(value: Int) {
    }

    /**
     * Kind 9 sends transaction code 2 on one service type, and every other kind sends code 3 on
     * another. Both build a parcel holding a callback binder that wraps the completion source,
     * followed by the request.
     */
    override fun accept(client: Any?, completion: Any?) {
        when (kind) {
            9 -> {
                val remoteClient = client as g3.m_2
                val source = completion as TaskCompletionSource<*>?
                val callback = g3.c_2(0, source)
                val service: g3.a_2 = remoteClient.j() as g3.n_2
                val request = target as m2.h?
                val parcel = service.c()
                // The binder has to be written before the request so the two fields keep this
                // order in the parcel that the receiving side reads.
                parcel.writeStrongBinder(callback)
                g3.j_2.c(parcel, request)
                service.d(parcel, 2)
            }

            else -> {
                val remoteClient = client as g3.f_2
                val source = completion as TaskCompletionSource<*>?
                val callback = g3.c_2(2, source)
                val service: g3.a_2 = remoteClient.j() as g3.o_2
                val request = target as m2.g_2?
                val parcel = service.c()
                parcel.writeStrongBinder(callback)
                g3.j_2.c(parcel, request)
                service.d(parcel, 3)
            }
        }
    }

    /**
     * Runs the stored suspend block with a wrapped collector bound to the caller's coroutine
     * context. The finally block releases the wrapper even when the block throws or is cancelled.
     */
    override suspend fun b(collector: a9.d_2<Any?>) {
        val safeCollector = b9.j_2(collector, coroutineContext)
        try {
            (target as suspend a9.d_2<Any?>.() -> Unit).invoke(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    /**
     * Acts only when the incoming insets differ from those stored on the layout (Objects.equals
     * also handles nulls). Equal insets are returned without any relayout.
     */
    override fun d(view: View?, insets: f0.i1_2?): f0.i1_2? {
        val coordinatorLayout = target as CoordinatorLayout
        if (!Objects.equals(coordinatorLayout.o, insets)) {
            coordinatorLayout.o = insets
            // The background flag is true only when insets.d() is positive.
            val drawStatusBarBackground = insets!!.d() > 0
            coordinatorLayout.p = drawStatusBarBackground
            // The layout skips drawing only when there is neither a flag-driven background nor a
            // view background.
            coordinatorLayout.setWillNotDraw(!drawStatusBarBackground && coordinatorLayout.background == null)
            // Children that fit system windows are visited only when insets.a.m() is false. For
            // each one, only the cast of its layout params is checked.
            if (!insets.a.m()) {
                val childCount = coordinatorLayout.childCount
                for (i in 0 until childCount) {
                    val child = coordinatorLayout.getChildAt(i)
                    if (child.fitsSystemWindows) {
                        // Only the layout params type is enforced; no behavior is consulted.
                        child.layoutParams as r.c_2
                    }
                }
            }
            // Forces a new measure and layout pass so the children see the new insets.
            coordinatorLayout.requestLayout()
        }
        return insets
    }

    /**
     * Matches a returned activity result to the fragment that launched it. pollLast takes the most
     * recent pending launch record, so records are consumed last-in, first-out.
     */
    override fun onActivityResult(result: Any?) {
        val activityResult = result as androidx.activity.result.ActivityResult?
        val manager = target as androidx.fragment.app.m0_2
        val request = manager.F.pollLast() as androidx.fragment.app.i0_2?
        if (request == null) {
            Log.w("FragmentManager", "No Activities were started for result for $this")
            return
        }

        val who = request.a
        val requestCode = request.b
        // Looks up the fragment by the stored who key. A fragment that has since been removed
        // leaves the result logged and dropped.
        val fragment = manager.c.i(who)
        if (fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment $who")
            return
        }

        // Passes the original request code together with the result code and data. A null result
        // throws here.
        fragment.s(requestCode, activityResult!!.resultCode, activityResult.data)
    }

    override fun f(value: Int) {
    }

    /**
     * Mode 0 uploads trip locations for the passenger service. Any other mode feeds a one-shot
     * location tracker.
     */
    override fun notifyListener(listener: Any?) {
        val callback = listener as TaggedValue
        val result = target as LocationResult
        when (callback.mode) {
            0 -> {
                val locations = result.locations
                // Only the newest fix in the batch is considered. An empty batch does nothing.
                val location = if (locations.size == 0) null else locations[locations.size - 1]
                if (location == null) return

                val service = callback.value as PassengerTripLocationService
                // Without a current ride id the fix is ignored, but tracking is not stopped.
                val trackingRideId = PassengerTripLocationService.currentRideId ?: return
                val trackingStatus = PassengerTripLocationService.currentStatus
                val now = SystemClock.elapsedRealtime()
                // Tracking is bounded to three hours after start.
                if (now - service.tripStartElapsedMs >= 10_800_000L) {
                    service.stopTracking("expired", null)
                    return
                }
                // A signed-out user stops tracking rather than skipping the fix, so later fixes
                // are not processed either.
                if (FirebaseAuth.getInstance().currentUser == null) {
                    service.stopTracking("signed_out", null)
                    return
                }

                // Skips the fix while a send is in flight, because uploading is set just before the
                // call below. It also skips until the elapsed-realtime deadline in nextRetryAtMs has
                // passed.
                if (service.uploading || now < service.nextRetryAtMs) return

                // Null when the fix reports no accuracy, which later blocks sending.
                val horizontalAccuracy: Double? = if (location.hasAccuracy()) location.accuracy.toDouble() else null
                val prev = service.lastSentLocation
                var movedM: Double? = null
                // Distance in metres from the last fix that was actually sent. It stays null
                // before the first send.
                if (prev != null) {
                    val d = FloatArray(1)
                    Location.distanceBetween(prev.lat, prev.lng, location.latitude, location.longitude, d)
                    movedM = d[0].toDouble()
                }
                // Abs(x) <= MAX_VALUE rejects both infinity and NaN, because NaN fails every
                // comparison. For example, an accuracy of 12.5 m passes, while 65 m or NaN drops
                // the fix silently.
                if (TripTrackingConfig.isActiveStatus(trackingStatus) &&
                    horizontalAccuracy != null &&
                    Math.abs(horizontalAccuracy) <= Double.MAX_VALUE &&
                    horizontalAccuracy >= 0.0 &&
                    horizontalAccuracy <= 50.0
                ) {
                    // Within 30 s of the previous send, the status cadence decides whether to send again.
                    if (prev != null && movedM != null) {
                        // Example: with the last send 10 s ago, a 5 s minimum interval and a 20 m
                        // minimum movement, moving 8 m returns early. From 30 s onward a fix is
                        // sent even without movement.
                        val elapsed = now - prev.atElapsedMs
                        if (elapsed < 30_000L) {
                            val cadence = TripTrackingConfig.pollingConfigFor(trackingStatus)
                            if (elapsed < cadence.minSendIntervalMs || !(movedM >= cadence.minMovementM)) {
                                return
                            }
                        }
                    }

                    // Age of the fix on the monotonic clock, converted from nanoseconds to
                    // milliseconds. A negative result from clock skew between the readings is
                    // clamped to 0.
                    var ageMs = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L
                    if (ageMs < 0L) ageMs = 0L

                    val locationPayload = mapOf(
                        "lat" to location.latitude,
                        "lng" to location.longitude,
                        "accuracy" to horizontalAccuracy
                    )

                    // capturedAtMs comes from the fix's wall-clock time, and deviceNowMs is the
                    // current wall-clock time. Together they let the receiver compare the two
                    // clocks.
                    val params = mutableMapOf<String, Any?>(
                        "rideId" to trackingRideId,
                        "location" to locationPayload,
                        "capturedAtMs" to location.time.toDouble(),
                        "deviceNowMs" to System.currentTimeMillis(),
                        "deviceManufacturer" to Build.MANUFACTURER,
                        "deviceModel" to Build.MODEL,
                        "appVersion" to DorravexApplication.version
                    )
                    // The fix age is only reported for fixes at most ten minutes old.
                    if (ageMs <= 600_000L) {
                        params["ageMs"] = ageMs
                    }

                    // With no stored token this fix is not sent. The installation-id fetch hands
                    // its success result to a setter holding the service, so a later fix can
                    // proceed.
                    val token = service.authToken
                    if (token == null) {
                        val idTask = com.google.firebase.installations.FirebaseInstallations.getInstance().id
                        idTask.addOnSuccessListener(SuccessCallback(ServiceFieldSetter(service, 1), 11))
                        return
                    }
                    params["installationId"] = token

                    // Set before the call starts, so a fix arriving during the request returns
                    // early at the uploading check.
                    service.uploading = true
                    // Records the monotonic send time, which the next cadence check measures
                    // elapsed time against.
                    val sent = SentLocation(location.latitude, location.longitude, now)
                    val call = com.google.firebase.functions.FirebaseFunctions.getInstance().getHttpsCallable("updatePassengerWaitingLocation").call(params)
                    // The success and failure listeners receive the service and ride id. Nothing
                    // in this method clears uploading again.
                    call.addOnSuccessListener(SuccessCallback(LocationUploadSuccess(service, trackingRideId, sent), 12))
                        .addOnFailureListener(PlayFailureListener(1, service, trackingRideId))
                }
            }

            else -> {
                // Every fix in the batch is passed to the tracker in order before the stop check
                // runs.
                val tracker = callback.value as LocationTracker
                for (location in result.locations) {
                    tracker.onLocation(location)
                }

                // Stops once a fix exists and either high-accuracy mode is on or the fix is within
                // minAccuracyM. For example, with a 30 m limit, a 25 m fix stops the tracker and a
                // 40 m fix keeps it running.
                val fix = tracker.lastFix
                if (fix != null && (tracker.highAccuracy || fix.accuracyMeters <= tracker.minAccuracyM)) {
                    tracker.stop()
                }
            }
        }
    }

    /**
     * Kind 6 reads a field through the target. Kind 12 returns the package name and treats null as
     * an error. Every other kind wraps the value provided by the target.
     */
    override fun get(): Any? =
        when (kind) {
            6 -> ((target as e.a_2).a as h4.l_2).h
            12 -> ((target as a8.a_2<*>).get() as Context).packageName
                ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")

            else -> t6.k0_2((target as v6.c_2<*>).get() as t6.u0)
        }

    /**
     * Scans the initializers for an entry whose class equals the requested one. Each match creates
     * a fresh model, and if none matches it throws. The returned model is cast to T without a
     * check.
     */
    override fun <T : androidx.lifecycle.o0_2> h(modelClass: Class<T>, extras: e1.b_2): T {
        val initializers = target as Array<e1.c_2<*>>
        var createdModel: androidx.lifecycle.l0_2? = null
        for (initializer in initializers) {
            if (initializer.a == modelClass) {
                createdModel = androidx.lifecycle.l0_2()
            }
        }
        if (createdModel == null) {
            throw IllegalArgumentException("No initializer set for given class " + modelClass.name)
        }
        return createdModel as T
    }

    /**
     * Only logs the compressed-profile diagnostic.
     */
    override fun j() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Turns a profile-install result code into its name for logging. Codes not listed, such as 9,
     * log an empty string.
     */
    override fun k(resultCode: Int, payload: Any?) {
        val s = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        // Codes 6, 7 and 8 are logged as errors with the payload as the attached throwable. For
        // example, k(7, ioException) logs RESULT_IO_EXCEPTION with its stack trace, and every
        // other code is logged at debug level.
        if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
            Log.d("ProfileInstaller", s)
        } else {
            Log.e("ProfileInstaller", s, payload as Throwable?)
        }

        (target as ProfileInstallReceiver).resultCode = resultCode
    }

    override fun l(position: Int, offset: Float) {
    }

    /**
     * Throws only when an owner is present while fragment.b0 is set. In every other case it does
     * nothing.
     */
    override fun m(value: Any?) {
        val owner = value as androidx.lifecycle.s_2?
        val fragment = target as androidx.fragment.app.q_2
        if (owner != null && fragment.b0) {
            throw IllegalStateException("Fragment $fragment did not return a View from onCreateView() or this was called before onCreateView().")
        }
    }

    /**
     * Returns the keys linked to a target id. A limbo entry whose b flag is set yields w5.h.c with
     * only limbo.a added. Otherwise, starting from w5.h.c, it merges the key sets of every query
     * view registered for that target.
     */
    fun findMatchingItems(targetId: Int): i5.e_2 {
        val view = (target as g2.j_2).d()
        val queryViews = view.c
        val queriesByTarget = view.d
        val limbo = view.g.get(targetId) as t5.y_2?
        var keys: i5.e_2
        if (limbo != null && limbo.b) {
            keys = w5.h.c.b(limbo.a)
        } else {
            keys = w5.h.c
            if (queriesByTarget.containsKey(targetId)) {
                for (query in queriesByTarget.get(targetId) as List<t5.w_2>) {
                    if (queryViews.containsKey(query)) {
                        var other: i5.e_2 = (queryViews.get(query) as t5.x_2).c.e
                        // Insert the smaller set into the larger one.
                        if (keys.a.size() >= other.a.size()) {
                            val smaller = other
                            other = keys
                            keys = smaller
                        }
                        val iterator = keys.iterator() as i5.d_2
                        while ((iterator.b as Iterator<*>).hasNext()) {
                            other = other.b(iterator.next())
                        }
                        keys = other
                    }
                }
            }
        }
        return keys
    }

    /**
     * A null target does nothing. Hiding uses the view's window token with flags 0.
     */
    fun hideKeyboard() {
        val view = target as View?
        if (view != null) {
            val service = view.context.getSystemService("input_method") as InputMethodManager
            service.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Recursively converts a user value into the encoded field value. A null path means the value
     * sits inside an array. Returning null means the value was consumed as a sentinel and produces
     * no field. Paths and transforms are collected into the shared accumulator as a side effect.
     */
    fun encodeValue(input: Any?, context: com.getcapacitor.b_2): c7.w1_2? {
        val path = context.c as w5.j_2?
        val accumulator = context.b as b6.c_2
        if (input is Map<*, *>) {
            // An empty map still records its non-empty path, so the field is written even though
            // it has no children.
            if (input.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    (accumulator.c as HashSet<Any?>).add(path)
                }
                val builder = c7.w1_2.b0()
                builder.i(c7.e0_2.u())
                return builder.b() as c7.w1_2
            }
            val fields = c7.e0_2.z()
            for (entry in input.entries) {
                if (entry.key !is String) {
                    throw context.c(String.format("Non-String Map key (%s) is not allowed", entry.key))
                }
                val key = entry.key as String
                val value = entry.value
                val childPath = if (path == null) null else path.b(key) as w5.j_2
                val childContext = com.getcapacitor.b_2(accumulator, childPath, false)
                if (key.isEmpty()) {
                    throw childContext.c("Document fields must not be empty")
                }
                // Keys of the form __name__ are rejected only when context.d() is true.
                if (childContext.d() && key.startsWith("__") && key.endsWith("__")) {
                    throw childContext.c("Document fields cannot begin and end with \"__\"")
                }
                val parsed = encodeValue(value, childContext)
                // Sentinel values that return null are left out of the map instead of being
                // written.
                if (parsed != null) {
                    fields.e(parsed, key)
                }
            }
            val builder = c7.w1_2.b0()
            builder.h(fields)
            return builder.b() as c7.w1_2
        }
        if (input is r5.m_2) {
            if (!context.d()) {
                throw context.c(input.a() + "() can only be used with set() and update()")
            }
            // Sentinels need a path, so they cannot appear inside lists.
            if (path == null) {
                throw context.c(input.a() + "() is not currently supported inside arrays")
            }
            if (input is r5.k_2) {
                val dataSource = accumulator.b
                // A delete sentinel is accepted only when accumulator.b is 2, where it records the
                // path and yields no value. When accumulator.b is 3 the top-level case should
                // already have been handled, so reaching here is an error.
                if (dataSource == 2) {
                    (accumulator.c as HashSet<Any?>).add(path)
                    return null
                }
                if (dataSource == 3) {
                    v9.b_2.t(path.a.size > 0, "FieldValue.delete() at the top level should have already been handled.")
                    throw context.c("FieldValue.delete() can only appear at the top level of your update data")
                }
                throw context.c("FieldValue.delete() can only be used with update() and set() with SetOptions.merge()")
            }
            if (input !is r5.l_2) {
                v9.b_2.q("Unknown FieldValue type: %s", input.javaClass.name)
                throw NullPointerException()
            }
            (accumulator.d as ArrayList<Any?>).add(x5.g_2(path, x5.q_2.a))
            return null
        }
        // Every non-sentinel value records its own path before it is encoded.
        if (path != null) {
            (accumulator.c as HashSet<Any?>).add(path)
        }
        if (input is List<*>) {
            // Nested lists are rejected under context.a_3 unless accumulator.b is 5.
            if (context.a_3 && accumulator.b != 5) {
                throw context.c("Nested arrays are not supported")
            }
            val values = c7.b_2.z()
            for (element in input) {
                // Elements are encoded with a null path, and any element that yields null is
                // stored as an explicit null value so list positions are kept.
                var parsed = encodeValue(element, com.getcapacitor.b_2(accumulator, null, true))
                if (parsed == null) {
                    val nullBuilder: com.google.protobuf.a0_2 = c7.w1_2.b0()
                    nullBuilder.d()
                    c7.w1_2.A(nullBuilder.b as c7.w1_2)
                    parsed = nullBuilder.b() as c7.w1_2
                }
                values.d()
                c7.b_2.t(values.b as c7.b_2, parsed)
            }
            val builder = c7.w1_2.b0()
            builder.e(values)
            return builder.b() as c7.w1_2
        }
        if (input == null) {
            return w5.r_2.c
        }
        if (input.javaClass.isArray) {
            throw context.c("Arrays are not supported; use a List instead")
        }
        if (input is r5.f_2) {
            val databaseId: w5.f_2 = input.b.c
            val expected = target as w5.f_2
            // A document reference must name the same database id as the target. A mismatched
            // reference throws an error naming both ids.
            if (databaseId == expected) {
                return w5.r_2.l(input)
            }
            throw context.c(
                a2.a_2.n("Document reference is for database ", databaseId.a, "/", databaseId.b, " but should be for database ")
                    .append(expected.a).append("/").append(expected.b).toString()
            )
        }
        if (input is y5.e_2) {
            throw context.c("Pipeline expressions are not supported user objects")
        }
        // All other types fall through to the generic converter, and its IllegalArgumentException
        // is rethrown with the class name.
        try {
            return w5.r_2.g(input)
        } catch (ex: IllegalArgumentException) {
            throw context.c("Unsupported type: " + input.javaClass.name)
        }
    }

    /**
     * Throws JSONException when settings_version is missing. Version 3 selects z7.c_2, and any
     * other version logs an error and falls back to f6.f_2. Both are created with 14 before
     * parsing obj against the target.
     */
    @Throws(JSONException::class)
    fun parseSettings(obj: JSONObject): g5.b_2 {
        val version = obj.getInt("settings_version")
        val transform: g5.c_2
        if (version != 3) {
            Log.e(
                "FirebaseCrashlytics",
                "Could not determine SettingsJsonTransform for settings version $version. Using default settings values.",
                null
            )
            transform = f6.f_2(14)
        } else {
            transform = z7.c_2(14)
        }
        return transform.m(target as u9.a_2?, obj)
    }

    /**
     * A view in edit mode, or one that edits text, takes focus itself. Otherwise the root's
     * current focus is used, with the content view as a fallback. The posted runnable runs only
     * when that view has window focus, and it runs later on the view's message queue.
     */
    fun requestViewFocus() {
        val view = target as View?
        if (view != null) {
            var focused: View?
            if (!view.isInEditMode && !view.onCheckIsTextEditor()) {
                focused = view.rootView.findFocus()
            } else {
                view.requestFocus()
                focused = view
            }
            if (focused == null) {
                focused = view.rootView.findViewById<View>(android.R.id.content)
            }
            if (focused != null && focused.hasWindowFocus()) {
                focused.post(a5.r_2(focused, 13))
            }
        }
    }

    /**
     * Forwards the flag together with the owner's H field to owner.c0.
     */
    fun applyEnabled(z: Boolean) {
        val owner = target as r7.q2_2
        owner.c0.g(owner.H, z)
    }

    /**
     * Builds the request path as "/" plus stream.j.d. When bytes are given it marks stream.q and
     * appends them, encoded, as the query string.
     */
    fun openStream(headers: p7.z0_2?, bs: ByteArray?) {
        z7.b_2.c()
        try {
            val stream = target as s7.j_2
            var path = "/" + (stream.j.d as String?)
            if (bs != null) {
                stream.q = true
                path = path + "?" + d4.e_2.c.c(bs)
            }
            // Holds the lock on stream.n.w so that header and path writes from concurrent callers
            // do not interleave.
            synchronized(stream.n.w) {
                s7.i_2.j(stream.n, headers, path)
            }
        } catch (failure: Throwable) {
            // Runs the same trailing step on failure as on success. A throwable from that step is
            // attached as suppressed, so the original failure still propagates.
            try {
                z7.b_2.a.javaClass
            } catch (suppressed: Throwable) {
                failure.addSuppressed(suppressed)
            }
            throw failure
        }
        z7.b_2.a.javaClass
    }

    /**
     * For kind 29 it prints each name/value pair from the alternating array as "name: value" on
     * its own line. For example, ["a","1","b","2"] gives "a: 1\nb: 2\n". An odd trailing element
     * is skipped because count is size/2, and null entries print as "null".
     */
    override fun toString(): String {
        when (kind) {
            29 -> {
                val sb = StringBuilder()
                val pairs = target as Array<String?>
                val count = pairs.size / 2
                for (i in 0 until count) {
                    var index = i * 2
                    sb.append(if (index >= 0 && index < pairs.size) pairs[index] else null)
                    sb.append(": ")
                    index++
                    sb.append(if (index >= 0 && index < pairs.size) pairs[index] else null)
                    sb.append("\n")
                }
                return sb.toString()
            }

            else -> return super.toString()
        }
    }

    /**
     * The stored target is taken from extra.
     */
    constructor(target: Any?, extra: t2.a_2?, kind: Int) {
        this.kind = kind
        this.target = extra
    }

    /**
     * Kind 21. A null source fails here at construction instead of at first use.
     */
    constructor(source: a3.a_2?) {
        this.kind = 21
        com.google.android.gms.common.internal.Preconditions.checkNotNull(source)
        this.target = source
    }

    /**
     * Kind 16 stores an access-ordered LinkedHashMap (the third argument, true), whose iteration
     * runs from least to most recently accessed. Kind 17 stores a ConcurrentHashMap, and any other
     * kind stores a HashSet.
     */
    constructor(kind: Int) {
        this.kind = kind
        this.target = when (kind) {
            16 -> LinkedHashMap<Any?, Any?>(0, 0.75f, true)
            17 -> ConcurrentHashMap<Any?, Any?>(16)
            else -> HashSet<Any?>()
        }
    }

    /**
     * Kind 29. Copies the builder's names into the array that toString reads in pairs.
     */
    constructor(builder: p2.i_2) {
        this.kind = 29
        val names = builder.b as ArrayList<*>
        this.target = names.toArray(arrayOfNulls<String>(names.size))
    }

    /**
     * Kind 19. The marker file sits in the no-backup directory, whose contents are not restored
     * from backup. If the marker is newly created while the preferences already hold data, those
     * preferences came from a restore and are cleared with a synchronous commit. An IOException is
     * only logged, at debug level.
     */
    constructor(context: Context) {
        this.kind = 19
        this.target = context.getSharedPreferences("com.google.android.gms.appid", 0)
        val parent = context.noBackupFilesDir
        val file = File(parent, "com.google.android.gms.appid-no-backup")
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    val empty = synchronized(this) {
                        (this.target as SharedPreferences).all.isEmpty()
                    }
                    if (!empty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state")
                        synchronized(this) {
                            (this.target as SharedPreferences).edit().clear().commit()
                        }
                    }
                }
            } catch (ex: IOException) {
                if (Log.isLoggable("FirebaseMessaging", 3)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + ex.message)
                }
            }
        }
    }

    /**
     * Kind 7, the initializer array that h scans.
     */
    constructor(initializers: Array<e1.c_2<*>>) {
        this.kind = 7
        this.target = initializers
    }

    /**
     * Kind 4. Stores a wrapper around the text field rather than the field itself.
     */
    constructor(text: EditText) {
        this.kind = 4
        this.target = g6.i_2(text)
    }

    /**
     * Kind 1, the suspend block that b invokes.
     */
    constructor(block: suspend a9.d_2<Any?>.() -> Unit) {
        this.kind = 1
        this.target = block
    }

    companion object {
        /**
         * Volatile, so a write from one thread is seen by readers on other threads.
         */
        @Volatile
        @JvmField
        var instance: TaggedHandler? = null
    }
}
