// Stand-in for Play services GeofencingRequest: the geofences to add. The stand-in sends no
// initial-trigger events of its own (the test or example fires transitions), so that is not kept.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;
    public static final int INITIAL_TRIGGER_EXIT = 2;
    public static final int INITIAL_TRIGGER_DWELL = 4;

    private final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public static class Builder {
        private final List<Geofence> geofences = new ArrayList<>();

        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        /**
         * An empty geofence list builds here, unlike Play services, which throws
         * IllegalArgumentException when no geofence was added.
         */
        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<>(geofences));
        }
    }
}
