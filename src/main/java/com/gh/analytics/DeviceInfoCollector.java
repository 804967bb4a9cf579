/*
 * Builds a new DeviceInfo snapshot on every call by querying DeviceUtils and ConfigManager in turn
 * and passing each result to a setter. It covers app, device, locale, screen, location, network
 * and configuration values. StatusEventTask serialises the result for upload.
 */
package com.gh.analytics;

import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.os.Build;

import java.util.Locale;

public class DeviceInfoCollector {
    public static DeviceInfo collect(Context context) {
        DeviceInfo info = new DeviceInfo();

        info.setPackageName(context.getPackageName());
        info.setVersionCode(Integer.toString(DeviceUtils.getVersionCode(context)));
        info.setVersionName(DeviceUtils.getVersionName(context));
        // The install time is divided by 1000 and stored as text, so 1500000000123 becomes
        // "1500000000"; setFirstInstallTime below gets the same source value undivided.
        info.setInstallTime(Long.toString(DeviceUtils.getFirstInstallTime(context) / 1000));
        info.setBrand(Build.BRAND);
        info.setModel(Build.MODEL);
        // The OS version is the word android followed by the SDK integer, so SDK 28 gives
        // android28.
        info.setOsVersion("android" + Build.VERSION.SDK_INT);
        // getConfig() is dereferenced without a null check here, so configuration must be loaded
        // before collect is called.
        info.setAppKey(ConfigManager.getInstance(context).getConfig().getAppKey());
        info.setLanguage(Locale.getDefault().getLanguage());
        info.setAndroidId(DeviceUtils.getAndroidId(context));

        // getScreenSize fills the passed Point in place; x becomes the width and y the height.
        Point outSize = new Point();
        DeviceUtils.getScreenSize(context, outSize);
        info.setScreenWidth(outSize.x);
        info.setScreenHeight(outSize.y);

        Address address = DeviceUtils.getAddress(context);
        // When no Address is returned, all six location fields are left unset.
        if (address != null) {
            info.setLatitude(address.getLatitude());
            info.setLongitude(address.getLongitude());
            info.setCountry(address.getCountryName());
            info.setRegion(address.getAdminArea());
            info.setCity(address.getLocality());
            info.setCountryCode(address.getCountryCode());
        }

        info.setNetworkType(DeviceUtils.getNetworkType(context));
        info.setCarrier(DeviceUtils.getCarrier(context));
        info.setTimeZone(DeviceUtils.getTimeZone(context));
        info.setSimCountry(DeviceUtils.getSimCountry(context));
        info.setNetworkCountry(DeviceUtils.getNetworkCountry(context));
        info.setStore("gp");
        // The two installed-package checks and the root check are stored as the strings 1 or 0,
        // not as booleans.
        info.setFacebookInstalled(DeviceUtils.isAppInstalled(context, "com.facebook.katana") ? "1" : "0");
        info.setPlayStoreInstalled(DeviceUtils.isAppInstalled(context, "com.android.vending") ? "1" : "0");
        info.setRooted(DeviceUtils.isRooted() ? "1" : "0");
        info.setChannel(ConfigManager.getInstance(context).getConfig().getChannel());
        info.setAppId(ConfigManager.getInstance(context).getConfig().getAppId());
        info.setAdvertisingId(DeviceUtils.getAdvertisingId(context));
        info.setInstaller(DeviceUtils.getInstallerPackageName(context));
        info.setFirstInstallTime(DeviceUtils.getFirstInstallTime(context));
        info.setLastUpdateTime(DeviceUtils.getLastUpdateTime(context));
        info.setTargetSdk(Integer.toString(DeviceUtils.getTargetSdkVersion(context)));
        return info;
    }
}
