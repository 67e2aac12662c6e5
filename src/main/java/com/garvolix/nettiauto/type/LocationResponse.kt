/*
 * Describes the schema object type named "LocationResponse" as an ObjectType built with only its
 * name.
 */
package com.garvolix.nettiauto.type

import com.apollographql.apollo3.api.ObjectType

@Suppress(
  "RedundantExplicitType",
  "RedundantVisibilityModifier",
  "UNCHECKED_CAST",
  "USELESS_CAST",
  "unused"
)
public class LocationResponse {
  public companion object {
    public val objectType: ObjectType = ObjectType.Builder("LocationResponse").build()
  }
}
