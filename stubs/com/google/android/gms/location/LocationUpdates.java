// Stand-in for Play services location: shared plumbing that hands location work to Android's
// LocationManager (last known fix, and update registrations keyed by the caller's callback).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

final class LocationUpdates {
    private static final Map<Object, Registration> registrations = new HashMap<>();

    private LocationUpdates() {
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The freshest last known fix over the enabled providers, or null. */
    static Location lastLocation(Context context) {
        LocationManager manager = manager(context);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }

    /** Replaces any registration under key with gps updates handed to sink on looper. */
    static synchronized void request(Context context, LocationRequest request, Object key,
                                     Consumer<Location> sink, Looper looper) {
        remove(key);
        Registration registration = new Registration(manager(context), key, request.getNumUpdates(), sink);
        registrations.put(key, registration);
        // Priority and fastest interval go unused here, unlike the fused provider, which picks its
        // sources by priority and may deliver as often as the fastest interval.
        registration.manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                registration, looper);
    }

    static synchronized void remove(Object key) {
        Registration registration = registrations.remove(key);
        if (registration != null) registration.manager.removeUpdates(registration);
    }

    private static final class Registration implements LocationListener {
        private final LocationManager manager;
        private final Object key;
        private final int numUpdates;
        private final Consumer<Location> sink;
        private int delivered;

        Registration(LocationManager manager, Object key, int numUpdates, Consumer<Location> sink) {
            this.manager = manager;
            this.key = key;
            this.numUpdates = numUpdates;
            this.sink = sink;
        }

        @Override
        public void onLocationChanged(Location location) {
            // The last allowed update ends the registration before it is delivered, so the
            // receiver may register again from its callback.
            if (++delivered >= numUpdates) {
                synchronized (LocationUpdates.class) {
                    manager.removeUpdates(this);
                    registrations.remove(key, this);
                }
            }
            sink.accept(location);
        }
    }
}
