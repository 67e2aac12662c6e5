package com.welredor.android

/**
 * One identity of the user, e.g. an advertising id or a hashed email, under its tag.
 */
data class Alias(val tag: String, val identity: String) {
    companion object {
        @JvmStatic
        fun create(tag: String, identity: String): Alias = Alias(tag, identity)
    }
}
