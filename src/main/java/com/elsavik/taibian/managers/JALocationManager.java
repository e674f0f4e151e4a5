/*
 * Obtains the device position through Android's LocationManager and passes each fix to a
 * LocationManagerListener. startLocation first checks the fine and coarse location permissions and
 * asks the user for them if needed. Only when both are already granted does didStartLocation pick
 * a provider, register for updates and report the last known fix. stopGetLocation unregisters the
 * updates, and the latest coordinates are also kept in lat and lon.
 */
package com.elsavik.taibian.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class JALocationManager {
    private String contextService = Context.LOCATION_SERVICE;

    private LocationManager locationManager;
    private String provider;

    private Location location;

    private LocationListener locationListener;

    private double  lat;
    private double  lon;

    public LocationManagerListener listener;

    /**
     * Location starts in this call only if both permissions are already granted. Otherwise a
     * permission request is shown, and nothing in this class starts location once the user
     * answers.
     */
    public void startLocation(Context context){
        String[] PERMISSION= REQUESTED_PERMISSIONS;
        // The && short-circuits, so when the first permission is missing the second is not checked
        // and only one request is made.
        boolean result = checkSelfPermission(context, PERMISSION[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(context, PERMISSION[1], PERMISSION_REQ_ID);
        if(result){
            this.didStartLocation(context);
        }
    }

    private boolean checkSelfPermission(Context context, String permission, int requestCode) {
        boolean result = true;
        // context must be an Activity because the permission request needs one; any other Context
        // throws ClassCastException here.
        Activity currentActivity = (Activity)context;
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(currentActivity, REQUESTED_PERMISSIONS, requestCode);
            result = false;
        }
        return result;
    }

    public void didStartLocation(Context context){

        locationManager = (LocationManager) context.getSystemService(contextService);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Passing true limits the choice to enabled providers; null means none fits, and location
        // is not started.
        provider = locationManager.getBestProvider(criteria, true);

        // Either the fine or the coarse permission is enough to continue.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (provider==null) {
            return;
        }

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                didGetLocation(location, true);
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        if (locationManager!=null) {
           // Updates are requested with a minimum interval of 2000 ms and a minimum movement of 10
           // meters.
           locationManager.requestLocationUpdates(provider, 2000, 10, locationListener);
        }

        // The cached fix is reported with isLiveUpdate false so listeners can tell it apart from
        // fresh updates.
        location = locationManager.getLastKnownLocation(provider);
        if (location!=null) {
            this.didGetLocation(location, false);
        }

    }

    private void didGetLocation(Location location, boolean isLiveUpdate){
        lat = location.getLatitude();
        lon = location.getLongitude();

        Log.d("android_lat", String.valueOf(lat));
        Log.d("android_lon", String.valueOf(lon));

        if (listener!=null){
            listener.onLocationChange(lat, lon, isLiveUpdate);
        }
    }

    /**
     * Does nothing when location was never started or was already stopped, because the manager
     * field is nulled here.
     */
    public void stopGetLocation(Context context) {
        if (locationManager!=null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
            locationManager = null;
        }
    }
    public interface LocationManagerListener{
        void onLocationChange(double lat, double lon, boolean isLiveUpdate);
    }
    /**
     * Request code passed to requestPermissions; the activity's result callback receives it to
     * identify this request.
     */
    public  static final  int PERMISSION_REQ_ID = 50;
    // Ask for the below permissions for the app
    public  static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
}
