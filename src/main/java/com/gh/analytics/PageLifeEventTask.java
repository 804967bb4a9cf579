/*
 * Records when pages are resumed and paused. ActivityTracker sends PageLife JSON under
 * action_event_task_page_life, and onSaveEvent drops pages named in StatSettings.ignoredPages. It
 * inserts a row on resume (state 0) and updates by page name otherwise. performSync uploads stored
 * rows in pages of 50 to the server URL plus /ac/rt, and deletes each page after a successful
 * upload.
 */
package com.gh.analytics;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mobi.anasutil.anay.lite.StatService;

public class PageLifeEventTask extends SyncTask {

    private Gson gson = new Gson();

    public PageLifeEventTask(Context context, String id) {
        super(id);
        this.context = context;
    }

    /**
     * 保存page
     */
    private boolean savePageLife(String data, PageLife pageLife) {
        try {
            // 获取数据库操作类
            StatDatabase.Dao storage = StatDatabase.getDao(context);

            // State 0 creates a row with the resume time. Any other state is written through
            // updatePageLife as state 1 with the pause time, keyed by page name.
            if (pageLife.getState() == 0) {
                LogUtil.debug("saveEvent pageLife data:" + data);
                storage.insertPageLife(pageLife.getName(), pageLife.getState(), pageLife.getResumeTime());
            } else {
                storage.updatePageLife(pageLife.getName(), 1, pageLife.getPauseTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 同步page
     */
    private boolean syncPageTimes(String requestId) {
        try {
            // 获取数据库操作类
            StatDatabase.Dao storage = StatDatabase.getDao(context);
            int count = 0;
            do {
                PageLifeBatch batch = new PageLifeBatch();
                // queryPageLives fills rowIds with the ids of the returned rows, so only those
                // rows are deleted.
                ArrayList<Long> rowIds = new ArrayList<>();
                // 获取需要上传的page数据
                List<PageLife> batchData = storage.queryPageLives(50, rowIds);
                // 转换成上传格式数据
                batch.pages = new ArrayList<>();
                for (PageLife pageLife : batchData) {
                    batch.pages.add(pageLife);
                }

                if (batch == null || batch.pages == null) {
                    return true;
                }
                if (batch.pages.size() <= 0) {
                    return true;
                }

                String data = gson.toJson(batch);
                LogUtil.debug("syncEvent pageTime data:" + data);

                // Send
                if (upload(requestId, data.getBytes("utf-8"))) {
                    // 删除已经上传的page
                    storage.deletePageRows("page", rowIds);
                } else {
                    return false;
                }
                // Stops after 101 successful pages of 50 and calls scheduleRetry. An empty query
                // or a failed upload ends the loop earlier, without scheduling.
                count++;
            } while (count <= 100);

            scheduleRetry();
            LogUtil.debug("syncEvent event more than 100");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected String buildSyncUrl(String requestId) {
        String url = "";
        StatConfig config = ConfigManager.getInstance(context).getConfig();
        if (config != null) {
            url = config.getServerUrl() + "/ac/rt";
        } else {
            return null;
        }
        return url;
    }

    @Override
    public void performSync() {
        syncPageTimes("action_event_task_page_life");
    }

    @Override
    public void onSaveEvent(String requestId, String data) {
        if ("action_event_task_page_life".equals(requestId)) {
            if (data == null || data.length() <= 0) {
                return;
            }
            PageLife pageLife = gson.fromJson(data, PageLife.class);

            // A page is skipped when its name contains any ignored entry as a substring, so the
            // entry Splash skips both SplashActivity and ui.SplashActivity; getName() must be
            // non-null here.
            if (StatSettings.ignoredPages != null && StatSettings.ignoredPages.length > 0) {
                for (String page : StatSettings.ignoredPages) {
                    if (pageLife.getName().contains(page)) {
                        return;
                    }
                }
            }

            savePageLife(data, pageLife);
        }
    }

    public void scheduleRetry() {
        ServiceScheduler.schedule(context, StatService.class, taskId);
    }
}
