/*
 * Builds the install report that InstallEventTask uploads: the JSON of a DeviceInfoCollector
 * snapshot, handed to the callback, or onError when it can't be built (no config yet).
 */
package com.gh.analytics;

import android.content.Context;

import com.google.gson.Gson;

public class InstallInfoLoader {

    public interface Callback {
        void onError();

        void onLoaded(String data);
    }

    public static void load(Context context, Callback callback) {
        String data;
        try {
            data = new Gson().toJson(DeviceInfoCollector.collect(context));
        } catch (Exception e) {
            LogUtil.error("load install info: " + e);
            callback.onError();
            return;
        }
        callback.onLoaded(data);
    }
}
