package com.galmetra.util;

import android.location.Location;

/** Told of each location fix GPSTracker gets. */
public interface LocationChangeListener {
	void onLocationChanged(Location location);
}
