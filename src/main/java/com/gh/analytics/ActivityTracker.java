/*
 * Turns activity resume and pause callbacks into page-life events. After init registers the
 * singleton with the Application, each resume or pause of an activity that does not implement
 * UntrackedActivity is serialised as PageLife JSON. That JSON is passed to StatService.sendEvent
 * under action_event_task_page_life, where PageLifeEventTask stores and uploads it. The other
 * lifecycle callbacks do nothing.
 */
package com.gh.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import mobi.anasutil.anay.lite.StatService;

/**
 * Activity 生命周期监听器，Activity 可以通过实现 {@link UntrackedActivity} 接口跳过此监听器。
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Created lazily by getInstance, without synchronisation.
     */
    private static ActivityTracker instance;
    private Gson gson = new Gson();
    /**
     * Holds the Application passed to init and stays null until init runs.
     */
    private static Context appContext;

    public static ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public void init(Application app) {
        appContext = app;
        // Registers the static instance field, not the receiver, so getInstance must have been
        // called before init.
        app.registerActivityLifecycleCallbacks(instance);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // 跳过带有 {@link UntrackedActivity} 接口的 Activity
        if (activity instanceof UntrackedActivity) {
            return;
        }

        try {
            PageLife pageLife = new PageLife();
            // The activity's local class name is the page name that PageLifeEventTask checks
            // against the ignored list and passes to updatePageLife.
            pageLife.setName(activity.getLocalClassName());
            pageLife.setResumeTime(System.currentTimeMillis());
            // State 0 marks a resume; onActivityPaused sends state 1 with a pause time instead of
            // a resume time.
            pageLife.setState(0);
            StatService.sendEvent(appContext, "action_event_task_page_life", gson.toJson(pageLife));
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("sendEvent exception");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // 跳过带有 {@link UntrackedActivity} 接口的 Activity
        if (activity instanceof UntrackedActivity) {
            return;
        }

        try {
            PageLife pageLife = new PageLife();
            pageLife.setName(activity.getLocalClassName());
            pageLife.setState(1);
            pageLife.setPauseTime(System.currentTimeMillis());
            // 更新数据
            StatService.sendEvent(appContext, "action_event_task_page_life", gson.toJson(pageLife));
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("sendEvent exception");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
