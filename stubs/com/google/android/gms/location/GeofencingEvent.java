// Stand-in for Play services GeofencingEvent: read from the extras of the intent the device
// delivers. fillIntent / fillErrorIntent write those extras (test hooks playing the device).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    /**
     * These extra keys belong to this stub alone, unlike Play services, which reads its own
     * extras; an intent filled by the real service gives null from fromIntent here.
     */
    private static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.stand_in.GEOFENCE_ERROR_CODE";
    private static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.GEOFENCE_TRANSITION";
    private static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stand_in.GEOFENCE_REQUEST_IDS";
    private static final String EXTRA_LOCATION = "com.google.android.gms.location.stand_in.GEOFENCE_LOCATION";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences,
                            Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    /** The event the intent carries, or null when it carries none. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR_CODE))) return null;
        List<Geofence> geofences = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
                geofences, intent.getParcelableExtra(EXTRA_LOCATION));
    }

    /** Test hook: puts a transition of the given geofences at location into intent. */
    public static Intent fillIntent(Intent intent, int transition, List<Geofence> triggering, Location location) {
        String[] ids = new String[triggering.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = triggering.get(i).getRequestId();
        return intent.putExtra(EXTRA_TRANSITION, transition)
                .putExtra(EXTRA_REQUEST_IDS, ids)
                .putExtra(EXTRA_LOCATION, location);
    }

    /** Test hook: puts an error event with a GeofenceStatusCodes code into intent. */
    public static Intent fillErrorIntent(Intent intent, int errorCode) {
        return intent.putExtra(EXTRA_ERROR_CODE, errorCode);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    /** Geofences rebuilt from the delivered request ids (only getRequestId is set). */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
