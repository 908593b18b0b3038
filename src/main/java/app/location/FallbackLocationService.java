/*
 * Turns platform location fixes into the SDK's current location. startLocating registers this
 * listener with every enabled provider except the passive one and arms the base class's first-fix
 * timeout. Each fix marks the session open and writes the coordinates to both this locator's
 * S2iLocation and GlobInfo. It then starts a background Geocoder lookup whose address is posted
 * back to the main thread. stopLocating unregisters the listener and reports the session closed.
 */
package app.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.selvara.location.model.S2iLocation;
import com.selvara.main.SelvaRaModule;
import com.selvara.util.GlobInfo;
import com.selvara.util.MainHandler;
import com.selvara.util.RLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Locates through the platform LocationManager (every enabled provider but the passive one) and
 * looks up each fix's address with the platform Geocoder, in Chinese for the Chinese SDK language
 * and in English otherwise.
 */
public class FallbackLocationService extends BaseLocator implements LocationListener {
    private static final String TAG = "FallbackLocation";

    /**
     * Non-null exactly while updates are registered; startLocating and stopLocating both use it as
     * the running flag.
     */
    private LocationManager locationManager;

    public FallbackLocationService(Context context, String apiKey, int interval, SelvaRaModule.Language language) {
        super(context, apiKey, interval, language);
    }

    /**
     * A second call while updates run does nothing. Without the location permission the session
     * stops at once.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void startLocating() {
        // The LOCATING state is posted even when the call returns early because updates are
        // already running.
        super.startLocating();
        if (locationManager != null) {
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // getProviders(true) lists only enabled providers. If none is enabled, nothing
            // registers and only the timeout ends the session.
            for (String provider : locationManager.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    // interval is in seconds, so 5 becomes 5000 ms. A minimum distance of 0
                    // delivers fixes whatever the movement, and the main looper makes
                    // onLocationChanged run on the main thread.
                    locationManager.requestLocationUpdates(provider, interval * 1000L, 0, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            RLog.e(TAG, "no location permission");
            // Cleared so that a later startLocating tries to register again.
            locationManager = null;
            onLocatingStopped();
            return;
        }
        // The timeout is armed only once every provider is registered.
        startTimeout();
    }

    @Override
    public void stopLocating() {
        super.stopLocating();
        if (locationManager != null) {
            // Only a running session reports CLOSED, so a second stopLocating posts nothing more.
            locationManager.removeUpdates(this);
            locationManager = null;
            onLocatingStopped();
        }
    }

    /**
     * The coordinates are stored at once; the address follows when the Geocoder answers, which
     * happens off the main thread.
     */
    @Override
    public void onLocationChanged(Location fix) {
        onLocationAcquired();
        // One S2iLocation is reused across fixes. Address fields from the previous fix stay until
        // the new lookup answers.
        if (location == null) {
            location = new S2iLocation();
        }
        location.setLatitude(fix.getLatitude());
        location.setLongitude(fix.getLongitude());
        location.setErrorCode(0);
        GlobInfo.setLatitude(fix.getLatitude());
        GlobInfo.setLongitude(fix.getLongitude());
        GlobInfo.setErrorCode(0);
        GlobInfo.setErrorInfo("");
        Locale locale = language == SelvaRaModule.Language.S2I_LANGUAGE_ZH ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
        // getFromLocation blocks on a network lookup, so each fix gets its own thread.
        new Thread(() -> lookUpAddress(fix, locale)).start();
    }

    private void lookUpAddress(Location fix, Locale locale) {
        try {
            // maxResults is 1, so only the best match is used.
            List<Address> addresses = new Geocoder(context, locale).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            // With no match, the address fields keep their previous values.
            if (addresses != null && !addresses.isEmpty()) {
                // Posted so that location is written on the main thread, the same thread that sets
                // the coordinates.
                MainHandler.getHandler().post(() -> setAddress(addresses.get(0)));
            }
        } catch (IOException e) {
            RLog.e(TAG, "address lookup failed: " + e.getMessage());
        }
    }

    private void setAddress(Address address) {
        location.setCountry(address.getCountryName());
        location.setProvince(address.getAdminArea());
        location.setCity(address.getLocality());
        location.setDistrict(address.getSubLocality());
        location.setAddress(address.getAddressLine(0));
        GlobInfo.setAddress(address.getAddressLine(0));
    }

    // Before API 30 these three have no default bodies.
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
