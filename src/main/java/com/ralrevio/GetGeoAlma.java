/*
 * Runs an approximate-location lookup off the main thread and stores the returned city and region
 * under pref_city and pref_region, which CustomXandr reads. query must be set before execute.
 */
package com.ralrevio;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.galmetra.util.RestClient;
import com.galmetra.util.Utility;

import org.json.JSONObject;

public class GetGeoAlma extends AsyncTask<String, String, JSONObject> {
    String query;

    @Override
    protected JSONObject doInBackground(String... args) {
        JSONObject res = null;

        try {
            String url = "https://geo.example/v1/location/approximation?"+query;
            RestClient client = new RestClient(url);

            client.fetchPreparedGet(0);
            String response = client.getResponseBody();

            res = new JSONObject(response);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Any failure leaves res null.
        return res;

    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        SharedPreferences.Editor editor = Utility.preferences.edit();

        try{
            // A null result throws here and the exception is caught, so the commit writes nothing.
            // A missing region still commits the city.
            editor.putString("pref_city", result.getString("city"));
            editor.putString("pref_region", result.getString("region"));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        editor.commit();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }


}
