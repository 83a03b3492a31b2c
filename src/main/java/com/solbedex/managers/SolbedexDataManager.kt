/*
 * Keeps app-wide shared state in a lazily created singleton: the current action type (one of the
 * three STATE constants, starting idle), the fence list, and its last update time.
 */
package com.solbedex.managers

import com.solbedex.classes.SolbedexFence

class SolbedexDataManager {

    companion object {
        private var mInstance: SolbedexDataManager? = null

        // Available action types
        const val STATE_IDLE: Int = 1
        const val STATE_WALKING: Int = 2
        const val STATE_MOVE: Int = 3

        fun getInstance(): SolbedexDataManager? {
            if (mInstance == null) {
                mInstance = SolbedexDataManager()
            }
            return mInstance
        }
    }

    /**
     * Private, so getInstance is the only way to obtain the instance.
     */
    private constructor()

    var actionType: Int = STATE_IDLE
    var lastFencesUpdate: Long = 0
    var fences: Array<SolbedexFence>? = null
}
