/*
 * Shows one place on a map fragment and offers a route to it. onCreate reads the address, name,
 * type and circle flag from the launching intent, and onMapReady starts a LookupTask when the
 * network is available. The task geocodes the address on a background thread, then onPostExecute
 * turns the result into currentPoint and destination, draws a marker or a 200 metre circle, and
 * prepares the route URL. The route button opens that URL in the Maps app, falling back to an
 * embedded WebView when the app cannot be started. onStart and onStop keep a shared counter in
 * Utility that flags when the app goes to the background.
 */
package com.galmetra.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galmetra.util.GPSTracker;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.LocationChangeListener;
import com.galmetra.util.Log;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.widget.ProgressView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click, location, map-ready and marker-click listener, so the views, GPSTracker
 * and map fragment all call back into this one instance; most fields are package-private and
 * shared with the inner LookupTask.
 */
public class SearchMap extends AppCompatActivity implements View.OnClickListener, LocationChangeListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    Paint paint;
    private GoogleMap googleMap;
    RelativeLayout mapView;
    RelativeLayout webContainer;
    private ImageButton backButton;
    String latitudeText, longitudeText;
    String mapUrl;
    /**
     * Parsed from the geocoded values in doInBackground and read in onPostExecute, where a zero in
     * either one means no usable result.
     */
    private double latitude, longitude;
    /**
     * Set when starting the Maps activity throws; it decides whether the web view replaces the
     * map.
     */
    private boolean mapsAppFailed;
    private View internetView;
    private ProgressView progressView;
    private RelativeLayout loadingLayout;
    /**
     * Null when no lookup is pending or after a cancel; onResume starts a new lookup only while
     * this is null.
     */
    private LookupTask lookupTask;
    /**
     * Written by geocodeAddress on the background thread; they stay 0.0 until a lookup finds a
     * match and are not reset between lookups.
     */
    double geocodedLatitude, geocodedLongitude;
    TextView mapViewButton;
    ImageView routeViewButton;
    /**
     * Set when a lookup finishes; while it is null, onResume treats the place as unknown and may
     * restart the lookup.
     */
    LatLng currentPoint = null;
    /**
     * origin and destination hold "lat,lng" text, empty when unknown; showCircle is compared
     * case-insensitively with "N" and "Y", and any other value draws nothing.
     */
    String origin = "", destination = "", circleExtra = "", showCircle = "N";
    GPSTracker gpsTracker;
    WebView webView;
    /**
     * When true, doInBackground skips the geocoder and reuses whatever geocoded coordinates are
     * already stored.
     */
    boolean skipGeocode = false;
    String mapAddress = "", locationName = "", mapType = "";
    /**
     * Text forms of Utility's cached position, filled by the route button handler before it builds
     * origin.
     */
    String currentLatitudeText;
    String currentLongitudeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showmap_activity);
        currentLatitudeText = "";
        currentLongitudeText = "";
        mapAddress = getIntent().getStringExtra("mapAddress");
        mapType = getIntent().getStringExtra("mapctype");
        locationName = getIntent().getStringExtra("mapcname");
        // Read through the extras Bundle and cast to String, so the launching intent must carry
        // extras.
        circleExtra = (String) getIntent().getExtras().get("mapcircle");
        // "N" shows a marker, "Y" shows a circle
        showCircle = circleExtra;
        initViews();
        // The loading overlay stays up until a lookup draws the place or showNoInternet hides it.
        progressView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.myMapViewMainSlider);
        // getMapAsync calls onMapReady later on the main thread, and that is where the first
        // lookup starts.
        supportMapFragment.getMapAsync(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Each finish uses the slide-out animation, including the one reached from onBackPressed.
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_left);
    }

    private void initViews() {

        // Prefills origin from the cached position when one exists; for example, 12.5 and -3.25
        // give "12.5,-3.25".
        if (Utility.currentLatitude != null && Utility.currentLongitude != null) {
            origin = "" + Utility.currentLatitude.toString() + "," + Utility.currentLongitude.toString();
        }

        internetView = (View) findViewById(R.id.internet);
        progressView = (ProgressView) findViewById(R.id.myprogressbar);
        loadingLayout = (RelativeLayout) findViewById(R.id.myrelative_layout);

        mapViewButton = (TextView) findViewById(R.id.btnmap_view);
        mapViewButton.setOnClickListener(this);
        routeViewButton = (ImageView) findViewById(R.id.btnroute_view);
        routeViewButton.setOnClickListener(this);
        mapView = (RelativeLayout) findViewById(R.id.map_view);
        webContainer = (RelativeLayout) findViewById(R.id.web_view);
        // The screen starts on the map; the web container is shown only when the Maps app cannot
        // open the route.
        webContainer.setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);
    }

    /**
     * Loads mapUrl into the embedded WebView with JavaScript on. A plain WebViewClient keeps link
     * navigation inside the view instead of handing it to a browser, and runOnUiThread runs the
     * load at once when called on the main thread.
     */
    private void loadWebPage() {
        this.webView = ((WebView) findViewById(R.id.mainWebView));
        runOnUiThread(new Runnable() {
            public void run() {
                if (webView != null) {
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebViewClient(new WebViewClient());
                    webView.loadUrl(mapUrl);
                }
            }
        });
    }

    /**
     * Only logs the Play Services availability result, mapped to a readable message; nothing else
     * on the screen depends on it.
     */
    private void checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            String message;
            switch (resultCode) {
                case ConnectionResult.SERVICE_MISSING:
                    message = "Google Play Services are missing";
                    break;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    message = "Google Play Services update required";
                    break;
                case ConnectionResult.SERVICE_DISABLED:
                    message = "Google Play Services are disabled";
                    break;
                case ConnectionResult.SERVICE_INVALID:
                    message = "Google Play Services are invalid";
                    break;
                default:
                    message = "Unknown error occurred with Google Play Services";
            }
            Log.d("aaaaaaaa", message);
        } else {
            Log.e("aaaaaaaa", "Google Play Services are available");
        }
    }

    /**
     * Clears the map, places one marker at currentPoint titled with locationName and with
     * mapAddress as its snippet, opens its info window and zooms to level 13; any exception is
     * only logged.
     */
    public void updateMapMarker() {
        try {
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions().position(currentPoint).
                    title(locationName).snippet(mapAddress)).showInfoWindow();
            if (currentPoint != null)
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPoint, 13));
        } catch (Exception e) {
            Log.d("Cannot Get Your Location", "" + e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (gpsTracker != null)
            gpsTracker.stopUsingGPS();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A first result other than PERMISSION_GRANTED means the permission was refused. When
        // no rationale may be shown, the request can no longer reach the user, so CheckPermission
        // handles it. Otherwise a short notice is enough.
        if (requestCode == CheckPermission.locationRequestCode && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(permissions[0])) {
                CheckPermission.showPermissionDialog(this, permissions);
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_permission), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (webContainer.getVisibility() == View.VISIBLE) {
            webContainer.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);
            routeViewButton.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_left);
            finish();
        }
    }

    /**
     * Swaps the loading overlay for the no-internet view; the catch keeps a call that arrives
     * after onDestroy has nulled these views from crashing.
     */
    public void showNoInternet() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    internetView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    progressView.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the shared thread pool instead of the default serial executor, so this lookup does
     * not wait behind other AsyncTasks.
     */
    private void startLookupTask() {
        lookupTask = new LookupTask();
        lookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The layout's own OK and cancel buttons are hidden, and the dialog's positive and negative
     * actions forward to them through performClick. OK therefore dismisses the dialog and opens
     * location source settings through settingsLauncher, while the negative action only dismisses
     * it.
     */
    private void showLocationSettingsDialog() {
        Dialog.Builder builder = Utility.createFullWidthDialogBuilder();
        builder.contentView(R.layout.delete_alert_dialog);
        final Dialog dialogAlert = builder.build(this);
        ((TextView) dialogAlert.findViewById(R.id.title_name)).setText(getString(R.string.suggest_link_gps));
        final Button ok = (Button) dialogAlert.findViewById(R.id.iv_ok);
        ok.setText(getString(R.string.ok));
        ok.setVisibility(View.GONE);
        final Button cancel = (Button) dialogAlert.findViewById(R.id.iv_cancel);
        cancel.setText(getString(R.string.do_not_allow));
        cancel.setVisibility(View.GONE);
        dialogAlert.positiveAction(getString(R.string.ok)).positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ok.performClick();
            }
        });
        dialogAlert.negativeAction(getString(R.string.do_not_allow)).negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel.performClick();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAlert.dismiss();
                Intent viewIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                settingsLauncher.launch(viewIntent);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAlert.dismiss();
            }
        });
        dialogAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialogAlert.show();
    }

    /**
     * Registered in a field initialiser so the launcher exists before the activity starts, which
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // Intent Data
                        result.getData();
                    }
                }
            });


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.btnroute_view:
                // Without fine location permission this only asks for it; the route is built on a
                // later tap, once permission is granted.
                if (!CheckPermission.hasPermissions(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, CheckPermission.locationRequestCode);
                } else {
                    // The tracker gets this activity as its listener, so onLocationChanged can
                    // stop it; updateProviderStatus reports whether GPS is on.
                    gpsTracker = new GPSTracker(this, this);
                    boolean gpsFlag = gpsTracker.updateProviderStatus();
                    if (gpsFlag) {
                        // With GPS on but no cached position, mapUrl keeps its earlier value,
                        // which may be one built by prepareLocation; if still null, the route
                        // opens with an empty start, as with GPS off.
                        if (Utility.currentLatitude != null) {
                            currentLatitudeText = "" + Utility.currentLatitude;
                            currentLongitudeText = "" + Utility.currentLongitude;

                            // Rebuilds origin from the cached position, for example "12.5,-3.25".
                            if (!currentLatitudeText.equalsIgnoreCase("") && !currentLongitudeText.equalsIgnoreCase("")) {
                                origin = "" + currentLatitudeText.toString() + "," + currentLongitudeText.toString();
                                Log.e("if not null location", "" + origin);
                            }
                            // Puts origin and destination into saddr and daddr; destination stays
                            // empty until a lookup has finished.
                            mapUrl = "https://maps.google.com/maps?hl=fi&saddr=" + origin + "&daddr=" + destination;
                            loadWebPage();

                            // Stops GPS at once, because a cached position was already available.
                            if (gpsTracker != null)
                                gpsTracker.stopUsingGPS();
                        } else if (mapUrl == null) {
                            mapUrl = "https://maps.google.com/maps?hl=fi&saddr=" + origin + "&daddr=" + destination;
                            loadWebPage();
                        }
                    } else {
                        // With GPS off, the URL uses whatever origin holds, which may be empty.
                        mapUrl = "https://maps.google.com/maps?hl=fi&saddr=" + origin + "&daddr=" + destination;
                        loadWebPage();
                    }

                    Intent intent = null;
                    // Reset on each tap so an earlier failure does not keep sending the route to
                    // the web view.
                    mapsAppFailed = false;
                    try {
                        // A null mapUrl leaves intent null, so no activity is started. A missing
                        // Maps app throws into the catch below, since the target class is pinned.
                        if (mapUrl != null) {
                            intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapUrl));
                            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mapsAppFailed = true;
                    }
                    // Fall back to the in-app web view when the Maps app cannot be opened
                    if (mapsAppFailed) {
                        webContainer.setVisibility(View.VISIBLE);
                        mapView.setVisibility(View.GONE);
                        // The route button is hidden with the map, and onBackPressed shows it
                        // again.
                        routeViewButton.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart: each start adds one and each stop takes one, so zero after a stop
        // means no counted activity is visible, and inBackground is set only on that change.
        Utility.activityCount--;

        if (Utility.activityCount == 0 && Utility.inBackground != true) {
            Log.e("ActivityState", "BACKGROUND");
            Utility.inBackground = true;
        }
        Log.e("ActivityState", "onStop:" + Utility.activityCount);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentPoint != null) {
            if (showCircle.equalsIgnoreCase("N") && googleMap != null) {
                updateMapMarker();
                loadingLayout.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                Log.e("Remove", "Remove from Async...");
            }
            if (showCircle.equalsIgnoreCase("Y") && googleMap != null) {
                // A 200 metre circle with ARGB fill alpha 0x60, so the map shows through, and no
                // visible border; zoom 15 is closer than the marker view's 13.
                CircleOptions circleOptions = new CircleOptions()
                        .center(currentPoint)
                        .radius(200) // In meters
                        .fillColor(0x60ED4C4C)
                        .strokeColor(Color.TRANSPARENT)
                        .strokeWidth(1);
                googleMap.clear();
                googleMap.addCircle(circleOptions);
                googleMap.moveCamera(CameraUpdateFactory
                        .newLatLngZoom(currentPoint, 15));
                loadingLayout.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
            }
            Log.e("On resume", "On resume Finish");
        } else if (googleMap != null && lookupTask == null) {
            if (InternetConnectionChangeReceiver.isNetworkAvailable(SearchMap.this)) {
                startLookupTask();
            } else
                showNoInternet();
        }
    }

    /**
     * Asks the platform Geocoder for at most one match. On a match it writes the coordinates into
     * geocodedLatitude and geocodedLongitude and returns the Address. With no match or an
     * IOException it returns null and leaves those fields as they were. It runs on the lookup's
     * background thread, because getFromLocationName blocks.
     */
    private class GPSLocationListener {
        public Address geocodeAddress(String addressStr) {
            try {
                Log.trace("ttttttttt", addressStr);
                Geocoder geocoder = new Geocoder(SearchMap.this, Locale.getDefault());
                Address address = null;
                try {
                    List<Address> addressList = geocoder.getFromLocationName(addressStr, 1);
                    if (addressList != null && addressList.size() > 0) {
                        address = addressList.get(0);
                        geocodedLatitude = address.getLatitude();
                        geocodedLongitude = address.getLongitude();
                        Log.d("Geocoder", geocodedLatitude + ":" + geocodedLongitude);
                    }
                } catch (IOException e) {
                    Log.d("SearchMap", "Unable to connect to Geocoder" + e);
                }
                return address;
            } catch (Exception e) {
                // Any other exception is printed, and null is returned below.
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first, because onPostExecute and onResume draw only while googleMap is set.
        SearchMap.this.googleMap = googleMap;
        checkPlayServices();

        //Start Async
        if (InternetConnectionChangeReceiver.isNetworkAvailable(SearchMap.this)) {
            startLookupTask();
        } else
            showNoInternet();
        // Setting the listener after the task starts is enough, because onPostExecute runs on this
        // same thread only after this method returns.
        SearchMap.this.googleMap.setOnMarkerClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (lookupTask != null) {
            // Cancelling with interruption stops onPostExecute from running, so a lookup cut off
            // here never draws. onResume then redraws from currentPoint or starts the lookup again.
            lookupTask.cancel(true);
            lookupTask = null;
        }
        paint = null;
    }

    /**
     * doInBackground geocodes off the main thread and parses coordinates; onPostExecute then runs
     * on the main thread, picks the final point, draws it and prepares the route.
     */
    public class LookupTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            GPSLocationListener locationListener = new GPSLocationListener();
            // With skipGeocode, the coordinates stored by an earlier lookup are reused.
            if (!skipGeocode) {
                try {
                    locationListener.geocodeAddress(mapAddress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Coordinates pass through text: 12.5 becomes "12.5", and parseDouble turns it back
            // into 12.5, so latitude and longitude equal the geocoded values, or 0.0 when nothing
            // matched.
            latitudeText = "" + geocodedLatitude;
            longitudeText = "" + geocodedLongitude;

            latitude = Double.parseDouble(latitudeText);
            longitude = Double.parseDouble(longitudeText);
            return "done";
        }

        /**
         * With a cached device position, builds origin and mapUrl ready for the route button.
         * Otherwise it clears origin and checks GPS, offering location settings when GPS is off.
         * It never waits for a fix.
         */
        private void prepareLocation() {
            if (Utility.currentLatitude != null && Utility.currentLongitude != null) {
                origin = "" + Utility.currentLatitude.toString() + "," + Utility.currentLongitude.toString();
                mapUrl = "https://maps.google.com/maps?hl=fi&saddr=" + origin + "&daddr=" + destination;
            } else {
                origin = "";
                // This tracker replaces any earlier one held in gpsTracker.
                gpsTracker = new GPSTracker(SearchMap.this, SearchMap.this);
                boolean gpsFlag = gpsTracker.updateProviderStatus();
                if (!gpsFlag) {
                    showLocationSettingsDialog();
                }
            }
        }

        /**
         * Called from onPostExecute, which is already on the main thread, so the posted Runnable
         * runs at once; the catch covers views that onDestroy has nulled.
         */
        private void hideLoadingViews() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadingLayout.setVisibility(View.GONE);
                        progressView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        protected void onPostExecute(String result) {
            // Use a default location when geocoding gave no coordinates
            if (latitude == 0 || longitude == 0) {
                // onPostExecute is already running, so the cancel cannot stop it; the effect that
                // matters here is dropping the lookupTask reference.
                if (lookupTask != null) {
                    lookupTask.cancel(true);
                    lookupTask = null;
                }
                latitude = 60.1665856;
                longitude = 24.9435553;
            } else {
                Log.e("AsyncFinish", "AsyncFinish");
            }
            currentPoint = new LatLng(latitude, longitude);
            // destination becomes "lat,lng", for example latitude 12.5 and longitude -3.25 give
            // "12.5,-3.25".
            destination = latitude + "," + longitude;
            Log.e("MapView Current Point is......", "Current_point" + currentPoint);

            // Draws only when the map is ready; if it is not, onResume later redraws from
            // currentPoint.
            if (showCircle.equalsIgnoreCase("N") && googleMap != null) {
                updateMapMarker();
                hideLoadingViews();
                // Runs after the draw, so the place is already shown before any location settings
                // dialog opens.
                prepareLocation();
            }
            if (showCircle.equalsIgnoreCase("Y") && googleMap != null) {
                CircleOptions circleOptions = new CircleOptions()
                        .center(currentPoint)
                        .radius(200) // In meters
                        .fillColor(0x60ED4C4C)
                        .strokeColor(Color.TRANSPARENT)
                        .strokeWidth(1);
                googleMap.clear();
                googleMap.addCircle(circleOptions);
                googleMap.moveCamera(CameraUpdateFactory
                        .newLatLngZoom(currentPoint, 15));
                hideLoadingViews();
                prepareLocation();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending lookup so its onPostExecute does not run on a destroyed screen, then
        // destroys the web view and releases views before stopping GPS.
        if (lookupTask != null) {
            lookupTask.cancel(true);
            lookupTask = null;
        }
        if (webView != null)
            webView.destroy();

        System.gc();
        internetView = null;
        origin = null;
        progressView = null;
        loadingLayout = null;
        if (gpsTracker != null)
            gpsTracker.stopUsingGPS();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start adds one to the shared counter, and the first start after the counter marked
        // the background clears inBackground.
        Utility.activityCount++;
        if (Utility.inBackground == true) {
            Log.e("ActivityState", "FOREGROUND");
            Utility.inBackground = false;
        }
        Log.e("ActivityState", "onStart:" + Utility.activityCount);
    }
}
