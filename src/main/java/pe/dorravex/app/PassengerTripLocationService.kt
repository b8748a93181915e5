/*
 * Runs a foreground service that requests high-accuracy location updates for one ride at a time.
 * Companion startTracking sends an intent with the ride, status and start time. onStartCommand
 * validates that intent, resets per-ride state when the ride changes, schedules timeoutTask on
 * mainHandler for the three-hour limit, and sets the update interval from the status. The ride id
 * and status live in volatile companion fields shared with callers. stopTracking removes the
 * updates and the deadline, notifies tripCallback and stops the service.
 */
package pe.dorravex.app

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import foreground.ForegroundCompat
import java.lang.ref.WeakReference
import timeout.TripTimeoutTask
import app.passenger.support.SentLocation
import app.passenger.support.TaggedValue
import app.passenger.support.TripNotifications
import app.passenger.support.TripTrackingConfig

/**
 * Servicio en primer plano que recibe la ubicación del pasajero durante el viaje.
 */
class PassengerTripLocationService : Service() {

    /**
     * Built lazily on first use rather than during construction, once the service has been
     * attached to its context.
     */
    val fusedClient by lazy { FusedLocationProviderClient(this) }
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the callback registered with fusedClient; non-null means updates are active, and
     * together with currentIntervalMs it lets startLocationUpdates skip re-registering.
     */
    var locationCallback: TaggedValue? = null
    var currentIntervalMs: Long = 0L
    /**
     * Elapsed-realtime clock value at which the ride began, back-dated by how long ago startedAtMs
     * was.
     */
    var tripStartElapsedMs: Long = 0L
    var lastSentLocation: SentLocation? = null
    var uploading = false
    var uploadCount = 0
    var lastUploadAtMs = 0L
    var authToken: String? = null
    /** Upload failures in a row, and the elapsed-clock time before which no retry is sent. */
    var failureCount = 0
    var nextRetryAtMs = 0L
    var startedAtMs: Long = 0L
    @Volatile
    var destroyed = false
    /**
     * Used by stopSelfResult, which stops the service only if no newer start has arrived since.
     */
    var lastStartId = 0

    /**
     * Posted on mainHandler as the ride deadline; onDestroy and stopTracking both remove it.
     */
    val timeoutTask =
        TripTimeoutTask(
            this,
            3,
        )

    override fun onCreate() {
        super.onCreate()
        // Held weakly so the companion reference does not keep a destroyed service alive.
        INSTANCE = WeakReference(this)
        // A service started with startForegroundService must call startForeground promptly, so
        // this happens as soon as it is created.
        startForegroundIfPermitted()
    }

