/*
 * Gson model for a place. Each of the four fields is matched by its JSON key and stays null when
 * that key is absent.
 */
package com.garsavia

import com.google.gson.annotations.SerializedName

data class Location(

    @SerializedName("city")
    val city: String? = null,

    @SerializedName("postalCode")
    val postalCode: String? = null,

    @SerializedName("county")
    val county: String? = null,

    @SerializedName("state")
    val state: String? = null
)
