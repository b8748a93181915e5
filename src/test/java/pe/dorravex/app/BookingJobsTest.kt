/*
 * Tests the passenger booking calls end to end. Each test signs in, scripts the local backend's
 * reply or failure for a function name, calls the plugin method through the Bridge, and then
 * checks both the reply the page gets and the payload sent to the backend. FixedGeocoder replaces
 * Android's Geocoder through a Robolectric shadow, so reverse geocoding on the device answers with
 * whatever its companion list holds. The checks cover validation that rejects input before any
 * request, cleanup of sent fields (trimming, dropping blank or out-of-range values), and tolerant
 * mapping of malformed replies.
 */
package pe.dorravex.app

import android.location.Address
import android.location.Geocoder
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The device geocoder, answering with the addresses a test sets. */
@Implements(Geocoder::class)
class FixedGeocoder {
    /**
     * Robolectric runs this in place of the listener overload of getFromLocation. It answers at
     * once with the addresses the test set, whatever the coordinates or max.
     */
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int, listener: Geocoder.GeocodeListener) = listener.onGeocode(addresses)

    companion object {
        // Lives in the companion, so it is static and mutable: a test that relies on device
        // geocoding must set it first, and it starts empty.
        var addresses: List<Address> = emptyList()

        // Geocoder.isPresent is static, so it is shadowed here with @JvmStatic; returning true
        // lets the device geocoding path run.
        @JvmStatic @Implementation
        fun isPresent() = true
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FixedGeocoder::class])
class BookingJobsTest : RideJobsBase() {
    /**
     * Padded address text and a 9000 m accuracy: the quote test expects the text sent trimmed and
     * the accuracy left out.
     */
    private val origin = point(-12.12, -77.03, "addressText" to " Av. Larco 345 ", "source" to "gps", "accuracy" to 9000.0)
    private val destination = point(-12.09, -77.05)

    @Test
    fun quoteThenRequestRide() {
        // Before any sign-in, the ride request must fail with UNAUTHENTICATED.
        rejectsLocally("requestPassengerRide", obj("quoteId" to "q-1", "paymentMethod" to "yape"), "UNAUTHENTICATED")
        signIn()
        // The quote reply reaches the page field for field, with ok:true in front.
        app.backend.reply("quoteFareV2", mapOf("quoteId" to "q-1", "expiresAt" to 1_800_000_000_000, "fareAmount" to 12.5, "distanceKm" to 4.2, "durationMin" to 15, "fareMethod" to "table"))
        assertEquals("""{"ok":true,"quoteId":"q-1","expiresAt":1800000000000,"fareAmount":12.5,"distanceKm":4.2,"durationMin":15,"fareMethod":"table"}""",
            json(app.call("quotePassengerFare", obj("serviceType" to "auto", "origin" to origin, "destination" to destination))))
        // The point is sent trimmed, with a known source and without an out-of-range accuracy.
        assertEquals("""{"serviceType":"auto","origin":{"lat":-12.12,"lng":-77.03,"addressText":"Av. Larco 345","source":"gps"},"destination":{"lat":-12.09,"lng":-77.05}}""", sent("quoteFareV2").toString())
        // A quote without a destination fails with INVALID_RIDE_QUOTE.
        rejectsLocally("quotePassengerFare", obj("serviceType" to "auto", "origin" to origin), "INVALID_RIDE_QUOTE")

        app.backend.reply("requestRideV2", mapOf("rideId" to "r-9", "fareAmount" to 12.5, "reused" to true))
        assertEquals("""{"ok":true,"rideId":"r-9","fareAmount":12.5,"reused":true}""",
            json(app.call("requestPassengerRide", obj("quoteId" to " q-1 ", "paymentMethod" to "yape"))))
        // The quote id was passed padded and is sent trimmed.
        assertEquals("""{"quoteId":"q-1","paymentMethod":"yape"}""", sentProtected("requestRideV2"))
        // The other two payment methods are accepted; matching is case-sensitive, as the rejected
        // Yape on the next line shows.
        for (payment in listOf("efectivo", "plin")) data(app.call("requestPassengerRide", obj("quoteId" to "q-1", "paymentMethod" to payment)))
        rejectsLocally("requestPassengerRide", obj("quoteId" to "q-1", "paymentMethod" to "Yape"), "INVALID_RIDE_REQUEST")
        // A quote id that is blank after trimming is rejected.
        rejectsLocally("requestPassengerRide", obj("quoteId" to " ", "paymentMethod" to "yape"), "INVALID_RIDE_REQUEST")
    }

