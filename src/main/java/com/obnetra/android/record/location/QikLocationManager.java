package com.obnetra.android.record.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.obnetra.android.utilities.QLog;

/**
 * Class that manages device location information retrieval from different location providers:
 * by GPS or network. It takes care of dropping old location updates by comparing them
 * with each other and last known location. Accepted location updates are passed on
 * to QikLocationListener
 */
public class QikLocationManager implements LocationListener {

    private static final String TAG = QikLocationManager.class.getSimpleName();

    public static final String PRECISION_OFF = "off";
    public static final String PRECISION_CITY = "city";
    public static final String PRECISION_STREET = "street";
    public static final String PRECISION_MAX = "max";

    /**
     * Computed in int arithmetic; 86,400,000 fits, so no overflow.
     */
    private static final long DAY = 1000 * 60 * 60 * 24;
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private final QikLocationListener listener;
    private final LocationManager locationManager;

    private Location lastLocation;
    private String precision;

    public QikLocationManager(Context context, QikLocationListener listener) {
        this.listener = listener;

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        lastLocation = null;
        precision = PRECISION_OFF;
    }

    @Override
    public void onLocationChanged(Location location) {
        QLog.v(TAG, "Location update has arrived: " + location);
        // lastLocation is updated only after the listener accepts the fix.
        if (isBetterLocation(location, lastLocation)) {
            QLog.v(TAG, "New location is better, updating...");
            listener.onLocationChanged(location);
            lastLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {}

    @Override
    public void onProviderDisabled(String s) {}

    @Override
    public void onProviderEnabled(String s) {}

    public void subscribeToLocationUpdates(String precision) {
        QLog.v(TAG, "Subscribing to location updates with precision: " + precision);
        this.precision = precision;
        // Cleared so the first fix after subscribing is accepted unless it is more than a day old.
        lastLocation = null;

        if (!PRECISION_OFF.equals(precision)) {
            requestLocationUpdates(precision);
            // The cached fix goes through onLocationChanged, so it is filtered like any live
            // update.
            getCachedLocation();
        }
    }

    private void getCachedLocation() {
        Location lastKnown = getLastKnownLocation();
        if (lastKnown != null) {
            QLog.v(TAG, "Setting initial location to " +  lastKnown.toString());
            onLocationChanged(lastKnown);
        } else {
            QLog.v(TAG, "There is no data about last location, waiting for updates");
        }
    }

    /**
     * The network provider is always used. GPS is added only for "max", so "city" and "street"
     * behave the same here.
     */
    private void requestLocationUpdates(String precision) {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        QLog.v(TAG, "Requested location updates from NETWORK_PROVIDER");

        if (PRECISION_MAX.equals(precision)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            QLog.v(TAG, "Requested location updates from GPS_PROVIDER");
        }
    }

    private Location getLastKnownLocation() {
        // Network is preferred over GPS whatever the precision or the age of either fix.
        Location lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lastKnown == null) {
            lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        return lastKnown;
    }

    public void unsubscribeFromLocationUpdates() {
        QLog.v(TAG, "Unsubscribing from location updates");
        locationManager.removeUpdates(this);
    }

    public String getPrecision() {
        return precision;
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     * @param newLocation  The new Location that you want to evaluate
     * @param currentLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location newLocation, Location currentLocation) {
        // check if new location isn't too old
        if(System.currentTimeMillis() - newLocation.getTime() > DAY) {
            return false;
        }

        if (currentLocation == null) {
            // A new location is always better than no location
            return true;
        }

        float distance = newLocation.distanceTo(currentLocation);
        QLog.v(TAG, "Distance between new and old location: " + distance);
        // Example: accuracy 100 m ignores moves under 25 m, even when the fix is much newer,
        // because this check comes before the time check.
        if (distance < newLocation.getAccuracy() / 4) {
            QLog.v(TAG, "Distance it too small, location almost the same");
            return false;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - currentLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location,
        // use the new location because the user has likely moved
        if (isSignificantlyNewer) {
            QLog.v(TAG, "New location is significantly newer");
            return true;
        // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            QLog.v(TAG, "New location is significantly older");
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
                currentLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            QLog.v(TAG, "New location is more accurate");
            return true;
        } else if (isNewer && !isLessAccurate) {
            QLog.v(TAG, "New location is newer and not less accurate");
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            QLog.v(TAG, "New location newer, not too unaccurate and comes from the same provider");
            return true;
        }

        return false;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public boolean isLocationEnabled() {
        // Reflects only the requested precision, not whether any provider is enabled.
        return !PRECISION_OFF.equals(precision);
    }
}
