package com.solbedex.classes

import java.io.Serializable

/**
 * Classes which describes the action the need to send to the user
 */
class SolbedexActionBasic (val title: String, val body: String, val uRL: String) : Serializable
