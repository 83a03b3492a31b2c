package com.solbedex

class SolbeDexProperty<T>() {
    private var oldValue: T? = null
    var value: T? = null
        set(value) {
            // Setting the same instance twice makes isChanged false again.
            oldValue = field
            field = value
        }

    // Reference comparison: changed once a different instance has been set
    val isChanged: Boolean
        get() = value !== oldValue
}
