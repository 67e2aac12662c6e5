/*
 * Maps the GraphQL scalar "ID" to kotlin.String, so identifiers are handled as plain strings.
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
public class GraphQLID {
  public companion object {
    private val scalarType: CustomScalarType = CustomScalarType("ID", "kotlin.String")
  }
}
