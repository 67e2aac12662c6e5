/*
 * Gson maps the JSON key getPointLocation into this nullable field, which stays null when the key
 * is absent.
 */
package com.garsavia

import com.google.gson.annotations.SerializedName

data class AlmaLocationModel(
    @SerializedName("getPointLocation") val getPointLocation: GetPointLocation? = null
)
