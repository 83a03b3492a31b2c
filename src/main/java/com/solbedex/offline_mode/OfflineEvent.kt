/*
 * Pairs a SolbedexFence with its EventData, which may be null.
 */
package com.solbedex.offline_mode

import com.solbedex.classes.SolbedexFence
import com.solbedex.core.domain.model.service_classes.EventData

data class OfflineEvent(
        val event:EventData?,
        val fence:SolbedexFence
)
