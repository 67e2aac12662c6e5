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

    /**
     * The values as plain maps and lists; [fill] gives the data that ISP_INFO and GEO_INFO stand for.
     */
    internal fun toMap(fill: (EventProperties) -> Map<String, Any?>): Map<String, Any?> = values.mapValues { (_, value) ->
        when {
            value === ISP_INFO || value === GEO_INFO -> fill(value)
            value is EventProperties -> value.toMap(fill)
            else -> value
        }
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
