/*
 * Decodes and encodes the JSON response of MyAlmaPointQuery through three nested adapters: Data
 * holds getPointLocation, GetPointLocation holds location, and Location holds four nullable
 * strings. Each fromJson reads the fields of an object that is already open, keeps matches in
 * locals, and builds the model once the object ends. At each nested level, obj().nullable() opens
 * and closes the object and checks for null. Each toJson does the reverse, writing every field
 * name in a fixed order even when its value is null.
 */
package com.garvolix.nettiauto.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.garvolix.nettiauto.MyAlmaPointQuery

@Suppress(
  "RedundantExplicitType",
  "RedundantVisibilityModifier",
  "UNCHECKED_CAST",
  "USELESS_CAST",
  "unused"
)
public object MyAlmaPointQuery_ResponseAdapter {
  public object Data : Adapter<MyAlmaPointQuery.Data> {
    /**
     * The position of each name in this list is the branch number that selectName returns below.
     */
    private val RESPONSE_NAMES: List<String> = listOf("getPointLocation")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): MyAlmaPointQuery.Data {
      var pointLocation: MyAlmaPointQuery.GetPointLocation? = null
      // selectName returns a field's index, skips names outside the list, and returns -1 once the
      // object has no more fields, which ends the loop. A field missing from the response leaves
      // its local null, and a repeated field keeps its last value.
      while(true) {
        when(reader.selectName(RESPONSE_NAMES)) {
          // nullable() turns a JSON null into a Kotlin null instead of trying to open an object,
          // and obj() wraps the nested read in begin-object and end-object calls.
          0 -> pointLocation = GetPointLocation.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return MyAlmaPointQuery.Data(
        getPointLocation = pointLocation
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: MyAlmaPointQuery.Data) {
      writer.name("getPointLocation")
      GetPointLocation.obj().nullable().toJson(writer, customScalarAdapters, value.getPointLocation)
    }
  }

  public object GetPointLocation : Adapter<MyAlmaPointQuery.GetPointLocation> {
    private val RESPONSE_NAMES: List<String> = listOf("location")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): MyAlmaPointQuery.GetPointLocation {
      var location: MyAlmaPointQuery.Location? = null
      while(true) {
        when(reader.selectName(RESPONSE_NAMES)) {
          0 -> location = Location.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return MyAlmaPointQuery.GetPointLocation(
        location = location
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: MyAlmaPointQuery.GetPointLocation) {
      writer.name("location")
      Location.obj().nullable().toJson(writer, customScalarAdapters, value.location)
    }
  }

  public object Location : Adapter<MyAlmaPointQuery.Location> {
    /**
     * Branches 0 to 3 below follow this order, so a new field must be appended here and given a
     * matching branch.
     */
    private val RESPONSE_NAMES: List<String> = listOf("city", "county", "postalCode", "state")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): MyAlmaPointQuery.Location {
      var city: String? = null
      var county: String? = null
      var postalCode: String? = null
      var state: String? = null
      while(true) {
        when(reader.selectName(RESPONSE_NAMES)) {
          0 -> city = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          1 -> county = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          2 -> postalCode = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          3 -> state = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      // Worked example: {"city":"X","extra":"Y"} gives city "X" with county, postalCode and state
      // null, because "extra" matches no index and is skipped.
      return MyAlmaPointQuery.Location(
        city = city,
        county = county,
        postalCode = postalCode,
        state = state
      )
    }

    /**
     * Null values are written as explicit JSON nulls, so the output always carries all four keys.
     */
    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: MyAlmaPointQuery.Location) {
      writer.name("city")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.city)
      writer.name("county")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.county)
      writer.name("postalCode")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.postalCode)
      writer.name("state")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.state)
    }
  }
}
