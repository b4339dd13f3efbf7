/*
 * Process-wide singleton that starts SinglePixelActivity from the application context and later
 * finishes it. SinglePixelActivity registers itself through setActivity when it is created.
 * finishActivity ends that instance if it is still reachable. finishActivity does nothing before
 * the first registration or after the activity has been collected.
 */
package com.pelsavel.ksts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * 息屏时打开一个像素的 Activity 保持进程前台, 亮屏时关闭它
 */
public class ScreenManager {

    private static ScreenManager sInstance;

    private Context mContext;

    private WeakReference<Activity> mActivityRef;

    private ScreenManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized ScreenManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ScreenManager(context);
        }
        return sInstance;
    }

    void setActivity(Activity activity) {
        // A weak reference lets the finished activity be garbage-collected even though this
        // singleton lives as long as the process.
        mActivityRef = new WeakReference<>(activity);
    }

    public void startActivity() {
        Intent intent = new Intent(mContext, SinglePixelActivity.class);
        // NEW_TASK is needed because the start comes from the application context rather than from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void finishActivity() {
        Activity activity = mActivityRef == null ? null : mActivityRef.get();
        if (activity != null) {
            activity.finish();
        }
    }
}
