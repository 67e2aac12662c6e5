/*
 * Describes the schema object type named "Query" and exposes it through the companion as
 * objectType.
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
public class Query {
  public companion object {
    public val objectType: ObjectType = ObjectType.Builder("Query").build()
  }
}