    @Test
    fun autocompleteSendsOnlyUsableInputAndMapsSuggestions() {
        signIn()
        // An input of one character after trimming, or one of 101 characters, returns an empty
        // list, and the next check shows that no request was made.
        for (input in listOf(" a ", "x".repeat(101))) assertEquals("""{"suggestions":[]}""", json(app.call("autocompletePassengerDestination", obj("input" to input))))
        assertTrue(names().isEmpty())
        // The non-object entry "junk" is dropped, and the missing secondaryText becomes an empty
        // string.
        app.backend.reply("autocompletePassengerDestination", mapOf("suggestions" to listOf(
            mapOf("placeId" to "p1", "addressText" to "Av. Larco, Miraflores", "primaryText" to "Av. Larco"), "junk")))
        assertEquals("""{"suggestions":[{"placeId":"p1","addressText":"Av. Larco, Miraflores","primaryText":"Av. Larco","secondaryText":""}]}""",
            json(app.call("autocompletePassengerDestination", obj("input" to " La ", "sessionToken" to "s-1", "near" to point()))))
        // The input is sent trimmed, together with the session token and the near point.
        assertEquals("""{"input":"La","sessionToken":"s-1","near":{"lat":-12.12,"lng":-77.03}}""", sent("autocompletePassengerDestination").toString())
    }

    @Test
    fun geocodeDestinationNeedsAPoint() {
        signIn()
        // A query of two characters after trimming ("ab") is rejected.
        rejectsLocally("geocodePassengerDestination", obj("address" to " ab "), "INVALID_DESTINATION_QUERY")
        // A reply that has lat but no lng counts as not found rather than being passed on.
        app.backend.reply("geocodePassengerDestination", mapOf("addressText" to "Parque Kennedy", "lat" to -12.12))
        assertEquals("DESTINATION_NOT_FOUND", code(app.call("geocodePassengerDestination", obj("address" to "Parque Kennedy"))))
        app.backend.reply("geocodePassengerDestination", mapOf("addressText" to "Parque Kennedy", "lat" to -12.12, "lng" to -77.03))
        // The blank sessionToken is left out of the request, while placeId is forwarded.
        assertEquals("""{"lat":-12.12,"lng":-77.03,"addressText":"Parque Kennedy"}""", json(app.call("geocodePassengerDestination", obj("address" to "Parque Kennedy", "placeId" to "p1", "sessionToken" to " "))))
        assertEquals("""{"address":"Parque Kennedy","placeId":"p1"}""", sent("geocodePassengerDestination").toString())
    }

    /**
     * Builds a Peruvian-locale candidate. With a street it also gets the house number, so the
     * expected line is the street and number, then the sublocality, then the locality. Without a
     * street, the feature name leads instead.
     */
    private fun address(street: String?, feature: String?) = Address(Locale("es", "PE")).apply {
        thoroughfare = street
        subThoroughfare = if (street != null) "345" else null
        featureName = feature
        subLocality = "Miraflores"
        locality = "Lima"
    }

    @Test
    fun reverseGeocodePrefersStreetThenCloudThenLocalText() {
        signIn()
        val at = obj("lat" to -12.12, "lng" to -77.03)
        // Latitude 91 lies outside the valid range of -90 to 90.
        rejectsLocally("reverseGeocodePassengerOrigin", obj("lat" to 91.0, "lng" to 0.0), "INVALID_ORIGIN_LOCATION")
        // A street-level candidate answers on the device, even after one without a street.
        FixedGeocoder.addresses = listOf(address(null, "Parque Kennedy"), address("Av. Larco", "8FVC9G8F+6X"))
        // The street-level candidate is second in the list, so the list is searched instead of
        // only the first entry being taken.
        assertEquals("Av. Larco 345, Miraflores, Lima", data(app.call("reverseGeocodePassengerOrigin", at)).getString("addressText"))
        // No backend request is made when the device already gave a street-level answer.
        assertTrue(names().isEmpty())
        // Without a street the cloud answers; if it fails, the device's first text is kept.
        FixedGeocoder.addresses = listOf(address(null, "Parque Kennedy"))
        // The cloud text arrives padded and reaches the page trimmed.
        app.backend.reply("reverseGeocodePassengerOrigin", mapOf("addressText" to " Calle Berlín 120 "))
        assertEquals("Calle Berlín 120", data(app.call("reverseGeocodePassengerOrigin", at)).getString("addressText"))
        assertEquals("""{"origin":{"lat":-12.12,"lng":-77.03}}""", sent("reverseGeocodePassengerOrigin").toString())
        app.backend.fail("reverseGeocodePassengerOrigin", "UNAVAILABLE", "down", null)
        // After the cloud fails, the text of the device's first candidate, built from its feature
        // name, is returned.
        assertEquals("Parque Kennedy, Miraflores, Lima", data(app.call("reverseGeocodePassengerOrigin", at)).getString("addressText"))
        FixedGeocoder.addresses = emptyList()
        // With no device candidates and the cloud still failing, the call fails with
        // ORIGIN_ADDRESS_NOT_FOUND.
        assertEquals("ORIGIN_ADDRESS_NOT_FOUND", code(app.call("reverseGeocodePassengerOrigin", at)))
    }

