/*
 * Reads fence views, fences and a raw JSON fence string from OfflineModeStorage and returns each
 * in a Retrofit Response. A non-null stored value gives a success Response, and null gives an
 * error Response with code 414 and an empty body. saveJSONFences writes the string that
 * getJSONFences later reads back.
 */
package com.solbedex.core.data.repository

import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexFenceView
import com.solbedex.core.data.data_source.preference_storages.OfflineModeStorage
import com.solbedex.core.domain.repository.FencesEnvironmentRepository
import java.util.ArrayList
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

class FenceEnvRepositoryShared(val offlineModeStorage: OfflineModeStorage):
    FencesEnvironmentRepository {
    companion object {
        private const val ERROR_RESPONSE_CODE = 414
    }

    override fun getFenceViews(): Response<ArrayList<SolbedexFenceView>> {
        val fenceViews = offlineModeStorage.fenceViews
        return if (fenceViews != null) Response.success(fenceViews)
        else Response.error(ERROR_RESPONSE_CODE, "".toResponseBody())
    }

    override fun getFences(): Response<Array<SolbedexFence>> {
        val solbedexFences = offlineModeStorage.fences
        return if (solbedexFences != null) Response.success(solbedexFences)
        else Response.error(ERROR_RESPONSE_CODE, "".toResponseBody())
    }

    override fun saveJSONFences(jsonStr: String) {
        // Overwrites the previously saved string; getJSONFences reports success for any non-null
        // value saved here.
        offlineModeStorage.jsonFences = jsonStr
    }

    override fun getJSONFences(): Response<String> {
        val jsonString = offlineModeStorage.jsonFences
        return if (jsonString != null) Response.success(jsonString)
        else Response.error(ERROR_RESPONSE_CODE, "".toResponseBody())
    }
}
