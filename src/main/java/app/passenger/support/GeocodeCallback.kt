/*
 * Bridges the asynchronous Geocoder listener (API 33 and later) to the plugin. A result list goes
 * to resolveAddress with the original coordinates, and an error falls back to
 * resolveCloudFallback.
 */
package app.passenger.support

import android.location.Address
import android.location.Geocoder
import com.getcapacitor.PluginCall
import pe.dorravex.app.DorravexNativePlugin

class GeocodeCallback(
    val plugin: DorravexNativePlugin,
    val call: PluginCall,
    val latitude: Double,
    val longitude: Double,
) : Geocoder.GeocodeListener {
    override fun onGeocode(addresses: List<Address>) {
        plugin.resolveAddress(
            call, latitude, longitude, addresses,
        )
    }

    override fun onError(errorMessage: String?) {
        plugin.resolveCloudFallback(
            call, latitude, longitude, null,
        )
    }
}
