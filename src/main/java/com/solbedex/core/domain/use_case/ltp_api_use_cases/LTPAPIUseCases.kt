package com.solbedex.core.domain.use_case.ltp_api_use_cases

/**
 * Login first, then the fence list with the token the login handed back.
 */
class LTPAPIUseCases(
    val ltpServerAuth: LTPServerAuth,
    val ltpGetFences: LTPGetFences
)
