/*
 * Reads the app, device, locale, location and network values that DeviceInfoCollector and
 * StatusEventTask report. Each value comes from the system service that holds it; a value that
 * the system does not give (no permission, no service, no such package) is returned as null, 0 or
 * false.
 */
package com.gh.analytics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every method is static and needs no setup. The package-info getters each query PackageManager
 * again, so reading the version code, version name and both install times costs four lookups.
 */
public class DeviceUtils {
    /**
     * isRooted checks only these nine fixed paths, in this order.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/su/bin/su"};

    /**
     * Flag 0 asks for no optional parts of PackageInfo. A NameNotFoundException becomes null,
     * which each getter below maps to 0 or null.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static long getFirstInstallTime(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.firstInstallTime;
    }

    public static long getLastUpdateTime(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.lastUpdateTime;
    }

    public static int getTargetSdkVersion(Context context) {
        // Reads ApplicationInfo straight from the context, so unlike the getters above it has no
        // null or 0 path.
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static String getInstallerPackageName(Context context) {
        try {
            // PackageManager throws IllegalArgumentException when the package is not installed,
            // and that becomes null. A null returned by the call itself passes through unchanged.
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // The PackageInfo is thrown away; only whether the lookup throws matters. On Android
            // 11 and later, a package hidden by package visibility rules also reads as not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Fills outSize with the display's width (x) and height (y) in pixels.
     */
    public static void getScreenSize(Context context, Point outSize) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // Display.getSize overwrites outSize. When the window service is missing, outSize
            // keeps whatever values the caller passed in.
            windowManager.getDefaultDisplay().getSize(outSize);
        }
    }

    /**
     * The address of the last known location, or null when there is none, no permission or no
     * geocoder.
     */
    public static Address getAddress(Context context) {
        // Both checks come before any LocationManager call. Without the coarse permission, or
        // without a geocoder backend, the method returns null at once.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED || !Geocoder.isPresent()) {
            return null;
        }
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only enabled providers. The loop takes the first provider
            // that has a fix, not the newest fix across all providers.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    List<Address> addresses = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
                }
            }
        } catch (Exception e) {
            LogUtil.error("getAddress: " + e);
        }
        return null;
    }

    /**
     * wifi, mobile, another connected network's type name, or none.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both lead to "none".
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }
        // Locale.US keeps the result stable. Under a Turkish default locale, "WIMAX" would
        // lower-case to "wımax" with a dotless i.
        return info.getTypeName().toLowerCase(Locale.US);
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        // Null on devices without telephony, and then each of the three getters below returns
        // null.
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getCarrier(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return manager == null ? null : manager.getNetworkOperatorName();
    }

    public static String getSimCountry(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        // These ISO getters give two-letter country codes in lower case, such as "us".
        return manager == null ? null : manager.getSimCountryIso();
    }

    public static String getNetworkCountry(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return manager == null ? null : manager.getNetworkCountryIso();
    }

    public static String getTimeZone(Context context) {
        // Ignores the context and returns the JVM's default zone ID, such as "Europe/Berlin".
        return TimeZone.getDefault().getID();
    }

    /**
     * True when an su binary lies on one of the usual paths.
     */
    public static boolean isRooted() {
        for (String path : SU_PATHS) {
            // Stops at the first path that exists, so the remaining paths are not checked.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The advertising id from Google Play services, or null where they are missing. Must not be
     * called on the main thread.
     */
    public static String getAdvertisingId(Context context) {
        try {
            // The call blocks while it binds to Play services. Any exception, not only a missing
            // service, is logged and returns null.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            LogUtil.error("getAdvertisingId: " + e);
            return null;
        }
    }
}
