/*
 * Gives callers one location through a LocationListener callback and turns a location into an
 * address string. startLocation stores the system LocationManager and a fresh platform listener in
 * static fields. It picks GPS over network among the enabled providers and reports that provider's
 * last known location, falling back to the other provider. Every failure path (no enabled
 * provider, no permission, a SecurityException, or no cached location in either provider) ends in
 * locationPermissionDenied. stopLocation unregisters the stored listener and clears it.
 */
package com.alvoria.phone.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import java.util.List;
import java.util.Locale;

/**
 * 位置信息获取
 */
public class LocationUtil {
    // 位置信息管理对象
    private static LocationManager locationManager;
    // 位置监听回调
    private static android.location.LocationListener locationListener;

    /**
     * Asks the stored manager for one update from its provider, delivered to the stored listener
     * on the main looper; it reads the static fields when it runs, so startLocation must have set
     * them first.
     */
    private static class LocationUpdateThread extends Thread {
        String provider;

        LocationUpdateThread(String provider) {
            this.provider = provider;
        }

        @Override
        public void run() {
            super.run();

            LogUtil.d("LocationUtil", "requestSingleUpdate: " + provider);
            locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
        }
    }


    /**
     * 开始定位
     * @param listener   回调
     */
    public static void startLocation(Context context,final LocationListener listener) {
        // Overwrites the static manager, and each call also replaces the static listener below, so
        // stopLocation can remove only the latest one.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;

        // 实时位置回调
        locationListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Forwards every fix to the caller's listener; the other callbacks only log.
                LogUtil.d("LocationUtil", "onLocationChanged: " + location);

                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                LogUtil.d("LocationUtil", "onStatusChanged: " + provider + ", status: " + status);
            }

            @Override
            public void onProviderEnabled(String provider) {
                LogUtil.d("LocationUtil", "onProviderEnabled: " + provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                LogUtil.d("LocationUtil", "onProviderDisabled: " + provider);
            }
        };

        /**
         * 查找可用provider
         */
        List<String> providerList = locationManager.getProviders(true);

        // 获取GPS定位
        if (providerList.contains(LocationManager.GPS_PROVIDER)) {
            // GPS wins when both providers are enabled; providers other than GPS and network are
            // never chosen.
            provider = LocationManager.GPS_PROVIDER;
            LogUtil.d("LocationUtil", "is GPS");
        }
        // 获取网络定位
        else if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
            LogUtil.d("LocationUtil", "is network");
        }

        if (provider != null) {
            // 需要先动态申请定位权限才能使用；定位有结果返回后回调
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Either fine or coarse permission lets the lookup run, and a SecurityException
                // from the manager is reported the same way as a missing permission.
                try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    listener.onLocationChanged(location);
                } else {
                    // 当前provider没有最后一次位置，改读另一个provider的位置
                    String nextProvider = LocationManager.GPS_PROVIDER.equals(provider) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;

                    // Fallback provider is network when GPS was chosen and GPS otherwise; e.g. if
                    // network was chosen and has no cache, the GPS cache is read.
                    location = locationManager.getLastKnownLocation(nextProvider);
                    if (location != null) {
                        listener.onLocationChanged(location);
                    } else {
                        // No cached location in either provider is reported through
                        // locationPermissionDenied, the same as a refusal.
                        listener.locationPermissionDenied();
                    }
                }
                } catch (SecurityException e) {
                    LogUtil.w("LocationUtil", "位置权限被拒绝");
                    listener.locationPermissionDenied();
                }
            } else {
                LogUtil.w("LocationUtil", "位置权限被拒绝");
                listener.locationPermissionDenied();
            }
        } else {
            // No enabled GPS or network provider is also reported as a denial.
            listener.locationPermissionDenied();
        }
    }

    /**
     * stopLocation(停止定位).
     */
    public static void stopLocation() {
        // Nulling the listener makes a second call do nothing; the manager reference is kept.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    /**
     * 通过Location获取地址信息
     * @param context
     * @param location
     * @return
     */
    public static String getAddress(Context context, Location location){
        // Returns an empty string for a null location, a geocoder failure or no result; otherwise
        // it joins the first result's address lines with no separator.
        StringBuilder builder = new StringBuilder();
        List<Address> addresses = null;
        if (location != null){
            try {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                // Asks for at most one result; getFromLocation is a blocking call.
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        if (addresses != null && addresses.size() > 0){
            Address address = addresses.get(0);
            // getMaxAddressLineIndex is inclusive and is -1 when there are no lines, so the loop
            // then appends nothing.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++){
                builder.append(address.getAddressLine(i));
            }
        }
        return builder.toString();
    }

    /**
     * In startLocation, locationPermissionDenied doubles as the signal for every kind of failure,
     * not just a refused permission.
     */
    public interface LocationListener {
        //获取位置成功
        void onLocationChanged(Location location);

        //定位权限被拒绝
        void locationPermissionDenied();
    }
}