    @Test
    fun nearbyUnitsPreviewNeverRejectsOnFailure() {
        signIn()
        // A non-numeric latitude is rejected before any request.
        rejectsLocally("getNearbyUnitsPreview", obj("origin" to obj("lat" to "x")), "INVALID_NEARBY_UNITS_POINT")
        // The second unit has no position and is dropped. The first keeps its position and
        // heading, and org.json writes -77.0 as -77.
        app.backend.reply("getNearbyUnitsPreview", mapOf("radiusM" to 1500, "checkedAt" to 7, "units" to listOf(
            mapOf("serviceType" to "moto", "position" to mapOf("lat" to -12.1, "lng" to -77.0), "heading" to 90),
            mapOf("serviceType" to "auto"))))
        assertEquals("""{"ok":true,"radiusM":1500,"checkedAt":7,"units":[{"serviceType":"moto","position":{"lat":-12.1,"lng":-77},"heading":90}]}""",
            json(app.call("getNearbyUnitsPreview", obj("origin" to point()))))
        app.backend.fail("getNearbyUnitsPreview", "INTERNAL", "boom", null)
        // A backend failure gives an ok:false reply with radius 0 and no units instead of an
        // error; checkedAt is removed before comparing.
        assertEquals("""{"ok":false,"radiusM":0,"units":[]}""", data(app.call("getNearbyUnitsPreview", obj("origin" to point()))).apply { remove("checkedAt") }.toString())
    }

    @Test
    fun availabilityAndServiceOptions() {
        signIn()
        // A service type that is blank after trimming is rejected.
        rejectsLocally("checkPassengerAvailability", obj("serviceType" to " ", "origin" to point()), "INVALID_AVAILABILITY_CHECK")
        // nearbyCount 2.9 is truncated to 2, the missing checkedAt becomes 0, and the trimmed
        // service type is echoed back.
        app.backend.reply("checkPassengerAvailability", mapOf("available" to true, "nearbyCount" to 2.9, "radiusM" to 800))
        assertEquals("""{"ok":true,"serviceType":"moto","available":true,"nearbyCount":2,"radiusM":800,"checkedAt":0}""",
            json(app.call("checkPassengerAvailability", obj("serviceType" to " moto ", "origin" to point()))))
        assertEquals("""{"serviceType":"moto","origin":{"lat":-12.12,"lng":-77.03}}""", sent("checkPassengerAvailability").toString())

        // Service options need a destination as well as an origin.
        rejectsLocally("getPassengerServiceOptions", obj("origin" to point()), "INVALID_SERVICE_OPTIONS")
        // The second option's enabled is the string "true", not a boolean, so it maps to false.
        // Its other missing fields default to false, 0 or null, and the reply's missing
        // durationMin becomes null.
        app.backend.reply("getPassengerServiceOptions", mapOf("distanceKm" to 4.2, "recommended" to "auto", "options" to listOf(
            mapOf("serviceType" to "auto", "enabled" to true, "fareAmount" to 12.5, "available" to true, "nearbyCount" to 3, "pickupEtaMin" to 4),
            mapOf("serviceType" to "moto", "enabled" to "true", "fareAmount" to null))))
        assertEquals("""{"ok":true,"distanceKm":4.2,"durationMin":null,"options":[""" +
            """{"serviceType":"auto","enabled":true,"fareAmount":12.5,"available":true,"nearbyCount":3,"pickupEtaMin":4},""" +
            """{"serviceType":"moto","enabled":false,"fareAmount":null,"available":false,"nearbyCount":0,"pickupEtaMin":null}],"recommended":"auto","checkedAt":0}""",
            json(app.call("getPassengerServiceOptions", obj("origin" to point(), "destination" to destination))))
    }

