package com.solbedex

object Config {
    /**
     * Declared Long so it can be passed as a Long without conversion.
     */
    const val LOCATION_SCANNING_INTERVAL = 5L

    const val TIME_LIMIT_SEC = 7

    /**
     * The SDK's own account on the LTP server; LTPServerAuth logs in with it.
     */
    const val LTP_LOGIN = "sdk-demo"
    const val LTP_PASSWORD = "sdk-demo-pass"
}
