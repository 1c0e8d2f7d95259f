/*
 * Starts network-provider location updates once and logs each fix; the first successful
 * registration becomes the shared instance returned on later calls.
 */
package com.ralnovo.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * 设备定位（系统 LocationManager 网络定位）
 */
public class BDMapUtils implements LocationListener {

    private static final String TAG = BDMapUtils.class.getSimpleName();

    private static BDMapUtils bdMapUtils;

    /**
     * 开始定位；没有定位权限或网络定位时不定位，下次调用再试
     */
    public static BDMapUtils getBdMapUtils(Context context) {
        // Not synchronized. A failed registration leaves the field null, so the next call retries
        // and this call returns null.
        if (bdMapUtils == null) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            BDMapUtils utils = new BDMapUtils();
            try {
                // Asks for at least 60 s between updates with no minimum distance, and delivers
                // callbacks on the main looper whatever thread calls this.
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60 * 1000, 0, utils, Looper.getMainLooper());
                bdMapUtils = utils;
            } catch (SecurityException | IllegalArgumentException e) {
                AUVLogUtil.e(TAG, "requestLocationUpdates: " + e.getMessage());
            }
        }
        return bdMapUtils;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only logs the coordinates; no fix is stored for later use.
        AUVLogUtil.d(TAG, "onLocationChanged: latitude = " + location.getLatitude() + ", longitude = " + location.getLongitude());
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
