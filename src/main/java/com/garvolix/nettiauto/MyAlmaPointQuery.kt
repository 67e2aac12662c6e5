/*
 * Describes the MyAlmaPoint GraphQL query for Apollo. The client gets the query text, id and name
 * from the companion constants. It writes mylat and mylong through serializeVariables and builds
 * Data from the reply with adapter(). The nested Data, GetPointLocation and Location classes have
 * nullable fields at every level.
 */
package com.garvolix.nettiauto

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import com.garvolix.nettiauto.adapter.MyAlmaPointQuery_ResponseAdapter
import com.garvolix.nettiauto.adapter.MyAlmaPointQuery_VariablesAdapter
import com.garvolix.nettiauto.selections.MyAlmaPointQuerySelections

class MyAlmaPointQuery(
  val mylat: Double,
  val mylong: Double
) : Query<MyAlmaPointQuery.Data> {
  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    MyAlmaPointQuery_VariablesAdapter.toJson(writer, customScalarAdapters, this)
  }

  override fun adapter(): Adapter<Data> = MyAlmaPointQuery_ResponseAdapter.Data.obj()

  override fun rootField(): CompiledField = CompiledField.Builder("data", com.garvolix.nettiauto.type.Query.objectType)
      .selections(MyAlmaPointQuerySelections.instance.pointLocationSelections)
      .build()

  /**
   * Double.compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, which stays
   * consistent with the Double.hashCode values used in hashCode.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is MyAlmaPointQuery) return false
    return mylat.compareTo(other.mylat) == 0 &&
        mylong.compareTo(other.mylong) == 0
  }

  override fun hashCode(): Int {
    var result = mylat.hashCode()
    // Multiplying by 31 makes the order matter, so swapping the latitude and longitude normally
    // gives a different hash.
    result = 31 * result + mylong.hashCode()
    return result
  }

  override fun toString(): String = "MyAlmaPointQuery(mylat=$mylat, mylong=$mylong)"


  data class Data(
    val getPointLocation: GetPointLocation?
  ) : Query.Data

  data class GetPointLocation(
    val location: Location?
  )

  /**
   * Field order follows the query selection, not com.garsavia.Location.
   */
  data class Location(
    val city: String?,
    val county: String?,
    val postalCode: String?,
    val state: String?
  )

  companion object {
    const val OPERATION_ID: String =
        "2d51642e632984b065c3be43f83b23db5783fa90de0cac10b478bc370349effd"

    val OPERATION_DOCUMENT: String
      get() = "query MyAlmaPoint(${'$'}mylat: Float!, ${'$'}mylong: Float!) { getPointLocation(lat: ${'$'}mylat, lng: ${'$'}mylong) { location { city county postalCode state } } }"


    const val OPERATION_NAME: String = "MyAlmaPoint"
  }
}
