/*
 * Exception type with no message or fields of its own.
 */
package com.solbedex.core.presentation.services.general

class StopScanningException : java.lang.Exception()
