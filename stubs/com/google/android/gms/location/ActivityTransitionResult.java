// Stand-in for Play services ActivityTransitionResult: the transition events an intent carries.
// fillIntent writes them (test hook playing the device); hasResult / extractResult read them.
package com.google.android.gms.location;

import android.content.Intent;
import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionResult {
    /**
     * Events travel as three parallel arrays under these keys, not in the form Play services uses,
     * so hasResult and extractResult recognize only intents filled by fillIntent.
     */
    private static final String EXTRA_ACTIVITY_TYPES = "com.google.android.gms.location.stand_in.ACTIVITY_TYPES";
    private static final String EXTRA_TRANSITION_TYPES = "com.google.android.gms.location.stand_in.TRANSITION_TYPES";
    private static final String EXTRA_TIMES = "com.google.android.gms.location.stand_in.TRANSITION_TIMES";

    private final List<ActivityTransitionEvent> transitionEvents;

    public ActivityTransitionResult(List<ActivityTransitionEvent> transitionEvents) {
        this.transitionEvents = transitionEvents;
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return transitionEvents;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPES);
    }

    /** The result the intent carries, or null when it carries none. */
    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        int[] activityTypes = intent.getIntArrayExtra(EXTRA_ACTIVITY_TYPES);
        int[] transitionTypes = intent.getIntArrayExtra(EXTRA_TRANSITION_TYPES);
        long[] times = intent.getLongArrayExtra(EXTRA_TIMES);
        List<ActivityTransitionEvent> events = new ArrayList<>();
        for (int i = 0; i < activityTypes.length; i++) {
            events.add(new ActivityTransitionEvent(activityTypes[i], transitionTypes[i], times[i]));
        }
        return new ActivityTransitionResult(events);
    }

    /** Test hook: puts the events, oldest first, into intent. */
    public static Intent fillIntent(Intent intent, List<ActivityTransitionEvent> events) {
        int[] activityTypes = new int[events.size()];
        int[] transitionTypes = new int[events.size()];
        long[] times = new long[events.size()];
        for (int i = 0; i < times.length; i++) {
            activityTypes[i] = events.get(i).getActivityType();
            transitionTypes[i] = events.get(i).getTransitionType();
            times[i] = events.get(i).getElapsedRealTimeNanos();
        }
        return intent.putExtra(EXTRA_ACTIVITY_TYPES, activityTypes)
                .putExtra(EXTRA_TRANSITION_TYPES, transitionTypes)
                .putExtra(EXTRA_TIMES, times);
    }
}
