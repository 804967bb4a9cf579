/*
 * A snapshot of the app, device, locale, screen, location and network, filled by
 * DeviceInfoCollector and uploaded as JSON.
 */
package com.gh.analytics;

/**
 * Has setters only and no getters, so its values are read by reflection. Under Gson's default
 * naming each field name is its JSON key, so renaming a field changes what is uploaded. A field
 * never set stays null, or 0 for the numeric ones.
 */
public class DeviceInfo {
    private String packageName;
    /**
     * A String, while DeviceUtils.getVersionCode returns an int, so the number has to be turned
     * into text before it is set here.
     */
    private String versionCode;
    private String versionName;
    private String installTime;
    private String brand;
    private String model;
    private String osVersion;
    private String appKey;
    private String language;
    private String androidId;
    /**
     * DeviceUtils.getScreenSize gives these as a Point's x and y in pixels. When it finds no
     * window manager, a fresh Point keeps 0, 0.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Doubles start at 0.0, so an unset location reads as 0, 0, which is a real place on the map
     * and not an absent value.
     */
    private double latitude;
    private double longitude;
    /**
     * DeviceUtils.getAddress returns null without permission, without a geocoder or without a last
     * known location, so the four address fields may all stay null.
     */
    private String country;
    private String region;
    private String city;
    private String countryCode;
    /**
     * DeviceUtils.getNetworkType returns "none" both when there is no active network and when that
     * network is not yet connected.
     */
    private String networkType;
    private String carrier;
    private String timeZone;
    private String simCountry;
    private String networkCountry;
    private String store;
    /**
     * These three are Strings, while DeviceUtils.isAppInstalled and isRooted return booleans, so
     * each holds whatever text the caller sets.
     */
    private String facebookInstalled;
    private String playStoreInstalled;
    private String rooted;
    private String channel;
    private String appId;
    /**
     * May be null, because DeviceUtils.getAdvertisingId turns every failure into null.
     */
    private String advertisingId;
    private String installer;
    /**
     * Millisecond times from PackageInfo. The DeviceUtils getters return 0 for both when the
     * package info can't be read.
     */
    private long firstInstallTime;
    private long lastUpdateTime;
    /**
     * A String, while DeviceUtils.getTargetSdkVersion returns an int.
     */
    private String targetSdk;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setInstallTime(String installTime) {
        this.installTime = installTime;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setSimCountry(String simCountry) {
        this.simCountry = simCountry;
    }

    public void setNetworkCountry(String networkCountry) {
        this.networkCountry = networkCountry;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public void setFacebookInstalled(String facebookInstalled) {
        this.facebookInstalled = facebookInstalled;
    }

    public void setPlayStoreInstalled(String playStoreInstalled) {
        this.playStoreInstalled = playStoreInstalled;
    }

    public void setRooted(String rooted) {
        this.rooted = rooted;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setInstaller(String installer) {
        this.installer = installer;
    }

    public void setFirstInstallTime(long firstInstallTime) {
        this.firstInstallTime = firstInstallTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setTargetSdk(String targetSdk) {
        this.targetSdk = targetSdk;
    }
}
