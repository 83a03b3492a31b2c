/*
 * Gives the point, polygon and line fence kinds their lowercase string names.
 */
package com.solbedex.offline_mode

enum class FenceTypes(val typeName : String) {
    POINT("point"),
    POLYGON("polygon"),
    LINE("line");
}
