package com.welredor.android.identify.api.model

import com.welredor.android.identify.db.model.AliasInfo

/** [userId] the id the device has now; the server keeps it unless an alias is already known. */
data class IdentifyBody(val userId: String, val aliases: List<AliasInfo>)

data class IdentifyResponse(val welredorId: String, val thirdPartyData: Map<String, List<String>> = emptyMap())

data class SetPropertiesBody(val properties: Map<String, String>)

/** The user's properties as the server holds them after the update. */
data class SetPropertiesResponse(val welredorId: String, val properties: Map<String, String>)
