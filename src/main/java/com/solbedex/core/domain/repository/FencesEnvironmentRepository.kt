/*
 * Declares access to stored fences in three forms: view objects, fence objects, and a raw JSON
 * string that can be saved and read back.
 */
package com.solbedex.core.domain.repository

import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexFenceView
import retrofit2.Response

interface FencesEnvironmentRepository {
    fun getFenceViews(): Response<ArrayList<SolbedexFenceView>>
    fun getFences(): Response<Array<SolbedexFence>>
    fun saveJSONFences(jsonStr: String)
    fun getJSONFences(): Response<String>
}
