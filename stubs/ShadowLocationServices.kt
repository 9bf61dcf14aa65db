// Stand-in for the device's Google Play services location provider, compiled with the tests only.
// Under Robolectric the real FusedLocationProviderClient gives no fix, so this shadow of
// LocationServices.getFusedLocationProviderClient returns a client that hands each request on to
// Android's own LocationManager (GPS provider); Robolectric's ShadowLocationManager feeds the fixes.
package ru.pellavo.driveforward.stubs

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val listeners = HashMap<LocationCallback, LocationListener>()
            val type = FusedLocationProviderClient::class.java
            // Any method other than these three throws UnsupportedOperationException here, where
            // the real client would carry it out.
            return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                when (method.name) {
                    "requestLocationUpdates" -> {
                        // This client reads only the interval and minimum distance of the request
                        // and ignores its priority, whereas the real fused client takes priority
                        // into account.
                        val request = args[0] as LocationRequest
                        val callback = args[1] as LocationCallback
                        val listener = LocationListener { fix -> callback.onLocationResult(LocationResult.create(listOf(fix))) }
                        listeners.put(callback, listener)?.let(manager::removeUpdates)
                        manager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            request.intervalMillis,
                            request.minUpdateDistanceMeters,
                            listener,
                            args[2] as Looper,
                        )
                        Tasks.forResult<Void>(null)
                    }
                    "removeLocationUpdates" -> {
                        listeners.remove(args[0])?.let(manager::removeUpdates)
                        Tasks.forResult<Void>(null)
                    }
                    "getLastLocation" -> Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                    else -> throw UnsupportedOperationException(method.name)
                }
            } as FusedLocationProviderClient
        }
    }
}
