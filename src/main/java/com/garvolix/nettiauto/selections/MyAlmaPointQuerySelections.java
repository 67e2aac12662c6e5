/*
 * Builds, once at class load, the Apollo compiled selection tree for a point-location query. The
 * root field getPointLocation takes lat and lng from the operation variables mylat and mylong and
 * selects a location object with four string fields: city, county, postalCode and state. The
 * static block assigns the lists innermost first, because each outer field embeds the list built
 * before it.
 */
package com.garvolix.nettiauto.selections;

import com.apollographql.apollo3.api.CompiledArgument;
import com.apollographql.apollo3.api.CompiledField;
import com.apollographql.apollo3.api.CompiledSelection;
import com.apollographql.apollo3.api.CompiledVariable;
import com.garvolix.nettiauto.type.GraphQLString;
import com.garvolix.nettiauto.type.Location;
import com.garvolix.nettiauto.type.LocationResponse;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class MyAlmaPointQuerySelections {
  @NotNull
  public static final MyAlmaPointQuerySelections instance = new MyAlmaPointQuerySelections();

  @NotNull
  private static final List<CompiledSelection> locationFields;

  @NotNull
  private static final List<CompiledSelection> locationSelections;

  @NotNull
  private static final List<CompiledSelection> pointLocationSelections;

  private MyAlmaPointQuerySelections() {
  }

  static {
    List<CompiledSelection> fields = CollectionsKt.listOf(new CompiledSelection[]{
        (new CompiledField.Builder("city", GraphQLString.Companion.getScalarType())).build(), (new CompiledField.Builder("county", GraphQLString.Companion.getScalarType())).build(), (new CompiledField.Builder("postalCode", GraphQLString.Companion.getScalarType())).build(), (new CompiledField.Builder("state", GraphQLString.Companion.getScalarType())).build()});
    locationFields = fields;
    // A one-element list in which the location field wraps the four scalar fields, so results
    // arrive as a nested object rather than as flat strings.
    List selections = CollectionsKt.listOf((new CompiledField.Builder("location", Location.Companion.getObjectType())).selections(locationFields).build());
    locationSelections = selections;
    // Arguments refer to operation variables by name, so the query's variable definitions must be
    // spelled mylat and mylong exactly.
    selections = CollectionsKt.listOf((new CompiledField.Builder("getPointLocation", LocationResponse.Companion.getObjectType())).arguments(CollectionsKt.listOf(new CompiledArgument[]{(new CompiledArgument.Builder("lat", new CompiledVariable("mylat"))).build(), (new CompiledArgument.Builder("lng", new CompiledVariable("mylong"))).build()})).selections(locationSelections).build());
    pointLocationSelections = selections;
  }

  @NotNull
  public final List<CompiledSelection> getPointLocationSelections() {
    // Every call returns the same static list built in the initializer.
    return pointLocationSelections;
  }
}
