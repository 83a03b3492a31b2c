// Stand-in for the Play services activity recognition client. The PendingIntent subscribed for
// transitions is kept per process; a test or example plays the device by sending it with an
// intent filled by ActivityTransitionResult.fillIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import com.google.android.gms.tasks.Task;

public class ActivityRecognitionClient {
    private static PendingIntent registered;

    ActivityRecognitionClient() {
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        synchronized (ActivityRecognitionClient.class) {
            // Only the latest PendingIntent is kept and the task is already complete, whereas Play
            // services completes it asynchronously.
            registered = pendingIntent;
        }
        return Task.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        synchronized (ActivityRecognitionClient.class) {
            if (pendingIntent.equals(registered)) registered = null;
        }
        return Task.forResult(null);
    }

    /** Test hook: the PendingIntent subscribed for transitions now, or null. */
    public static synchronized PendingIntent getRegisteredPendingIntent() {
        return registered;
    }
}
