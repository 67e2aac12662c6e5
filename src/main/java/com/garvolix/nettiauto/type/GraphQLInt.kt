/*
 * Maps the GraphQL scalar "Int" to kotlin.Int through a private companion CustomScalarType.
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
public class GraphQLInt {
  public companion object {
    private val scalarType: CustomScalarType = CustomScalarType("Int", "kotlin.Int")
  }
}
