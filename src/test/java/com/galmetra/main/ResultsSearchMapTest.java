/*
 * Exercises the map screen, SearchMap, under Robolectric with two fakes: a shadowed Geocoder that
 * resolves exactly one address string, and a GoogleMap built from dynamic proxies that records
 * each marker or circle options object handed to it. Each test opens the activity with intent
 * extras and passes the recording map in through onMapReady. It then polls with waitFor until the
 * expected number of drawings has been recorded, and asserts on the recorded options. The route
 * test also drives the location permission request and checks the maps URL that the activity
 * starts, with the device position set through Utility's static fields.
 */
package com.galmetra.main;

import static com.galmetra.main.ResultsTestSupport.app;
import static com.galmetra.main.ResultsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;

import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The map screen: the place as a marker or a circle, the default place, the route. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ResultsSearchMapTest.GeocoderService.class)
public class ResultsSearchMapTest {
    @Before
    public void onTheStandInServer() {
        // Points Url at the test server before any activity is built, because the activities read
        // their addresses from Url.
        app();
    }

    /**
     * Where the screen puts a place whose address the geocoder cannot resolve; the circle test and
     * the route destination both expect it.
     */
    static final LatLng DEFAULT_PLACE = new LatLng(60.1665856, 24.9435553);
    static final String KNOWN = "Satamakatu 3, Kotka";
    /**
     * The coordinates the fake geocoder returns for KNOWN; the marker test expects the marker
     * position to equal them.
     */
    static final LatLng KNOWN_PLACE = new LatLng(60.4674, 26.9458);

    /** The device's geocoding service: it knows one address. */
    @Implements(Geocoder.class)
    public static class GeocoderService {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            if (KNOWN.equals(name)) {
                Address address = new Address(Locale.getDefault());
                address.setLatitude(KNOWN_PLACE.latitude);
                address.setLongitude(KNOWN_PLACE.longitude);
                found.add(address);
            }
            return found;
        }
    }

    /** A map that records what the screen draws on it (the device has no map service). */
    static GoogleMap recordingMap(List<Object> drawn) {
        // One handler serves every proxied interface: it records the first argument of addMarker
        // and addCircle, and answers every call with a default value so that the screen's map code
        // can carry on.
        InvocationHandler service = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("addMarker") || method.getName().equals("addCircle"))
                    drawn.add(args[0]);
                // Return values follow the declared type: false for boolean, zero for float or
                // int, a new proxy with this same handler for any interface type (so returned
                // delegates also absorb calls), and null for everything else, void included.
                Class<?> type = method.getReturnType();
                if (type == boolean.class)
                    return false;
                if (type == float.class || type == int.class)
                    return type == float.class ? (Object) 0f : (Object) 0;
                return type.isInterface() ? Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this) : null;
            }
        };
        // Gives CameraUpdateFactory.zza a proxy of the camera-update factory delegate backed by
        // the same handler, so CameraUpdateFactory calls made by the screen are answered here as
        // well.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(ICameraUpdateFactoryDelegate.class.getClassLoader(),
                new Class<?>[]{ICameraUpdateFactoryDelegate.class}, service));
        return new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, service));
    }

    /**
     * Builds SearchMap through create, start and resume with the extras it reads; as the tests
     * show, mapcircle "N" gives a marker and "Y" a circle.
     */
    static SearchMap open(String address, String circle) {
        Intent intent = new Intent(app(), SearchMap.class).putExtra("mapAddress", address)
                .putExtra("mapctype", "dealer").putExtra("mapcname", "Venetalo").putExtra("mapcircle", circle);
        return Robolectric.buildActivity(SearchMap.class, intent).setup().get();
    }

    @Test
    public void addressShowsAsAMarkerAndAnUnknownOneAsACircleAtTheDefaultPlace() {
        List<Object> drawn = new ArrayList<>();
        // KNOWN resolves, so one marker is drawn at KNOWN_PLACE, titled with the mapcname extra
        // and with the address as its snippet.
        SearchMap marker = open(KNOWN, "N");
        marker.onMapReady(recordingMap(drawn));
        waitFor(() -> drawn.size() == 1);
        MarkerOptions options = (MarkerOptions) drawn.get(0);
        assertEquals(KNOWN_PLACE, options.getPosition());
        assertEquals("Venetalo", options.getTitle());
        assertEquals(KNOWN, options.getSnippet());

        // An address the fake geocoder does not know, with mapcircle Y, gives a 200 m circle at
        // DEFAULT_PLACE; the list is shared with the first screen, so the circle is entry 1.
        SearchMap circle = open("Ei tällaista osoitetta 999", "Y");
        circle.onMapReady(recordingMap(drawn));
        waitFor(() -> drawn.size() == 2);
        CircleOptions area = (CircleOptions) drawn.get(1);
        assertEquals(DEFAULT_PLACE, area.getCenter());
        assertEquals(200, area.getRadius(), 0);
    }

    @Test
    public void routeAsksForLocationThenOpensTheRouteToThePlace() {
        List<Object> drawn = new ArrayList<>();
        // Unknown address with mapcircle N: the marker falls back to the default place, which
        // becomes the route's destination.
        SearchMap activity = open("Ei tällaista osoitetta 999", "N");
        activity.onMapReady(recordingMap(drawn));
        waitFor(() -> drawn.size() == 1);

        // Without the permission granted, the first click only requests fine location.
        activity.findViewById(R.id.btnroute_view).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With the permission granted and GPS enabled, the second click builds the route from
        // Utility's static position: saddr 60.45,22.27, daddr the default place
        // 60.1665856,24.9435553, hl=fi.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Utility.currentLatitude = "60.45";
        Utility.currentLongitude = "22.27";
        activity.findViewById(R.id.btnroute_view).performClick();
        // Resets the static latitude so that later tests in the same JVM do not inherit it.
        Utility.currentLatitude = null;
        assertEquals("https://maps.google.com/maps?hl=fi&saddr=60.45,22.27&daddr=60.1665856,24.9435553",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
