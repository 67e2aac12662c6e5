/*
 * Maps the GraphQL scalar "Float" to kotlin.Float through a private companion CustomScalarType.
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
public class GraphQLFloat {
  public companion object {
    private val scalarType: CustomScalarType = CustomScalarType("Float", "kotlin.Float")
  }
}
