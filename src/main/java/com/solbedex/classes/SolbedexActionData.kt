package com.solbedex.classes

import java.io.Serializable

/**
 * Classes which describes the action the need to send to the user
 */
class SolbedexActionData (private val mValues: Map<String, String>) : Serializable
{
    // Returns null when the key is absent; no default value is supplied.
    fun getValue(key: String): String?
    {
        return mValues[key]
    }
}
