package com.solbedex.core.data.data_source.preference_storages

import android.content.Context
import com.google.gson.GsonBuilder

/**
 * Subclasses share the private solbedex_sdk preferences, and gson accepts NaN and Infinity.
 */
open class AppStorage(
    context: Context
) {
    /*Shared Preferences files*/
    protected val sharedPref = context.getSharedPreferences(
        "solbedex_sdk",
        Context.MODE_PRIVATE
    )

    /*GSON*/
    protected val gson = GsonBuilder()
        .serializeSpecialFloatingPointValues()
        .create()
}
