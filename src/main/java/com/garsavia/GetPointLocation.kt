/*
 * Gson model for the getPointLocation object, which holds an optional location.
 */
package com.garsavia

import com.google.gson.annotations.SerializedName

data class GetPointLocation(

    @SerializedName("location")
    val location: Location? = null
)
