// Stand-in for Play services ActivityTransitionRequest: the transitions subscribed to.
package com.google.android.gms.location;

import java.util.List;

public class ActivityTransitionRequest {
    private final List<ActivityTransition> transitions;

    /**
     * No check on the list, whereas Play services rejects a null or empty one.
     */
    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = transitions;
    }

    public List<ActivityTransition> getTransitions() {
        return transitions;
    }
}
