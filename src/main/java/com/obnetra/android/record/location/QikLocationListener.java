package com.obnetra.android.record.location;

import android.location.Location;

/**
 * Receives the location updates that {@link QikLocationManager} accepts.
 */
public interface QikLocationListener {

    void onLocationChanged(Location location);
}
