package com.welredor.android

/**
 * Key/value properties of a tracked event. Values are strings, numbers, booleans, string lists or
 * nested properties.
 */
class EventProperties internal constructor(internal val values: Map<String, Any>) {

    class Builder {
        private val values = LinkedHashMap<String, Any>()

        fun with(key: String, value: String) = apply { values[key] = value }

        fun with(key: String, value: Int) = apply { values[key] = value }

        fun with(key: String, value: Boolean) = apply { values[key] = value }

        fun with(key: String, value: EventProperties) = apply { values[key] = value }

        fun withStrings(key: String, value: List<String>) = apply { values[key] = value.toList() }

        fun build() = EventProperties(values.toMap())
    }

    companion object {
        /** Stands for the device's network operator; the SDK fills it in when the event is tracked. */
        @JvmStatic
        val ISP_INFO = EventProperties(emptyMap())

        /** Stands for the device's country and time zone; the SDK fills it in when the event is tracked. */
        @JvmStatic
        val GEO_INFO = EventProperties(emptyMap())
    }
}
