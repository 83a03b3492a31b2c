/*
 * Runs as a timer job that calls update on every fence held by the data manager, and does nothing
 * when there are none.
 */
package com.solbedex.core.presentation.services.solbedex_service

import com.solbedex.managers.SolbedexDataManager

import java.util.TimerTask

internal class FenceUpdateTask : TimerTask() {

    override fun run() {
        val fences = SolbedexDataManager.getInstance()?.fences
        if (fences != null) {
            for (fence in fences){
                fence.update()
            }
        }
    }
}
