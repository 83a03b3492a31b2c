// Stand-in for the Play services fused location API used through a GoogleApiClient; fixes come
// from Android's LocationManager and are delivered on the calling thread's looper.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    /**
     * Returns nothing, whereas Play services returns a PendingResult with the call's status.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationUpdates.request(client.getContext(), request, listener, listener::onLocationChanged, Looper.myLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationUpdates.remove(listener);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return LocationUpdates.lastLocation(client.getContext());
    }
}
