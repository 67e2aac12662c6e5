/*
 * Declares that the GraphQL scalar "Boolean" maps to kotlin.Boolean, held in a private companion
 * field.
 */
package com.garvolix.nettiauto.type

import com.apollographql.apollo3.api.CustomScalarType

@Suppress(
  "RedundantExplicitType",
  "RedundantVisibilityModifier",
  "UNCHECKED_CAST",
  "USELESS_CAST",
  "unused"
)
public class GraphQLBoolean {
  public companion object {
    private val scalarType: CustomScalarType = CustomScalarType("Boolean", "kotlin.Boolean")
  }
}
