/*
 * Serves the current and active fence ids kept in OfflineModeStorage through
 * CurrentFencesRepository. Reads are wrapped in Retrofit Response objects, so callers can handle
 * them like server replies. A stored current fence of -1 means none and becomes an error Response.
 */
package com.solbedex.core.data.repository

import com.solbedex.core.data.data_source.preference_storages.OfflineModeStorage
import com.solbedex.core.domain.repository.CurrentFencesRepository
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

class CurrentFencesRepositoryShared(val offlineModeStorage: OfflineModeStorage):
    CurrentFencesRepository {
    companion object {
        /**
         * Status code given to every error Response built here, always with an empty body.
         */
        private const val ERROR_RESPONSE_CODE = 414
    }

    override fun getCurrentFence(): Response<Long> {
        val fenceId = offlineModeStorage.currentFence
        return if (fenceId != -1L) Response.success(fenceId)
        else Response.error(ERROR_RESPONSE_CODE, "".toResponseBody())
    }

    override fun setCurrentFence(id: Long) {
        // Storing -1 here makes later getCurrentFence calls return the error Response.
        offlineModeStorage.currentFence = id
    }

    /**
     * Always a success Response; the storage answer is wrapped as it is.
     */
    override fun hasActiveFence(id: Long): Response<Boolean> =
        Response.success(offlineModeStorage.hasActiveFence(id))

    override fun removeActiveFences(removeFences: List<Long>) = offlineModeStorage.removeActiveFences(removeFences)

    override fun addActiveFences(addFences: List<Long>) = offlineModeStorage.addFences(addFences)

}
