/*
 * Drives the passenger's in-ride jobs through the harness and checks three things for each job.
 * First, local validation that rejects before any request goes out. Second, the exact payload sent
 * to the backend, trimmed and filtered, with the device fields checked and removed by
 * sentProtected. Third, the data the page gets back. Each test signs in, queues a canned reply or
 * failure under the backend function name, which often differs from the page method name, then
 * calls and compares JSON strings. Backend failures are checked for how their Functions status is
 * mapped: some jobs keep the hyphenated code, while others replace it with a job-specific code.
 */
package pe.dorravex.app

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RideJobsTest : RideJobsBase() {
    /**
     * The id is padded with spaces, yet every payload assertion expects "r-1", so each job trims
     * the ride id before sending.
     */
    private fun rideCall(method: String, vararg more: Pair<String, Any?>) = app.call(method, obj("rideId" to " r-1 ", *more))

    /**
     * Uses an already clean id so that the reject comes from the named field, not from the id.
     */
    private fun rideRejects(method: String, code: String, vararg more: Pair<String, Any?>) = rejectsLocally(method, obj("rideId" to "r-1", *more), code)

    @Test
    fun cancelRideNeedsAReasonAndCarriesTheDevice() {
        signIn()
        // A blank reason is rejected locally. The next line shows that a missing rideId gets its
        // own code.
        rideRejects("cancelRide", "INVALID_CANCEL_REASON", "reason" to " ")
        rejectsLocally("cancelRide", obj("reason" to "Me demoré"), "INVALID_RIDE_ID")
        app.backend.reply("cancelRide", mapOf("status" to "cancelled"))
        // The page gets ok and rideId added in front of the backend's map, and both reason and
        // reasonCode are trimmed in the payload.
        assertEquals("""{"ok":true,"rideId":"r-1","status":"cancelled"}""", json(rideCall("cancelRide", "reason" to " Ya no voy ", "reasonCode" to " changed_plans ")))
        assertEquals("""{"rideId":"r-1","reason":"Ya no voy","reasonCode":"changed_plans"}""", sentProtected("cancelRide"))
        // A 41-character reasonCode is dropped rather than rejected. The previous payload held a
        // reasonCode, so its absence proves this request went out.
        rideCall("cancelRide", "reason" to "x", "reasonCode" to "c".repeat(41))
        assertFalse(sent("cancelRide").has("reasonCode"))
        // cancelRide reports a backend failure as RIDE_CANCEL_FAILED, keeping the server message
        // and adding functionsCode and serverMessage to the error data.
        app.backend.fail("cancelRide", "FAILED_PRECONDITION", "El conductor ya llegó.", null)
        assertEquals("""RIDE_CANCEL_FAILED El conductor ya llegó. {"functionsCode":"failed-precondition","serverMessage":true}""", err(rideCall("cancelRide", "reason" to "x")))
    }

    @Test
    fun changeDestinationQuoteThenChange() {
        signIn()
        val to = point(-12.09, -77.05, "reference" to "puerta azul")
        // With no destination, the quote is rejected before any request.
        rideRejects("quotePassengerDestinationChange", "INVALID_DESTINATION_CHANGE")
        // The page method quotePassengerDestinationChange sends to the backend function
        // quoteDestinationChange.
        app.backend.reply("quoteDestinationChange", mapOf("currentFareAmount" to 10, "quotedFareAmount" to 14, "fareAmount" to 14, "surchargeTotal" to 1, "distanceKm" to 5.5))
        assertEquals("""{"ok":true,"rideId":"r-1","currentFareAmount":10,"quotedFareAmount":14,"fareAmount":14,"surchargeTotal":1,"distanceKm":5.5}""",
            json(rideCall("quotePassengerDestinationChange", "destination" to to)))
        assertEquals("""{"rideId":"r-1","destination":{"lat":-12.09,"lng":-77.05,"reference":"puerta azul"}}""", sentProtected("quoteDestinationChange"))
        // A negative confirmed fare is rejected locally even with a valid destination.
        rideRejects("changePassengerDestination", "INVALID_DESTINATION_CHANGE", "destination" to to, "confirmedFareAmount" to -1)
        app.backend.reply("changeRideDestination", mapOf("fareAmount" to 14))
        assertEquals("""{"ok":true,"rideId":"r-1","fareAmount":14}""", json(rideCall("changePassengerDestination", "destination" to to, "confirmedFareAmount" to 14, "reason" to " lluvia ")))
        // The reason is trimmed and placed before confirmedFareAmount in the payload.
        assertEquals("""{"rideId":"r-1","destination":{"lat":-12.09,"lng":-77.05,"reference":"puerta azul"},"reason":"lluvia","confirmedFareAmount":14}""", sentProtected("changeRideDestination"))
        // The Functions code reaches the page in hyphenated form, with the server's details.
        app.backend.fail("changeRideDestination", "FAILED_PRECONDITION", "La tarifa cambió.", mapOf("fareAmount" to 15))
        // The server's details come first in the error data, followed by functionsCode and
        // serverMessage.
        assertEquals("""failed-precondition La tarifa cambió. {"fareAmount":15,"functionsCode":"failed-precondition","serverMessage":true}""",
            err(rideCall("changePassengerDestination", "destination" to to, "confirmedFareAmount" to 14)))
    }

    @Test
    fun changePickupQuoteThenChange() {
        signIn()
        // source and adjustedByUser travel with the pickup into the payload unchanged.
        val pickup = point(-12.121, -77.031, "source" to "pin", "adjustedByUser" to true)
        // Left without its closing brace, so one prefix serves both payloads: the quote closes it
        // and the change appends confirmedFareAmount.
        val sentPickup = """{"rideId":"r-1","pickup":{"lat":-12.121,"lng":-77.031,"source":"pin","adjustedByUser":true}"""
        rideRejects("quotePassengerPickupChange", "INVALID_PICKUP_CHANGE")
        app.backend.reply("quotePickupChange", mapOf("currentFareAmount" to 10, "fareAmount" to 11, "distanceFromCurrentPickupM" to 120))
        assertEquals("""{"ok":true,"rideId":"r-1","currentFareAmount":10,"fareAmount":11,"distanceFromCurrentPickupM":120}""", json(rideCall("quotePassengerPickupChange", "pickup" to pickup)))
        assertEquals("$sentPickup}", sentProtected("quotePickupChange"))
        // Without confirmedFareAmount the change is rejected; the next call shows that zero is
        // accepted.
        rideRejects("changePassengerPickup", "INVALID_PICKUP_CHANGE", "pickup" to pickup)
        app.backend.reply("changeRidePickup", mapOf("rideId" to "r-1", "fareAmount" to 11))
        assertEquals("""{"ok":true,"rideId":"r-1","fareAmount":11}""", json(rideCall("changePassengerPickup", "pickup" to pickup, "confirmedFareAmount" to 0)))
        assertEquals("""$sentPickup,"confirmedFareAmount":0}""", sentProtected("changeRidePickup"))
    }

    @Test
    fun completeEarlyAndWaitingLocationSendCaptureClocks() {
        signIn()
        // A 181-character reason is over the limit.
        rideRejects("completePassengerRideEarly", "INVALID_EARLY_COMPLETION", "reason" to "x".repeat(181))
        app.backend.reply("completeRideEarly", mapOf("completedEarly" to true, "completionClassification" to "passenger_early"))
        // The clock fields carry fractions, and deviceNowMs is negative.
        val dropoff = point(-12.1, -77.0, "capturedAtMs" to 1700.9, "ageMs" to 1234.9, "deviceNowMs" to -5)
        assertEquals("""{"ok":true,"rideId":"r-1","status":"completed","completedEarly":true,"completionClassification":"passenger_early"}""",
            json(rideCall("completePassengerRideEarly", "reason" to "Me bajo", "actualDropoff" to dropoff)))
        // The capture clocks are cut to whole numbers (1700.9 to 1700, 1234.9 to 1234), the
        // negative deviceNowMs is dropped, and -77.0 prints as -77. The reply gains status
        // "completed".
        assertEquals("""{"rideId":"r-1","reason":"Me bajo","actualDropoff":{"lat":-12.1,"lng":-77,"capturedAtMs":1700,"ageMs":1234}}""", sentProtected("completeRideEarly"))

        // The later call with capturedAtMs 1000 reaches the backend with the same point, so this
        // reject comes from the missing capture time.
        rideRejects("updatePassengerWaitingLocation", "INVALID_PASSENGER_LOCATION", "location" to point())
        app.backend.reply("updatePassengerWaitingLocation", mapOf("accepted" to false))
        // accepted false from the backend reaches the page as it is, alongside ok true.
        assertEquals("""{"ok":true,"accepted":false}""", json(rideCall("updatePassengerWaitingLocation",
            "location" to point(-12.1, -77.0, "accuracy" to 12), "capturedAtMs" to 1000, "ageMs" to 500, "deviceNowMs" to 2000)))
        assertEquals("""{"rideId":"r-1","location":{"lat":-12.1,"lng":-77,"accuracy":12},"capturedAtMs":1000,"ageMs":500,"deviceNowMs":2000}""", sentProtected("updatePassengerWaitingLocation"))
        app.backend.fail("updatePassengerWaitingLocation", "FAILED_PRECONDITION", "El viaje ya empezó.", null)
        // Here the hyphenated Functions code is kept as the reject code, unlike cancelRide.
        assertEquals("failed-precondition", code(rideCall("updatePassengerWaitingLocation", "location" to point(), "capturedAtMs" to 1000)))
    }

    @Test
    fun participantCardAndShareLink() {
        signIn()
        // "founder" is not a boolean and comes back false, and a displayName is present although
        // the backend reply has none.
        app.backend.reply("getRideParticipantCard", mapOf("plate" to "ABC-123", "vehicleYear" to 2020, "founder" to "yes"))
        assertEquals("""{"displayName":"Conductor Trazo","plate":"ABC-123","vehicleYear":2020,"founder":false}""", json(rideCall("getRideParticipantCard")))
        // sensitiveUrl never reaches the page; only url is passed on.
        app.backend.reply("createRideShareLink", mapOf("url" to "https://app.example/s/abc", "sensitiveUrl" to "x"))
        // JSONObject.toString escapes slashes, hence the backslashes.
        assertEquals("""{"ok":true,"url":"https:\/\/app.example\/s\/abc"}""", json(rideCall("createRideShareLink")))
        // Besides the ride id, the payload carries a baseUrl.
        assertEquals("""{"rideId":"r-1","baseUrl":"https:\/\/app.example"}""", sentProtected("createRideShareLink"))
        app.backend.reply("stopRideShare", mapOf("ok" to true))
        // The page gets ok, active false and stopped true.
        assertEquals("""{"ok":true,"active":false,"stopped":true}""", json(rideCall("stopRideShare")))
    }

    @Test
    fun rideChatMessages() {
        signIn()
        // Blank text and 301 characters are rejected, while 300 characters are accepted below.
        rideRejects("sendRideMessage", "INVALID_RIDE_MESSAGE", "text" to "   ")
        rideRejects("sendRideMessage", "INVALID_RIDE_MESSAGE", "text" to "x".repeat(301))
        app.backend.reply("sendRideMessage", mapOf("messageId" to "m-1"))
        // A clientMessageId in UUID form is forwarded; the shorter one below is dropped from the
        // payload without rejecting the message.
        val id = "123e4567-e89b-12d3-a456-426614174000"
        assertEquals("""{"ok":true,"messageId":"m-1"}""", json(rideCall("sendRideMessage", "text" to " Ya bajo ", "clientMessageId" to id)))
        assertEquals("""{"rideId":"r-1","text":"Ya bajo","clientMessageId":"$id"}""", sentProtected("sendRideMessage"))
        rideCall("sendRideMessage", "text" to "x".repeat(300), "clientMessageId" to "short")
        assertFalse(sent("sendRideMessage").has("clientMessageId"))

        // Codes outside the five in the loop below are rejected locally.
        rideRejects("sendRideQuickMessage", "INVALID_QUICK_MESSAGE", "code" to "hola")
        app.backend.reply("sendRideQuickMessage", mapOf("messageId" to "m-2"))
        // Each accepted code is sent as given, with only the ride id beside it.
        for (quick in listOf("ya_llegue", "no_te_veo", "estoy_esperando", "voy_saliendo", "un_momento")) {
            assertEquals("m-2", data(rideCall("sendRideQuickMessage", "code" to quick)).getString("messageId"))
            assertEquals("""{"rideId":"r-1","code":"$quick"}""", sentProtected("sendRideQuickMessage"))
        }
        app.backend.reply("markRideMessagesRead", mapOf("count" to 3))
        assertEquals("""{"ok":true,"count":3}""", json(rideCall("markRideMessagesRead")))
        assertEquals("""{"rideId":"r-1"}""", sentProtected("markRideMessagesRead"))
    }

    @Test
    fun sosAndSafetyPrompts() {
        signIn()
        app.backend.reply("triggerSos", mapOf("sosId" to "s-1"))
        // accuracy is kept, and capturedAtMs is cut from 1700.9 to 1700.
        assertEquals("""{"ok":true,"sosId":"s-1"}""", json(rideCall("triggerSos", "location" to point(-12.1, -77.0, "accuracy" to 8, "capturedAtMs" to 1700.9))))
        assertEquals("""{"rideId":"r-1","location":{"lat":-12.1,"lng":-77,"accuracy":8,"capturedAtMs":1700}}""", sentProtected("triggerSos"))
        // Without a location the SOS still resolves, and the payload then holds only the ride id.
        data(rideCall("triggerSos"))
        assertEquals("""{"rideId":"r-1"}""", sentProtected("triggerSos"))

        // "cancelled" is not an accepted resolution; resume_previous with safeConfirmed is.
        rideRejects("resolveMySos", "INVALID_SOS_RESOLUTION", "resolution" to "cancelled")
        app.backend.reply("resolveMySos", mapOf("rideStatus" to "in_progress"))
        assertEquals("""{"ok":true,"rideStatus":"in_progress"}""", json(rideCall("resolveMySos", "resolution" to "resume_previous", "safeConfirmed" to true)))
        // "OK" is rejected locally, while "help" is accepted.
        rideRejects("respondSeparationPrompt", "INVALID_SEPARATION_ANSWER", "answer" to "OK")
        app.backend.reply("respondSeparationPrompt", mapOf("ok" to false))
        // The backend's ok false reaches the page unchanged here, unlike submitRideRating.
        assertEquals("""{"ok":false}""", json(rideCall("respondSeparationPrompt", "answer" to "help")))
        // A short reason is rejected locally.
        rideRejects("reportRideRouteDisagreement", "INVALID_ROUTE_DISAGREEMENT", "reason" to " corto ")
        // An empty backend reply still gives the page ok true.
        app.backend.reply("reportRideRouteDisagreement", emptyMap<String, Any>())
        assertTrue(data(rideCall("reportRideRouteDisagreement", "reason" to "Tomó otra ruta")).getBoolean("ok"))
        assertEquals("""{"rideId":"r-1","reason":"Tomó otra ruta"}""", sentProtected("reportRideRouteDisagreement"))
    }

    @Test
    fun ratingAndSafetyReport() {
        signIn()
        // A rating of 6 is out of range; 5 passes.
        rideRejects("submitRideRating", "INVALID_RIDE_RATING", "rating" to 6)
        app.backend.reply("submitRideRating", mapOf("ok" to false))
        // The page gets ok true even though the backend said false. The comment is trimmed, and
        // the tags are trimmed with blank ones dropped.
        assertEquals("""{"ok":true}""", json(rideCall("submitRideRating", "rating" to 5, "comment" to " Gracias ", "tags" to JSONArray(listOf(" amable ", " ", "puntual")))))
        assertEquals("""{"rideId":"r-1","rating":5,"comment":"Gracias","tags":["amable","puntual"]}""", sentProtected("submitRideRating"))

        // Shared fields for the reports. A later "category" pair overrides this one, because put
        // replaces the key.
        val report = arrayOf("category" to "otro", "description" to " La placa era otra ")
        // "otra" is not a known category. On the next line, the padded "corto" is too short.
        rideRejects("submitRideSafetyReport", "INVALID_SAFETY_REPORT", "category" to "otra", "description" to "x".repeat(20))
        rideRejects("submitRideSafetyReport", "INVALID_SAFETY_REPORT", "category" to "otro", "description" to "   corto   ")
        app.backend.reply("submitRideSafetyReport", mapOf("reportId" to "rep-1"))
        // All nine categories are accepted. Because the last one is "otro", the final payload
        // matches the shared report.
        for (category in listOf("placa_no_coincide", "vehiculo_no_coincide", "color_no_coincide", "conductor_no_coincide",
                "conduccion_peligrosa", "acoso_falta_respeto", "cobro_diferente", "accidente", "otro")) {
            assertEquals("rep-1", data(rideCall("submitRideSafetyReport", *report, "category" to category)).getString("reportId"))
        }
        assertEquals("""{"rideId":"r-1","category":"otro","description":"La placa era otra"}""", sentProtected("submitRideSafetyReport"))
        // An INTERNAL failure is reported as SAFETY_REPORT_FAILED.
        app.backend.fail("submitRideSafetyReport", "INTERNAL", "boom", null)
        assertEquals("SAFETY_REPORT_FAILED", code(rideCall("submitRideSafetyReport", *report)))
    }

    @Test
    fun rideHistoryIsThisPassengersNewestEight() {
        signIn()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val rides = FirebaseFirestore.getInstance().collection("rides")
        // Ten rides, r1 to r10, with createdAt 60 seconds apart and fare equal to the index, so
        // r10 is the newest.
        for (i in 1..10) {
            rides.document("r$i").set(mapOf("passengerUid" to uid, "status" to "completed", "serviceType" to "auto", "fareAmount" to i,
                "createdAt" to Timestamp(1_700_000_000L + i * 60, 0), "origin" to mapOf("lat" to -12.1, "lng" to -77.0)))
        }
        // Another passenger's ride with a later time must not appear in the history.
        rides.document("other").set(mapOf("passengerUid" to "someone-else", "createdAt" to Timestamp(1_800_000_000L, 0)))
        app.idle()
        val history = data(app.call("getPassengerRideHistory")).getJSONArray("rides")
        // Newest first and capped at eight, so r10 down to r3.
        assertEquals((10 downTo 3).map { "r$it" }, (0 until history.length()).map { history.getJSONObject(it).getString("id") })
        // The document id becomes "id", and passengerUid is not returned. createdAt for r10 is
        // 1_700_000_000 + 600 seconds, given as 1700000600000 ms and again as an ISO-8601 UTC
        // string.
        assertEquals("""{"id":"r10","status":"completed","serviceType":"auto","fareAmount":10,"origin":{"lat":-12.1,"lng":-77},"createdAtMillis":1700000600000,"createdAt":"2023-11-14T22:23:20Z"}""",
            history.getJSONObject(0).toString())
        // Read from the server only: offline it fails rather than showing cached rides.
        System.setProperty("dorravex.firestore.offline", "true")
        // The property is cleared in finally so that later tests read online even if the assertion
        // fails.
        try {
            assertEquals("PASSENGER_HISTORY_FAILED", code(app.call("getPassengerRideHistory")))
        } finally {
            System.clearProperty("dorravex.firestore.offline")
        }
    }
}
