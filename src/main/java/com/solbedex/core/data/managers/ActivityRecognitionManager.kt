/*
 * Turns Play Services activity transition updates into a simple idle-or-moving signal for one
 * listener. startActivityRecognition registers TransitionsReceiver for a private action and asks
 * the ActivityRecognition client to deliver results through mPendingIntent, which carries that
 * same action. onReceive passes the newest event through handleActivityTransitionEvent to
 * updateActivityState and on to the listener. mStarted and mStateListener are shared by start,
 * stop and the task callbacks, and stopActivityRecognition undoes registration and updates only
 * while mStarted is set. One instance is reached through getInstance.
 */
package com.solbedex.core.data.managers

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.activityRecognitionPI
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

class ActivityRecognitionManager private constructor(private val mContext: Context) {

    private val TAG = ActivityRecognitionManager::class.java.simpleName
    private var mDevMode: Boolean = false

    private val TRANSITIONS_RECEIVER_ACTION = "com.app.TRANSITIONS_RECEIVER_ACTION"
    /**
     * The same PendingIntent is used to request updates and to remove them, so removal in
     * stopActivityRecognition matches the earlier request.
     */
    private val mPendingIntent : PendingIntent
    /**
     * Kept as one inner instance so the object that was registered is the one later unregistered,
     * and so it can reach the manager's handlers and listener.
     */
    private val mTransitionsReceiver: TransitionsReceiver = TransitionsReceiver()
    // -----------------------------------------------------------------------------------------
    private var mStarted: Boolean = false
    private var mStateListener: ActivityStateListener? = null
    // -----------------------------------------------------------------------------------------


    init {
        // The action must equal the one in the IntentFilter and the check in onReceive, or the
        // receiver drops the delivered results.
        val intent = Intent(TRANSITIONS_RECEIVER_ACTION)
        mPendingIntent = activityRecognitionPI(mContext, intent)
    }


    // -----------------------------------------------------------------------------------------

    companion object {

        /**
         * Creates the manager on the first call only; the context passed on any later call is
         * ignored and the first one stays in use.
         */
        fun getInstance(context: Context): ActivityRecognitionManager? {
            if (mInstance == null)
                mInstance = ActivityRecognitionManager(context)
            return mInstance
        }

        private var mInstance: ActivityRecognitionManager? = null
    }

    // -----------------------------------------------------------------------------------------

    @SuppressLint("MissingPermission")
    fun startActivityRecognition(listener: ActivityStateListener?) {

        // The listener is replaced before any check, so a call while already started swaps in the
        // new listener and reports STATE_IDLE to it, while passing null in that case clears it and
        // nothing is reported.
        mStateListener = listener

        if (mStarted) {
            updateActivityState(ActivityState.STATE_IDLE)
            return
        }

        // When not yet started, a null listener leaves recognition off, since there would be no
        // one to notify.
        if (listener == null) return

        // Otherwise we are performing the whole request process

        mStarted = true

        // From Android 13 a runtime-registered receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, and older versions lack this
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(
                mTransitionsReceiver,
                IntentFilter(TRANSITIONS_RECEIVER_ACTION),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            mContext.registerReceiver(mTransitionsReceiver, IntentFilter(TRANSITIONS_RECEIVER_ACTION))
        }

        // A fresh request with all ten transitions is built on each start.
        val task = ActivityRecognition.getClient(mContext)
                .requestActivityTransitionUpdates(createTransitionsRequest(), mPendingIntent)

        // A failed request unregisters the receiver and clears mStarted, so a later start call
        // retries.
        task.addOnSuccessListener {
            if (mDevMode) Log.d(TAG, "start ActivityRecognition onSuccess" )
        }

        task.addOnFailureListener { e ->
            if (mDevMode) Log.d(TAG, "start ActivityRecognition error : ${e.message}" )
            mContext.unregisterReceiver(mTransitionsReceiver)
            mStarted = false
        }

    }

    // -----------------------------------------------------------------------------------------

