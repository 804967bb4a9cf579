/*
 * Uploads three one-off status reports, each guarded by a flag in the key-value store, so each is
 * retried on every sync until it succeeds once. performSync sends, in order, a new-user report
 * with the first install time, version code and a DeviceInfo snapshot to /nw/nn, a device info
 * report to /nw/nu, and the saved user properties to /nw/np, each after the configured server URL.
 * onSaveEvent merges incoming properties into the stored JSON and resets their flag so the merge
 * is sent again.
 */
package com.gh.analytics;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;

@LogTag(value = "StatusTask")
public class StatusEventTask extends SyncTask {

    private Gson gson = new Gson();

    public StatusEventTask(Context context, String id) {
        super(id);
        this.context = context;
    }

    /**
     * 同步新用户
     */
    private boolean syncNewUser(String requestId) {
        try {
            // 获取数据库操作类
            StatDatabase.Dao storage = StatDatabase.getDao(context);
            // The value 1 marks a completed upload; any other value, including a missing one,
            // causes another send.
            if ("1".equals(storage.getValue("db_status_new_user_key"))) {
                return true;
            }
            // 构建上传新用户数据
            Event event = new Event();
            // The event time is the first install time, not the current time.
            event.setTime(DeviceUtils.getFirstInstallTime(context));
            event.setVersionCode(DeviceUtils.getVersionCode(context));
            NewUserReport data = new NewUserReport();
            data.setDeviceInfo(DeviceInfoCollector.collect(context));
            ArrayList<Event> events = new ArrayList<>();
            events.add(event);
            data.setEvents(events);

            // Send
            String json = gson.toJson(data);
            LogUtil.debug("syncNewUser data:" + json);
            if (upload(requestId, json.getBytes("utf-8"))) {
                storage.putValue("db_status_new_user_key", "1");
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // A successful upload also returns false; performSync does not read these results.
        return false;
    }

    /**
     * 同步新info
     */
    private boolean syncNewInfo(String requestId) {
        try {
            // 获取数据库操作类
            StatDatabase.Dao storage = StatDatabase.getDao(context);
            if ("1".equals(storage.getValue("db_status_new_info_key"))) {
                return true;
            }
            // 构建上传新info数据
            DeviceInfo data = DeviceInfoCollector.collect(context);

            // Send
            String json = gson.toJson(data);
            LogUtil.debug("syncInfo data:" + json);
            if (upload(requestId, json.getBytes("utf-8"))) {
                storage.putValue("db_status_new_info_key", "1");
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * 保存properties
     */
    private boolean saveProperties(String data) {
        if (data == null || data.length() <= 0) {
            return false;
        }
        try {
            // 获取数据库操作类
            StatDatabase.Dao storage = StatDatabase.getDao(context);

            // 判断是否有重复数据
            String entireData = storage.getValue("db_status_new_properties_value");
            // A string identical to the stored one changes nothing, so the flag is not reset and
            // nothing is sent again.
            if (data.equals(entireData)) {
                return true;
            }

            UserProperties props = gson.fromJson(data, UserProperties.class);
            // On first use entireData is null and Gson returns null for it, so the incoming props
            // are stored as they are.
            UserProperties entireProps = gson.fromJson(entireData, UserProperties.class);
            if (props == null) {
                return false;
            }

            String jsonData;
            // 数据处理
            if (entireProps == null || entireProps.getValues() == null) {
                jsonData = gson.toJson(props);
            } else {
                // New values replace stored ones key by key, and keys missing from the new data
                // are kept. Example: stored {a:1,b:2} merged with {b:3,c:4} gives {a:1,b:3,c:4}.
                // remove(null) drops a null key if one is present.
                entireProps.getValues().putAll(props.getValues());
                entireProps.getValues().remove(null);
                jsonData = gson.toJson(entireProps);
            }

            if (jsonData != null) {
                LogUtil.debug("saveProperties data:" + jsonData);
                // 存储到 properties中
                storage.putValue("db_status_new_properties_value", jsonData);
                // Setting the flag to 0 makes syncProperties upload the merged JSON on its next
                // run; success sets it to 1 until the next change.
                storage.putValue("db_status_new_properties_key", "0");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 发送properties
     */
    private boolean syncProperties(String requestId) {
        try {
            // 获取数据库操作类
            StatDatabase.Dao storage = StatDatabase.getDao(context);
            if ("1".equals(storage.getValue("db_status_new_properties_key"))) {
                return true;
            }

            // A missing or empty stored value means there is nothing to send; it returns true
            // without touching the flag.
            String jsonData = storage.getValue("db_status_new_properties_value");
            if (jsonData != null) {
                if (jsonData.length() <= 0) {
                    return true;
                }
            } else {
                return true;
            }

            // Send
            LogUtil.debug("syncProperties data:" + jsonData);
            if (upload(requestId, jsonData.getBytes("utf-8"))) {
                storage.putValue("db_status_new_properties_key", "1");
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    @Override
    protected String buildSyncUrl(String requestId) {
        String url = "";

        // An unknown request id leaves the path empty, so the URL is just the server URL.
        if ("anay_status_task_new_user".equals(requestId)) {
            url = "/nw/nn";
        } else if ("anay_status_task_properties".equals(requestId)) {
            url = "/nw/np";
        } else if ("anay_status_task_new_info".equals(requestId)) {
            url = "/nw/nu";
        }

        StatConfig config = ConfigManager.getInstance(context).getConfig();
        if (config != null) {
            url = config.getServerUrl() + url;
        } else {
            return null;
        }
        return url;
    }

    @Override
    public void performSync() {
        LogUtil.debug("onSyncEvent");
        // The three uploads are independent; a failure in one does not stop the next.
        syncNewUser("anay_status_task_new_user");
        syncNewInfo("anay_status_task_new_info");
        syncProperties("anay_status_task_properties");
    }

    @Override
    public void onSaveEvent(String requestId, String data) {
        LogUtil.debug("onSaveEvent action:" + requestId + " data:" + data);
        if ("anay_status_task_properties".equals(requestId)) {
            saveProperties(data);
        }
    }
}
