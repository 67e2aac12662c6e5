/*
 * Lists the user's favourite dealers. onCreate sets up a RecyclerView with a divider and starts
 * GetFavDealerData. Its background step fetches a JSON array from Url.favDealersUrl sorted by name
 * ascending and maps each object to a FavDealer; onPostExecute then sets the adapter and the count
 * text and hides the loading layout. The dealers field is written on the background thread and
 * read on the main thread only after the task ends. The pending URL is set to "FavDealerActivity"
 * on create and on resume, and the current URL to "Favourites" on destroy.
 */
package com.galmetra.main;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galmetra.models.FavDealer;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.FavDealerAdapter;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavDealerActivity extends BaseFragmentActivity {
    /**
     * Replaced as a whole by the background task and read only in onPostExecute.
     */
    private List<FavDealer> dealers;
    RecyclerView recyclerView; 
    RelativeLayout loadingLayout;
    TextView countText;
    Button sortButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.setPendingUrl("FavDealerActivity");
        setContentView(R.layout.layout_favdealer); //Set the layout for the dealer list
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        loadingLayout = findViewById(R.id.myrelative_layout);
        sortButton = findViewById(R.id.btnsortsearch);
        // Only the button text is set here; no click listener is attached in this class.
        sortButton.setText(getString(R.string.sortby_atoz));

        countText=findViewById(R.id.search_kpl);

        recyclerView = findViewById(R.id.recyFavDealer);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(this, R.drawable.fav_dealer_divider);
        // If the drawable can't be loaded, a fresh decoration with the default divider is used
        // instead.
        if (dividerDrawable != null) {
            dividerItemDecoration.setDrawable(dividerDrawable);
        } else {
            dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        }
        recyclerView.addItemDecoration(dividerItemDecoration);
        dealers = new ArrayList<>(); //Initialize the dealers list
        // The list is fetched once per create; onResume doesn't reload it.
        new GetFavDealerData().execute();
    }
    @Override
    protected void onDestroy() {
        Utility.setCurrentUrl("Favourites");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Utility.setPendingUrl("FavDealerActivity");
        super.onResume();

    }


    public class GetFavDealerData extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The sort parameters are appended directly to Url.favDealersUrl.
                String url = Url.favDealersUrl + "sortBy=name&sortOrder=asc";
                RestClient restClient = new RestClient(url);
                String response = restClient.getJsonArrayText(url);
                // A null response becomes the text "null", which JSONArray rejects. Any
                // JSONException leaves the dealer list empty.
                JSONArray responseArray = new JSONArray("" + response);
                // A fresh list drops any earlier result.
                dealers = new ArrayList<>();

                if (responseArray.length() > 0) {
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject adRecord = responseArray.getJSONObject(i);
                        FavDealer dealer = new FavDealer();

                        // has() checks presence, and equals(null) is true for JSONObject.NULL, so
                        // JSON null values are skipped and the setter isn't called.
                        if (adRecord.has("domicile") && !adRecord.get("domicile").equals(null)) {
                            dealer.setDomicile(adRecord.optString("domicile"));
                        }
                        if (adRecord.has("hasSite") && !adRecord.get("hasSite").equals(null)) {
                            dealer.setHasSite(adRecord.optString("hasSite"));
                        }
                        if (adRecord.has("name") && !adRecord.get("name").equals(null)) {
                            dealer.setName(adRecord.optString("name"));
                        }
                        if (adRecord.has("totalAds") && !adRecord.get("totalAds").equals(null)) {
                            // optInt accepts numeric strings; a non-numeric value gives 0.
                            dealer.setTotalAds(adRecord.optInt("totalAds"));
                        }
                        if (adRecord.has("town") && !adRecord.get("town").equals(null)) {
                            dealer.setTown(adRecord.optString("town"));
                        }
                        if (adRecord.has("userId") && !adRecord.get("userId").equals(null)) {
                            dealer.setUserId(adRecord.optInt("userId"));
                        }
                        if (adRecord.has("uuid") && !adRecord.get("uuid").equals(null)) {
                            dealer.setUuid(adRecord.optString("uuid"));

                        }

                        // Every record is added, even one with none of the fields set.
                        dealers.add(dealer);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                dealers = new ArrayList<>();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Initialize Adapter and set it to RecyclerView
            FavDealerAdapter adapter = new FavDealerAdapter(dealers, FavDealerActivity.this);
            recyclerView.setAdapter(adapter);
            // The count is shown with a literal " kpl" suffix, not a string resource.
            countText.setText(dealers.size()+" kpl");
            loadingLayout.setVisibility(View.GONE);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background step, so the loading layout shows
            // while fetching.
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

}
