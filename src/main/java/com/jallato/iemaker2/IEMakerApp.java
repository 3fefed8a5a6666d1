package com.jallato.iemaker2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.jallato.iemaker2.utils.AssetCopyHelper;
import com.jallato.iemaker2.utils.FastData;
import com.jallato.iemaker2.utils.Remember;
import com.jallato.iemaker2.webservice.WebServiceClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Application entry: sets up the preference store, hands the saved login token back to the web
 * client, copies the example handout on the first start and keeps the list of open activities so
 * that exit() can close them all.
 */
public class IEMakerApp extends Application {
    private static final String TAG = "IEMakerApp";

    private static IEMakerApp sApp;

    /** Activities created and not yet destroyed, oldest first. */
    private static final List<Activity> sActivities = new ArrayList<Activity>();

    public static IEMakerApp getApp() {
        return sApp;
    }

    /**
     * Finishes every open activity, newest first, which ends the app's UI.
     */
    public static void exit() {
        for (int i = sActivities.size() - 1; i >= 0; i--) {
            sActivities.get(i).finish();
        }
    }

    /**
     * Screen width in pixels.
     */
    public static int getWPixels() {
        return sApp.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Screen height in pixels.
     */
    public static int getHPixels() {
        return sApp.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
        sActivities.clear();
        registerActivityLifecycleCallbacks(new ActivityTracker());

        // FastData is read as soon as the first activity starts, so the store comes first.
        Remember.init(this, FastData.getDefaultSharedPreferencesName());
        // Login saves the token; give it back to the client so calls after a restart carry it.
        WebServiceClient.getSharedClient().setToken(FastData.getUserToken());

        copyExampleFile();
    }

    /**
     * Copies the example handout from assets into the material folder, once.
     */
    private void copyExampleFile() {
        if (FastData.isExampleFileCopied()) {
            return;
        }
        try {
            if (new AssetCopyHelper(this).copy()) {
                FastData.setExampleFileCopied(true);
            }
        } catch (IOException e) {
            Log.e(TAG, "copy example file failed", e);
        }
    }

    private static class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            sActivities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            sActivities.remove(activity);
        }
    }
}
