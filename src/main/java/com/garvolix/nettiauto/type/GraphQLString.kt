/*
 * Maps the GraphQL scalar "String" to kotlin.String and exposes it publicly as scalarType on the
 * companion.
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
public class GraphQLString {
  public companion object {
    public val scalarType: CustomScalarType = CustomScalarType("String", "kotlin.String")
  }
}