    @Test
    fun routePreviewNeedsTwoPointsAndAPolyline() {
        signIn()
        // One point is not enough for a route preview.
        rejectsLocally("previewPassengerRoute", obj("origin" to point()), "INVALID_ROUTE_PREVIEW")
        // A polyline that is blank after trimming is reported as ROUTE_PREVIEW_EMPTY.
        app.backend.reply("previewPassengerRoute", mapOf("encodedPolyline" to " "))
        assertEquals("ROUTE_PREVIEW_EMPTY", code(app.call("previewPassengerRoute", obj("origin" to point(), "destination" to destination))))
        app.backend.reply("previewPassengerRoute", mapOf("encodedPolyline" to "abc", "distanceKm" to 4.2, "durationMin" to 15, "generatedAt" to 9))
        assertEquals("""{"ok":true,"encodedPolyline":"abc","distanceKm":4.2,"durationMin":15,"generatedAt":9}""",
            json(app.call("previewPassengerRoute", obj("origin" to point(), "destination" to destination, "rideId" to "r".repeat(90)))))
        // The 90-character ride id is cut to 80 characters before sending.
        assertEquals(80, sent("previewPassengerRoute").getString("rideId").length)
        app.backend.fail("previewPassengerRoute", "FAILED_PRECONDITION", "Sin ruta", null)
        // For this call the server's FAILED_PRECONDITION message is not shown: the page gets the
        // call's own message with empty details.
        assertEquals("ROUTE_PREVIEW_FAILED No pudimos dibujar esta ruta en este momento. {}", err(app.call("previewPassengerRoute", obj("origin" to point(), "destination" to destination))))
    }

    @Test
    fun warmBookingIssuesWarmUpCallsWhenSignedIn() {
        // Before sign-in, warming reports ok:false.
        assertFalse(data(app.call("warmPassengerBooking")).getBoolean("ok"))
        signIn()
        assertTrue(data(app.call("warmPassengerBooking")).getBoolean("ok"))
        val end = System.currentTimeMillis() + 5_000
        // The warm-up requests run in the background, so the test polls for up to 5 s until both
        // have reached the backend.
        while (app.backend.requests().size < 2 && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(setOf("autocompletePassengerDestination", "geocodePassengerDestination"), names().toSet())
        // The geocode warm-up sends only a warm flag.
        assertEquals("""{"warm":true}""", sent("geocodePassengerDestination").toString())
    }

    @Test
    fun serverMessageShownOnlyForUserFacingCodes() {
        signIn()
        val quote = obj("serviceType" to "auto", "origin" to origin, "destination" to destination)
        // For FAILED_PRECONDITION the server's message is shown trimmed. The details carry the
        // lowercase, hyphenated code and serverMessage:true, but not the rideId detail.
        app.backend.fail("quoteFareV2", "FAILED_PRECONDITION", " Ya tienes un viaje activo. ", mapOf("rideId" to "r-1"))
        assertEquals("""FARE_QUOTE_FAILED Ya tienes un viaje activo. {"functionsCode":"failed-precondition","serverMessage":true}""", err(app.call("quotePassengerFare", quote)))
        // Other codes, and a message that only repeats the code's name, give the call's own message.
        for ((status, message) in listOf("PERMISSION_DENIED" to "internal rule 7", "ABORTED" to "aborted")) {
            app.backend.fail("quoteFareV2", status, message, null)
            // For example PERMISSION_DENIED becomes permission-denied, the form used by
            // functionsCode.
            val functionsCode = status.lowercase().replace('_', '-')
            assertEquals("""FARE_QUOTE_FAILED No fue posible calcular la tarifa. {"functionsCode":"$functionsCode"}""", err(app.call("quotePassengerFare", quote)))
        }
        // With the backend stopped the request cannot connect, which is reported as unavailable
        // with network:true.
        app.backend.stop()
        assertEquals("""FARE_QUOTE_FAILED No fue posible calcular la tarifa. {"functionsCode":"unavailable","network":true}""", err(app.call("quotePassengerFare", quote)))
    }
}
