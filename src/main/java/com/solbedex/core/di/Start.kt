/*
 * Declares startKoinFun, which takes an application context and does nothing.
 */
package com.solbedex.core.di

import android.content.Context

fun startKoinFun(applicationContext: Context) {
}