    override fun onDestroy() {
        destroyed = true
        // Cleared only if it still points here, so a newer instance's reference survives.
        if (INSTANCE?.get() === this) {
            INSTANCE = null
        }
        mainHandler.removeCallbacks(timeoutTask)
        locationCallback?.let(fusedClient::removeLocationUpdates)
        locationCallback = null
        currentRideId = null
        currentStatus = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        // Entering the foreground comes first even when stopping, because a service started with
        // startForegroundService must do so before it stops. The "app" reason skips both the
        // Crashlytics log and tripCallback.
        if (intent?.action == "pe.dorravex.pasajero.TRIP_LOCATION_STOP" || stopRequested) {
            startForegroundIfPermitted()
            stopRequested = false
            stopTracking("app", null)
            return START_NOT_STICKY
        }

        val rideIdParam = intent?.getStringExtra("rideId")?.trim().orEmpty()
        val statusParam = intent?.getStringExtra("status")?.trim().orEmpty()

        // startForegroundIfPermitted runs first, and the later checks short-circuit when it fails.
        // A null intent gives an empty ride id and also ends up here.
        if (!startForegroundIfPermitted() ||
            rideIdParam.isEmpty() ||
            !TripTrackingConfig.isActiveStatus(statusParam) ||
            FirebaseAuth.getInstance().currentUser == null
        ) {
            stopTracking(
                "invalid_start",
                rideIdParam.takeIf { it.isNotEmpty() }
            )
            return START_NOT_STICKY
        }

        // Only a new ride resets the counters and the deadline; a repeat start for the same ride
        // just updates the status and the interval.
        if (currentRideId != rideIdParam) {
            lastSentLocation = null
            uploadCount = 0
            lastUploadAtMs = 0L
            startedAtMs = intent?.getLongExtra("startedAtMs", System.currentTimeMillis())
                ?: System.currentTimeMillis()
            // Example: startedAtMs one hour ago gives elapsedMs of 3,600,000 and a delay of
            // 10,800,000 − 3,600,000 = 7,200,000 ms. A start time in the future is clamped to zero
            // elapsed.
            val elapsedMs = (System.currentTimeMillis() - startedAtMs)
                .coerceAtLeast(0L)
            tripStartElapsedMs = SystemClock.elapsedRealtime() - elapsedMs
            mainHandler.removeCallbacks(timeoutTask)
            // El viaje se detiene al cumplirse la duración máxima desde su inicio.
            mainHandler.postDelayed(
                timeoutTask,
                (TRIP_MAX_MS - elapsedMs).coerceAtLeast(0L)
            )
        }

        currentRideId = rideIdParam
        currentStatus = statusParam
        // Updates are re-requested only when the status maps to a different interval, because
        // startLocationUpdates returns early otherwise.
        startLocationUpdates(TripTrackingConfig.pollingConfigFor(statusParam).requestIntervalMs)

        // The id is requested only while none is held; it arrives asynchronously and stays null
        // until the success listener runs.
        if (authToken == null) {
            FirebaseInstallations.getInstance().id
                .addOnSuccessListener {
                    authToken = it
                }
        }

        // After the process is killed, the last intent is redelivered, and its startedAtMs extra
        // keeps the original deadline.
        return START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Returns true only once the service is in the foreground. False means the fine-location
     * permission is missing or the call failed, and a failure is recorded in Crashlytics.
     */
    fun startForegroundIfPermitted(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }

        return runCatching {
            TripNotifications.createNotificationChannel(this)
            val notification = TripNotifications.buildNotification(this)
            // Picks a helper by platform level: API 34 and up, then API 29 and up, otherwise the
            // plain startForeground call.
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                    ForegroundCompat.startForeground34(
                        this,
                        notification
                    )

                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                    ForegroundCompat.startForeground29(
                        this,
                        notification
                    )

                else ->
                    startForeground(
                        2401,
                        notification
                    )
            }
            true
        }.onFailure { error ->
            FirebaseCrashlytics.getInstance()
                .recordException(error)
        }.getOrDefault(false)
    }

    fun startLocationUpdates(intervalMs: Long) {
        val previousCallback = locationCallback
        // With an active callback and the same interval, the running request is kept unchanged.
        if (previousCallback != null && intervalMs == currentIntervalMs) {
            return
        }

        // The old request is removed before a new one is made, so only one callback stays
        // registered.
        previousCallback?.let(fusedClient::removeLocationUpdates)

        val callback = TaggedValue(this, 0)
        // The minimum interval is half the requested one; for example, 10,000 ms allows updates as
        // often as every 5,000 ms.
        val request =
            LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                intervalMs,
            )
                .setMinUpdateIntervalMillis(intervalMs / 2)
                .setWaitForAccurateLocation(false)
                .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
                .build()

        try {
            fusedClient.requestLocationUpdates(
                request,
                callback,
                Looper.getMainLooper(),
            )
            // Stored only after the request succeeds, so a SecurityException leaves no callback
            // recorded.
            locationCallback = callback
            currentIntervalMs = intervalMs
        } catch (e: SecurityException) {
            stopTracking("permission", null)
        }
    }

    fun stopTracking(reason: String, rideId: String?) {
        // The tracked ride takes precedence; the passed id is used only when no ride is tracked,
        // as on a rejected first start.
        val resolvedRideId = currentRideId ?: rideId
        mainHandler.removeCallbacks(timeoutTask)
        locationCallback?.let(fusedClient::removeLocationUpdates)
        locationCallback = null
        currentIntervalMs = 0L

        // The "app" and "invalid_start" stops are not logged; any other reason, such as
        // "permission", goes to the Crashlytics log.
        if (reason != "app" &&
            reason != "invalid_start"
        ) {
            FirebaseCrashlytics.getInstance()
                .log("passenger_trip_location_stopped:$reason")
        }

        currentRideId = null
        currentStatus = null

        // tripCallback hears about every stop except "app" when a ride id is known. runCatching
        // keeps a throwing callback from halting the rest of the shutdown.
        if (reason != "app" && resolvedRideId != null) {
            runCatching {
                tripCallback?.invoke(resolvedRideId, reason)
            }
        }

        runCatching {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        // If a newer start command has arrived, this does not stop the service, and that newer
        // start keeps running.
        stopSelfResult(lastStartId)
    }

    companion object {
        /**
         * Three hours: 3 × 60 × 60 × 1000 = 10,800,000 ms.
         */
        private const val TRIP_MAX_MS = 3L * 60L * 60L * 1000L

        /**
         * Receives the ride id and the stop reason; it is volatile so it may be set from any
         * thread.
         */
        @Volatile
        @JvmField
        var tripCallback: ((String, String) -> Unit)? = null

        /**
         * When set, the next onStartCommand stops tracking instead of starting it, and
         * startTracking clears it.
         */
        @Volatile
        @JvmField
        var stopRequested = false

        @Volatile
        @JvmField
        var lastMessage: String? = null

        @Volatile
        @JvmField
        var lastTimestampMs: Long = 0L

        /**
         * The ride being tracked, shared with callers; onStartCommand compares against it to
         * detect a new ride, and every stop clears it.
         */
        @Volatile
        @JvmField
        var currentRideId: String? = null

        @Volatile
        @JvmField
        var currentStatus: String? = null

        /**
         * Set in onCreate; startTracking reads it to reuse a running ride's start time.
         */
        @Volatile
        @JvmField
        var INSTANCE: WeakReference<PassengerTripLocationService>? = null

        /** Starts the service for the ride, or hands a running one the new status. */
        @JvmStatic
        fun startTracking(context: Context, rideId: String, status: String): Boolean {
            // A running service for the same ride keeps its start time, so a redelivered intent keeps the deadline.
            val startedAtMs = INSTANCE?.get()?.takeIf { currentRideId == rideId }?.startedAtMs ?: System.currentTimeMillis()
            val intent = Intent(context, PassengerTripLocationService::class.java)
                .putExtra("rideId", rideId)
                .putExtra("status", status)
                .putExtra("startedAtMs", startedAtMs)
            // A stop asked for while no service ran must not end this newer start.
            stopRequested = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
            // Always returns true and does not report whether the system accepted the start.
            return true
        }
    }
}
