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
    private val ride = obj("rideId" to " r-1 ")

    private fun rideCall(method: String, vararg more: Pair<String, Any?>) = app.call(method, obj("rideId" to " r-1 ", *more))

    @Test
    fun cancelRideNeedsAReasonAndCarriesTheDevice() {
        signIn()
        rejectsLocally("cancelRide", obj("rideId" to "r-1", "reason" to " "), "INVALID_CANCEL_REASON")
        rejectsLocally("cancelRide", obj("reason" to "Me demoré"), "INVALID_RIDE_ID")
        app.backend.reply("cancelRide", mapOf("status" to "cancelled"))
        val cancelled = data(rideCall("cancelRide", "reason" to " Ya no lo necesito ", "reasonCode" to " changed_plans "))
        assertEquals("""{"ok":true,"rideId":"r-1","status":"cancelled"}""", cancelled.toString())
        val payload = sent("cancelRide")
        assertEquals("Ya no lo necesito", payload.getString("reason"))
        assertEquals("changed_plans", payload.getString("reasonCode"))
        assertDeviceFields(payload)
        rideCall("cancelRide", "reason" to "x", "reasonCode" to "c".repeat(41))
        assertFalse(sent("cancelRide").has("reasonCode"))
        app.backend.fail("cancelRide", "FAILED_PRECONDITION", "El conductor ya llegó.", null)
        val failed = error(rideCall("cancelRide", "reason" to "x"))
        assertEquals("RIDE_CANCEL_FAILED", failed.getString("code"))
        assertEquals("El conductor ya llegó.", failed.getString("message"))
    }

    @Test
    fun changeDestinationQuoteThenChange() {
        signIn()
        val destination = point(-12.09, -77.05, "reference" to "puerta azul")
        rejectsLocally("quotePassengerDestinationChange", ride, "INVALID_DESTINATION_CHANGE")
        app.backend.reply("quoteDestinationChange", mapOf("currentFareAmount" to 10, "quotedFareAmount" to 14, "fareAmount" to 14, "surchargeTotal" to 1, "distanceKm" to 5.5))
        val quote = data(rideCall("quotePassengerDestinationChange", "destination" to destination))
        assertEquals("""{"ok":true,"rideId":"r-1","currentFareAmount":10,"quotedFareAmount":14,"fareAmount":14,"surchargeTotal":1,"distanceKm":5.5}""", quote.toString())
        assertDeviceFields(sent("quoteDestinationChange"))
        rejectsLocally("changePassengerDestination", obj("rideId" to "r-1", "destination" to destination, "confirmedFareAmount" to -1), "INVALID_DESTINATION_CHANGE")
        app.backend.reply("changeRideDestination", mapOf("fareAmount" to 14))
        val changed = data(rideCall("changePassengerDestination", "destination" to destination, "confirmedFareAmount" to 14, "reason" to " lluvia "))
        assertEquals("""{"ok":true,"rideId":"r-1","fareAmount":14}""", changed.toString())
        val payload = sent("changeRideDestination")
        assertEquals("""{"lat":-12.09,"lng":-77.05,"reference":"puerta azul"}""", payload.getJSONObject("destination").toString())
        assertEquals("lluvia", payload.getString("reason"))
        assertEquals(14.0, payload.getDouble("confirmedFareAmount"), 0.0)
        assertDeviceFields(payload)
        // The Functions code reaches the page in hyphenated form, with the server's details.
        app.backend.fail("changeRideDestination", "FAILED_PRECONDITION", "La tarifa cambió.", mapOf("fareAmount" to 15))
        val failed = error(rideCall("changePassengerDestination", "destination" to destination, "confirmedFareAmount" to 14))
        assertEquals("failed-precondition", failed.getString("code"))
        assertEquals("La tarifa cambió.", failed.getString("message"))
        assertEquals(15, failed.getJSONObject("data").getInt("fareAmount"))
    }

    @Test
    fun changePickupQuoteThenChange() {
        signIn()
        val pickup = point(-12.121, -77.031, "source" to "pin", "adjustedByUser" to true)
        rejectsLocally("quotePassengerPickupChange", ride, "INVALID_PICKUP_CHANGE")
        app.backend.reply("quotePickupChange", mapOf("currentFareAmount" to 10, "fareAmount" to 11, "distanceFromCurrentPickupM" to 120))
        val quote = data(rideCall("quotePassengerPickupChange", "pickup" to pickup))
        assertEquals("""{"ok":true,"rideId":"r-1","currentFareAmount":10,"fareAmount":11,"distanceFromCurrentPickupM":120}""", quote.toString())
        assertDeviceFields(sent("quotePickupChange"))
        app.backend.fail("quotePickupChange", "OUT_OF_RANGE", "Muy lejos.", null)
        assertEquals("out-of-range", code(rideCall("quotePassengerPickupChange", "pickup" to pickup)))
        rejectsLocally("changePassengerPickup", obj("rideId" to "r-1", "pickup" to pickup), "INVALID_PICKUP_CHANGE")
        app.backend.reply("changeRidePickup", mapOf("rideId" to "r-1", "fareAmount" to 11))
        assertEquals(11.0, data(rideCall("changePassengerPickup", "pickup" to pickup, "confirmedFareAmount" to 0)).getDouble("fareAmount"), 0.0)
        val payload = sent("changeRidePickup")
        assertEquals("""{"lat":-12.121,"lng":-77.031,"source":"pin","adjustedByUser":true}""", payload.getJSONObject("pickup").toString())
        assertDeviceFields(payload)
    }

    @Test
    fun completeEarlyAndWaitingLocationSendCaptureClocks() {
        signIn()
        rejectsLocally("completePassengerRideEarly", obj("rideId" to "r-1", "reason" to "x".repeat(181)), "INVALID_EARLY_COMPLETION")
        app.backend.reply("completeRideEarly", mapOf("completedEarly" to true, "completionClassification" to "passenger_early"))
        val dropoff = point(-12.1, -77.0, "capturedAtMs" to 1700.9, "ageMs" to 1234.9, "deviceNowMs" to -5)
        val done = data(rideCall("completePassengerRideEarly", "reason" to "Me bajo aquí", "actualDropoff" to dropoff))
        assertEquals("""{"ok":true,"rideId":"r-1","status":"completed","completedEarly":true,"completionClassification":"passenger_early"}""", done.toString())
        val payload = sent("completeRideEarly")
        assertEquals("""{"lat":-12.1,"lng":-77,"capturedAtMs":1700,"ageMs":1234}""", payload.getJSONObject("actualDropoff").toString())
        assertDeviceFields(payload)

        rejectsLocally("updatePassengerWaitingLocation", obj("rideId" to "r-1", "location" to point()), "INVALID_PASSENGER_LOCATION")
        app.backend.reply("updatePassengerWaitingLocation", mapOf("accepted" to false))
        val waiting = data(rideCall("updatePassengerWaitingLocation", "location" to point(-12.1, -77.0, "accuracy" to 12), "capturedAtMs" to 1000, "ageMs" to 500, "deviceNowMs" to 2000))
        assertEquals("""{"ok":true,"accepted":false}""", waiting.toString())
        val sentLocation = sent("updatePassengerWaitingLocation")
        assertEquals(12.0, sentLocation.getJSONObject("location").getDouble("accuracy"), 0.0)
        assertEquals(500, sentLocation.getLong("ageMs"))
        assertEquals(2000, sentLocation.getLong("deviceNowMs"))
        assertDeviceFields(sentLocation)
        app.backend.fail("updatePassengerWaitingLocation", "FAILED_PRECONDITION", "El viaje ya empezó.", null)
        assertEquals("failed-precondition", code(rideCall("updatePassengerWaitingLocation", "location" to point(), "capturedAtMs" to 1000)))
    }

    @Test
    fun participantCardAndShareLink() {
        signIn()
        app.backend.reply("getRideParticipantCard", mapOf("plate" to "ABC-123", "vehicleYear" to 2020, "founder" to "yes"))
        assertEquals("""{"displayName":"Conductor Trazo","plate":"ABC-123","vehicleYear":2020,"founder":false}""", data(rideCall("getRideParticipantCard")).toString())
        app.backend.reply("createRideShareLink", mapOf("url" to "https://app.example/s/abc", "sensitiveUrl" to "x"))
        val link = data(rideCall("createRideShareLink"))
        assertEquals("https://app.example/s/abc", link.getString("url"))
        assertEquals(listOf("ok", "url"), link.keys().asSequence().toList())
        assertEquals("https://app.example", sent("createRideShareLink").getString("baseUrl"))
        assertDeviceFields(sent("createRideShareLink"))
        app.backend.reply("stopRideShare", mapOf("ok" to true))
        assertEquals("""{"ok":true,"active":false,"stopped":true}""", data(rideCall("stopRideShare")).toString())
        app.backend.fail("stopRideShare", "INTERNAL", "boom", null)
        assertEquals("RIDE_ACTION_FAILED", code(rideCall("stopRideShare")))
    }

    @Test
    fun rideChatMessages() {
        signIn()
        rejectsLocally("sendRideMessage", obj("rideId" to "r-1", "text" to "   "), "INVALID_RIDE_MESSAGE")
        rejectsLocally("sendRideMessage", obj("rideId" to "r-1", "text" to "x".repeat(301)), "INVALID_RIDE_MESSAGE")
        app.backend.reply("sendRideMessage", mapOf("messageId" to "m-1"))
        val id = "123e4567-e89b-12d3-a456-426614174000"
        assertEquals("""{"ok":true,"messageId":"m-1"}""", data(rideCall("sendRideMessage", "text" to " Ya bajo ", "clientMessageId" to id)).toString())
        assertEquals(id, sent("sendRideMessage").getString("clientMessageId"))
        assertEquals("Ya bajo", sent("sendRideMessage").getString("text"))
        rideCall("sendRideMessage", "text" to "x".repeat(300), "clientMessageId" to "short")
        assertFalse(sent("sendRideMessage").has("clientMessageId"))

        rejectsLocally("sendRideQuickMessage", obj("rideId" to "r-1", "code" to "hola"), "INVALID_QUICK_MESSAGE")
        app.backend.reply("sendRideQuickMessage", mapOf("messageId" to "m-2"))
        for (quick in listOf("ya_llegue", "no_te_veo", "estoy_esperando", "voy_saliendo", "un_momento")) {
            assertEquals("m-2", data(rideCall("sendRideQuickMessage", "code" to quick)).getString("messageId"))
            assertEquals(quick, sent("sendRideQuickMessage").getString("code"))
        }
        app.backend.reply("markRideMessagesRead", mapOf("count" to 3))
        assertEquals("""{"ok":true,"count":3}""", data(rideCall("markRideMessagesRead")).toString())
        assertDeviceFields(sent("markRideMessagesRead"))
    }

    @Test
    fun sosAndSafetyPrompts() {
        signIn()
        app.backend.reply("triggerSos", mapOf("sosId" to "s-1"))
        val location = point(-12.1, -77.0, "accuracy" to 8, "capturedAtMs" to 1700.9)
        assertEquals("""{"ok":true,"sosId":"s-1"}""", data(rideCall("triggerSos", "location" to location)).toString())
        assertEquals("""{"lat":-12.1,"lng":-77,"accuracy":8,"capturedAtMs":1700}""", sent("triggerSos").getJSONObject("location").toString())
        data(rideCall("triggerSos"))
        assertFalse(sent("triggerSos").has("location"))

        rejectsLocally("resolveMySos", obj("rideId" to "r-1", "resolution" to "cancelled"), "INVALID_SOS_RESOLUTION")
        app.backend.reply("resolveMySos", mapOf("rideStatus" to "in_progress"))
        assertEquals("""{"ok":true,"rideStatus":"in_progress"}""", data(rideCall("resolveMySos", "resolution" to "resume_previous", "safeConfirmed" to true)).toString())
        rejectsLocally("respondSeparationPrompt", obj("rideId" to "r-1", "answer" to "OK"), "INVALID_SEPARATION_ANSWER")
        app.backend.reply("respondSeparationPrompt", mapOf("ok" to false))
        assertEquals("""{"ok":false}""", data(rideCall("respondSeparationPrompt", "answer" to "help")).toString())
        rejectsLocally("reportRideRouteDisagreement", obj("rideId" to "r-1", "reason" to " corto "), "INVALID_ROUTE_DISAGREEMENT")
        app.backend.reply("reportRideRouteDisagreement", emptyMap<String, Any>())
        assertTrue(data(rideCall("reportRideRouteDisagreement", "reason" to "Tomó otra ruta")).getBoolean("ok"))
        assertEquals("Tomó otra ruta", sent("reportRideRouteDisagreement").getString("reason"))
        assertDeviceFields(sent("reportRideRouteDisagreement"))
    }

    @Test
    fun ratingAndSafetyReport() {
        signIn()
        rejectsLocally("submitRideRating", obj("rideId" to "r-1", "rating" to 6), "INVALID_RIDE_RATING")
        rejectsLocally("submitRideRating", obj("rideId" to "r-1"), "INVALID_RIDE_RATING")
        app.backend.reply("submitRideRating", mapOf("ok" to false))
        assertEquals("""{"ok":true}""", data(rideCall("submitRideRating", "rating" to 5, "comment" to " Gracias ", "tags" to JSONArray(listOf(" amable ", " ", "puntual")))).toString())
        val rating = sent("submitRideRating")
        assertEquals("""["amable","puntual"]""", rating.getJSONArray("tags").toString())
        assertEquals("Gracias", rating.getString("comment"))
        assertDeviceFields(rating)
        app.backend.fail("submitRideRating", "ALREADY_EXISTS", "Ya calificaste.", null)
        assertEquals("RIDE_RATING_FAILED", code(rideCall("submitRideRating", "rating" to 1)))

        rejectsLocally("submitRideSafetyReport", obj("rideId" to "r-1", "category" to "otra", "description" to "x".repeat(20)), "INVALID_SAFETY_REPORT")
        rejectsLocally("submitRideSafetyReport", obj("rideId" to "r-1", "category" to "otro", "description" to "   corto   "), "INVALID_SAFETY_REPORT")
        app.backend.reply("submitRideSafetyReport", mapOf("reportId" to "rep-1"))
        for (category in listOf("placa_no_coincide", "vehiculo_no_coincide", "color_no_coincide", "conductor_no_coincide",
                "conduccion_peligrosa", "acoso_falta_respeto", "cobro_diferente", "accidente", "otro")) {
            assertEquals("rep-1", data(rideCall("submitRideSafetyReport", "category" to category, "description" to "La placa era otra")).getString("reportId"))
        }
        assertDeviceFields(sent("submitRideSafetyReport"))
        app.backend.fail("submitRideSafetyReport", "INTERNAL", "boom", null)
        assertEquals("SAFETY_REPORT_FAILED", code(rideCall("submitRideSafetyReport", "category" to "otro", "description" to "La placa era otra")))
    }

    @Test
    fun rideHistoryIsThisPassengersNewestEight() {
        signIn()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val rides = FirebaseFirestore.getInstance().collection("rides")
        for (i in 1..10) {
            rides.document("r$i").set(mapOf("passengerUid" to uid, "status" to "completed", "serviceType" to "auto",
                "fareAmount" to i, "createdAt" to Timestamp(1_700_000_000L + i * 60, 0),
                "origin" to mapOf("lat" to -12.1, "lng" to -77.0)))
        }
        rides.document("other").set(mapOf("passengerUid" to "someone-else", "createdAt" to Timestamp(1_800_000_000L, 0)))
        app.idle()
        val history = data(app.call("getPassengerRideHistory")).getJSONArray("rides")
        assertEquals(8, history.length())
        assertEquals((10 downTo 3).map { "r$it" }, (0 until 8).map { history.getJSONObject(it).getString("id") })
        val newest = history.getJSONObject(0)
        assertEquals(10.0, newest.getDouble("fareAmount"), 0.0)
        assertEquals((1_700_000_000L + 600) * 1000, newest.getLong("createdAtMillis"))
        assertEquals("2023-11-14T22:23:20Z", newest.getString("createdAt"))
        assertEquals("""{"lat":-12.1,"lng":-77}""", newest.getJSONObject("origin").toString())
        FirebaseAuth.getInstance().signOut()
        assertEquals("UNAUTHENTICATED", code(app.call("getPassengerRideHistory")))
    }

    @Test
    fun protectedCallsNeedASignedInUserAndARide() {
        rejectsLocally("sendRideMessage", obj("rideId" to "r-1", "text" to "hola"), "UNAUTHENTICATED")
        rejectsLocally("submitRideRating", obj("rideId" to "r-1", "rating" to 5), "UNAUTHENTICATED")
        signIn()
        rejectsLocally("triggerSos", obj(), "INVALID_RIDE_ID")
    }
}