    fun stopActivityRecognition() {
        // If we are not started then stop
        if (!mStarted) return

        // Otherwise, report the idle state to the listener
        updateActivityState(ActivityState.STATE_IDLE)

        // Unregister our receiver and remove pending updates and finally release our observer
        mContext.unregisterReceiver(mTransitionsReceiver)

        // Removal is asynchronous; its failure is only logged and the local state below is cleared
        // regardless.
        val task = ActivityRecognition.getClient(mContext).removeActivityTransitionUpdates(mPendingIntent)

        task.addOnSuccessListener {

        }

        task.addOnFailureListener { e ->
            Log.d(TAG, "stop ActivityRecognition error : ${e.message}" )
        }

        // Cleared after the idle report above so the listener still receives that final
        // STATE_IDLE.
        mStateListener = null
        mStarted = false
    }

    // -----------------------------------------------------------------------------------------

    private fun createTransitionsRequest(): ActivityTransitionRequest {
        // An array of Transitions for Activity Recognition
        val transitions = ArrayList<ActivityTransition>()

        // Each of the five activity types is registered for both ENTER and EXIT, ten transitions
        // in all, although handleActivityTransitionEvent acts only on ENTER events.
        transitions.add(ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build())
        transitions.add(ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build())
        transitions.add(ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build())
        transitions.add(ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build())
        transitions.add(ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build())
        transitions.add(ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build())
        transitions.add(ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build())
        transitions.add(ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build())
        transitions.add(ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build())
        transitions.add(ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build())
        // Create the request
        return ActivityTransitionRequest(transitions)
    }

    // -----------------------------------------------------------------------------------------

    private fun handleActivityTransitionResult(result: ActivityTransitionResult) {
        val eventList = result.transitionEvents

        if (eventList.isNotEmpty()) {
            // Only the newest event counts; for a batch of WALKING EXIT followed by STILL ENTER,
            // only STILL ENTER is handled and the listener gets STATE_IDLE.
            val event = eventList[eventList.size - 1]

            handleActivityTransitionEvent(event)
        }
    }

    // -----------------------------------------------------------------------------------------

    private fun handleActivityTransitionEvent(event: ActivityTransitionEvent) {
        // EXIT events are ignored; entering STILL maps to STATE_IDLE and entering WALKING,
        // RUNNING, ON_BICYCLE or IN_VEHICLE maps to STATE_MOVING.
        if (event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
            // If we are still, update the activity state of the object to be idle.
            if (event.activityType == DetectedActivity.STILL) updateActivityState(
                ActivityState.STATE_IDLE
            )
            // Otherwise, we are moving in some way
            else updateActivityState(ActivityState.STATE_MOVING)
        }
    }

    // -----------------------------------------------------------------------------------------

    private fun updateActivityState(state: ActivityState) {

        // With no listener set, for example after stop, the state is simply dropped.
        if (mStateListener != null) mStateListener!!.onActivityStateChanged(state)
    }

    // -----------------------------------------------------------------------------------------

    /**
     * Can be used to listen to activity state changes.
     */
    interface ActivityStateListener {
        fun onActivityStateChanged(state: ActivityState?)
    }

    // -----------------------------------------------------------------------------------------

    inner class TransitionsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Ignores any intent whose action differs from the one the PendingIntent was built
            // with.
            if (!TextUtils.equals(TRANSITIONS_RECEIVER_ACTION, intent.action)) {
                return
            }
            // hasResult is checked before extractResult, so intents that carry no transition data
            // pass without effect.
            if (ActivityTransitionResult.hasResult(intent)) {
                val result: ActivityTransitionResult? = ActivityTransitionResult.extractResult(intent)
                if (result != null) handleActivityTransitionResult(result)
            }
        }
    }

    // -----------------------------------------------------------------------------------------

    /**
     * Determines the current state of the device.
     */
    enum class ActivityState {
        STATE_IDLE, STATE_MOVING, STATE_WALKING
    }
}
