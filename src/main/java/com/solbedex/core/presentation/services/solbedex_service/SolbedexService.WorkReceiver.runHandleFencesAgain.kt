/*
 * Runs handleFences on the service and suspends until it returns; its body matches
 * runHandleFencesOnce.
 */
package com.solbedex.core.presentation.services.solbedex_service

/**
|******************************************
|
|     This is part of @SolbedexService
|
|******************************************
 */
internal suspend fun SolbedexService.runHandleFencesAgain() {
    handleFences()
}
