/*
 * Parses a latitude and longitude from strings, sends them in the MyAlmaPoint GraphQL query, and
 * saves the returned city and state as "pref_city" and "pref_region" in the preferences. The
 * calling thread blocks in runBlocking until the query ends. Errors are logged or printed and not
 * thrown, so the caller gets no signal when nothing is stored.
 */
package com.galmetra.util

import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.toJsonString
import com.apollographql.apollo3.exception.ApolloException
import com.google.gson.Gson
import com.garsavia.AlmaLocationModel
import com.garsavia.Location
import com.garvolix.nettiauto.MyAlmaPointQuery
import kotlinx.coroutines.runBlocking

// Looks up the city and region of a coordinate and stores them in the preferences
class AlmaLocationInfo {
    fun setGeoAlmaLocationPref(mylatitude: String, mylongitude: String) {
        try {
            val latitude = mylatitude.toDouble()
            val longitude = mylongitude.toDouble()

            // A new client is built on each call, and the finally block closes it on success,
            // early return or failure.
            val apolloClient = ApolloClient.builder()
            .serverUrl(Url.ALMAGEO_GRAPHQL_ENDPOINT)
            .build()

            // Launch coroutine using runBlocking
            runBlocking {
                try {
                    val response = apolloClient.query(MyAlmaPointQuery(mylat = latitude, mylong = longitude)).execute()
                    val data = response.data
                    if (data == null) {
                        Log.d("Apollo", "No data found")
                        return@runBlocking
                    }

                    val json = data.toJsonString()
                    // The typed response is turned back into JSON for Gson, so values are matched
                    // to the com.garsavia classes by key names such as "location", "city" and
                    // "state", not by field order.
                    val pointLocation = Gson().fromJson(json, AlmaLocationModel::class.java).getPointLocation
                    if (pointLocation == null) {
                        Log.d("Apollo", "No location found")
                        return@runBlocking
                    }

                    // If location is null, this throws NullPointerException. The ApolloException
                    // catch skips it, the finally block still closes the client, and the outer
                    // catch prints it.
                    val location : Location = pointLocation.location!!
                    Log.f("Apollo", "Launch site: ${location.state}")

                    val prefs = Utility.preferences
                    val editor = prefs.edit()

                    try {
                        editor.putString("pref_city", location.city)
                        editor.putString("pref_region", location.state)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // This runs even when a putString call threw, so any value put before the
                    // failure is still committed.
                    editor.commit()
                } catch (e: ApolloException) {
                    Log.d("Apollo", "Error: $e")
                } finally {
                    apolloClient.close()
                }
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }
}
