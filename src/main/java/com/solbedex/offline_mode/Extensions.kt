/*
 * Adds helpers for org.json JSONArray that copy its elements into Kotlin collections, append a set
 * to it, or build a copy without a given value.
 */
package com.solbedex.offline_mode

import org.json.JSONArray
import org.json.JSONException

fun <T> JSONArray.toList(): ArrayList<T> {
    val res = ArrayList<T>()
    var i = 0
    while (i < this.length()) {
        // The cast to T is unchecked because of erasure, so a wrong T fails later, where an
        // element is used, not here.
        res.add(this.get(i) as T)
        i++

    }
    return res
}

fun <T> JSONArray.toSet(): HashSet<T> {
    val res = HashSet<T>()
    var i = 0
    while (i < this.length()) {
        res.add(this.get(i) as T)
        i++

    }
    return res
}

/**
 * Appends to the receiver in the set's iteration order, keeping what is already there.
 */
fun <T> JSONArray.saveSet(set: HashSet<T>) {
    for (i in set) {
        this.put(i)
    }
}


/**
 * Returns a new array and leaves the receiver unchanged, dropping every element equal to item, so
 * removing 1 from [1, 2, 1] gives [2].
 */
fun JSONArray.removeItem(item: Any): JSONArray {
    var i = 0
    var output = JSONArray()
    while (i < this.length()) {
        if (item != this.get(i)) {
            try {
                output.put(this.get(i))
            } catch (e: JSONException) {
                throw RuntimeException(e)
            }
        }
        i++
    }
    return output
}
