// Stand-in for the Play services fused location client; fixes come from Android's
// LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import java.util.Collections;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        return Task.forResult(LocationUpdates.lastLocation(context));
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // Each fix arrives as a one-location LocationResult and the task is already complete,
        // whereas Play services completes it asynchronously.
        LocationUpdates.request(context, request, callback,
                location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location))), looper);
        return Task.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationUpdates.remove(callback);
        return Task.forResult(null);
    }
}
