// Stand-in for the Play services geofencing client. Registered geofences are kept per process
// with their PendingIntent; a test or example plays the device by reading them here and sending
// that PendingIntent with an intent filled by GeofencingEvent.fillIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<Geofence, PendingIntent> registered = new LinkedHashMap<>();

    GeofencingClient() {
    }

    /**
     * Accepts any number of geofences and returns a completed task, whereas Play services refuses
     * more than 100 per app with GEOFENCE_TOO_MANY_GEOFENCES.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (registered) {
            for (Geofence geofence : request.getGeofences()) {
                // A geofence with the id of one already registered replaces it.
                registered.keySet().removeIf(old -> old.getRequestId().equals(geofence.getRequestId()));
                registered.put(geofence, pendingIntent);
            }
        }
        return Task.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (registered) {
            registered.values().removeIf(pendingIntent::equals);
        }
        return Task.forResult(null);
    }

    /** Test hook: the geofences registered now, in the order they were added. */
    public static List<Geofence> getRegisteredGeofences() {
        synchronized (registered) {
            return new ArrayList<>(registered.keySet());
        }
    }

    /** Test hook: the PendingIntent of the geofence added last, or null when none is registered. */
    public static PendingIntent getRegisteredPendingIntent() {
        synchronized (registered) {
            PendingIntent last = null;
            for (PendingIntent pendingIntent : registered.values()) last = pendingIntent;
            return last;
        }
    }
}
