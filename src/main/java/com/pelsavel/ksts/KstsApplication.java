/*
 * Process start-up hook that initializes MMKV storage first and KstsMonitor second, once for each
 * process.
 */
package com.pelsavel.ksts;

import android.app.Application;

import com.tencent.mmkv.MMKV;

/**
 * 应用启动时初始化 MMKV 和 KstsMonitor
 */
public class KstsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MMKV.initialize(this);
        KstsMonitor.initMonitor(this);
    }
}
