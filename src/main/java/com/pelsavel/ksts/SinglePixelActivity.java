/*
 * Shrinks its own window to a single pixel at the top-left corner of the screen. It then registers
 * itself with ScreenManager so that finishActivity can close it later.
 */
package com.pelsavel.ksts;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 息屏时显示的一个像素大小的透明 Activity, 由 ScreenManager 打开和关闭
 */
public class SinglePixelActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // With START|TOP gravity, the offsets x = 0 and y = 0 place the 1×1 window in the top-left
        // corner.
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
        ScreenManager.getInstance(this).setActivity(this);
    }
}
