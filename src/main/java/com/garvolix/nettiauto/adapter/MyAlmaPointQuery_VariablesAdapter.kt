/*
 * Writes the query's variables as JSON, emitting mylat and then mylong as numbers through
 * DoubleAdapter. Reading is refused: fromJson always throws IllegalStateException, so this adapter
 * works in the writing direction only.
 */
package com.garvolix.nettiauto.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.DoubleAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.garvolix.nettiauto.MyAlmaPointQuery

@Suppress(
  "RedundantExplicitType",
  "RedundantVisibilityModifier",
  "UNCHECKED_CAST",
  "USELESS_CAST",
  "unused"
)
public object MyAlmaPointQuery_VariablesAdapter : Adapter<MyAlmaPointQuery> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): MyAlmaPointQuery {
    throw IllegalStateException("Input type used in output position")
  }

  /**
   * The caller supplies the surrounding object, and this method writes only the two named entries
   * inside it.
   */
  override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: MyAlmaPointQuery) {
    writer.name("mylat")
    DoubleAdapter.toJson(writer, customScalarAdapters, value.mylat)
    writer.name("mylong")
    DoubleAdapter.toJson(writer, customScalarAdapters, value.mylong)
  }
}
