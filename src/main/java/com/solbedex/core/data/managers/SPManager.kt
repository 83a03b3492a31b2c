/*
 * Wraps one private SharedPreferences file with typed getters and setters. Each method opens the
 * file by name, so callers need only a Context. Setters write through apply, so a following get
 * sees the new value at once while the disk write finishes later. Maps are stored as two parallel
 * separator-joined strings: putMap writes them and getMap splits them and pairs them by position.
 */
package com.solbedex.core.data.managers

import android.content.Context

object SPManager {
    /**
     * Every method uses this file name, so renaming it leaves values saved earlier in the old
     * file.
     */
    private val PREF = "SolbeDexPrefs"

    fun getString(ctx: Context, property: String?): String? {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // A missing key yields the empty string rather than null, despite the nullable return
        // type.
        return sp.getString(property, "")
    }

    fun putString(ctx: Context, property: String?, value: String?) {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val prefEditor = sp.edit()
        prefEditor.putString(property, value)
        prefEditor.apply()
    }

    fun getInteger(ctx: Context, property: String?, defval: Int): Int {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // defval is returned only when the key is absent. A key saved with a different type, such
        // as by putLong, makes this read throw ClassCastException.
        return sp.getInt(property, defval)
    }

    fun putInteger(ctx: Context, property: String?, value: Int) {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val prefEditor = sp.edit()
        prefEditor.putInt(property, value)
        prefEditor.apply()
    }

    fun getBoolean(ctx: Context, property: String?, defval: Boolean): Boolean {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return sp.getBoolean(property, defval)
    }

    fun putBoolean(ctx: Context, property: String?, value: Boolean) {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val prefEditor = sp.edit()
        prefEditor.putBoolean(property, value)
        prefEditor.apply()
    }

    fun getLong(ctx: Context, property: String?, defval: Long): Long {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return sp.getLong(property, defval)
    }

    fun putLong(ctx: Context, property: String?, value: Long) {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val prefEditor = sp.edit()
        prefEditor.putLong(property, value)
        prefEditor.apply()
    }

    fun getMap(ctx: Context, property: String): Map<String, String> {
        var result: MutableMap<String, String> = HashMap()
        var allKeys = ""
        var allValues = ""
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        allKeys = sp.getString(property + "_KEYS", "")!!
        allValues = sp.getString(property + "_VALUES", "")!!
        // A key or value that contains "----" would throw off the pairing, so neither may contain
        // it. putMap leaves a trailing separator; the empty element after it is dropped.
        val keys = allKeys.split("----").dropLastWhile { it.isEmpty() }.toTypedArray()
        val values = allValues.split("----").dropLastWhile { it.isEmpty() }.toTypedArray()
        // Example: keys "a----b----" and values "1----2----" split to [a, b] and [1, 2] and give
        // {a=1, b=2}. A saved empty map splits to no elements and comes back as the empty map.
        if (keys.size > 0 && keys[0] != "" && values[0] != "") {
            result = HashMap()
            for (i in keys.indices) {
                // Pairing is by index, so keys past the end of values are skipped. Trailing empty
                // values are dropped by the split, so {a=1, b=} comes back as {a=1}.
                if (i < values.size) result[keys[i]] = values[i]
            }
        }
        return result
    }

    // Keys and values are stored as two "----"-separated strings under <property>_KEYS and <property>_VALUES
    fun putMap(ctx: Context, property: String, map: Map<String, String>) {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val prefEditor = sp.edit()
        val allKeys = StringBuilder()
        val allValues = StringBuilder()
        for (key in map.keys) {
            val value = map[key]
            // Both builders are filled in the same loop, so the i-th key and the i-th value line
            // up whatever order the map iterates in.
            allKeys.append(key).append("----")
            allValues.append(value).append("----")
        }
        prefEditor.putString(property + "_KEYS", allKeys.toString())
        prefEditor.putString(property + "_VALUES", allValues.toString())
        prefEditor.apply()
    }
}
