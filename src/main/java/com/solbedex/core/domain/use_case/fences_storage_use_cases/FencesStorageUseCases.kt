/*
 * Groups the fence storage use cases into one value so they can be injected and passed around
 * together; each field is called like a function through its invoke operator.
 */
package com.solbedex.core.domain.use_case.fences_storage_use_cases

data class FencesStorageUseCases(
    val getFences: GetFences,
    val getFenceViews: GetFenceViews,
    val saveJSONFences: SaveJSONFences,
    val getJSONFences: GetJSONFences,
    val getCurrentFence: GetCurrentFence,
    val setCurrentFence: SetCurrentFence,
    val checkIsInFence: CheckIsInFence,
    val addActiveFence: AddActiveFence,
    val removeActiveFence: RemoveActiveFence,
    val clearActiveFences: ClearActiveFences
)
