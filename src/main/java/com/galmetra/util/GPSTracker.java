package com.galmetra.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Follows the device location. Each fix goes to Utility.currentLatitude/currentLongitude, to
 * Utility.pendingLocation/pendingLocationValue and to the owner when it is a LocationChangeListener.
 */
public class GPSTracker implements LocationListener {
	private final Context context;
	private final Object owner;
	private LocationManager locationManager;
	private double latitude, longitude;

	public GPSTracker(Context context, Context owner) {
		this.context = context;
		this.owner = owner;
	}

	/**
	 * Starts location updates and takes the last known fix. False when the permission is missing
	 * or no location provider is on.
	 */
	public boolean updateProviderStatus() {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = null;
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			provider = LocationManager.GPS_PROVIDER;
		} else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			provider = LocationManager.NETWORK_PROVIDER;
		}
		if (provider == null) {
			return false;
		}
		locationManager.requestLocationUpdates(provider, 60000, 10, this, Looper.getMainLooper());
		Location last = locationManager.getLastKnownLocation(provider);
		if (last != null) {
			onLocationChanged(last);
		}
		return true;
	}

	public void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		Utility.currentLatitude = "" + latitude;
		Utility.currentLongitude = "" + longitude;
		// Search's next resume looks the place up (AlmaLocationInfo).
		Utility.pendingLocation = Utility.currentLatitude;
		Utility.pendingLocationValue = Utility.currentLongitude;
		if (owner instanceof LocationChangeListener) {
			((LocationChangeListener) owner).onLocationChanged(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
