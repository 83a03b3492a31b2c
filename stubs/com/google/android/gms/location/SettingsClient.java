// Stand-in for the Play services settings client: settings are satisfied when Android's gps
// provider is enabled; otherwise the task fails with status RESOLUTION_REQUIRED (6).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private static final int RESOLUTION_REQUIRED = 6;

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Task.forResult(new LocationSettingsResponse());
        }
        // A plain ApiException, unlike Play services, which fails with a ResolvableApiException
        // that can open the settings dialog.
        return Task.forException(new ApiException(RESOLUTION_REQUIRED, "gps location is turned off"));
    }
}
