/*
 * Receives Android location callbacks, copies the first fix into the shared Coordinates instance,
 * and then unregisters itself from its LocationManager. A new registration is needed for each
 * further reading, and the provider and status callbacks do nothing.
 */
package location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public final class LocationUpdater implements LocationListener {

    public  final Coordinates location =  Coordinates.CoordinatesHolder.instance;
    public final LocationManager locationManager;

    public LocationUpdater(LocationManager locationManager){
        this.locationManager = locationManager;
    }

    @Override
    public final void onLocationChanged(final Location location) {
        this.location.latitude = location.getLatitude();
        this.location.longitude = location.getLongitude();
        // Unregistering right after the write means the shared fields keep this fix until a later
        // registration delivers another one.
        locationManager.removeUpdates(this);
    }
    @Override
    public final void onProviderEnabled(final String provider) {}
    @Override
    public final void onProviderDisabled(final String provider) {}
    @Override
    public final void onStatusChanged(final String provider, final int status, final Bundle extras) {}
}
