/*
 * Base activity that gives subclasses toast helpers and an error display; the string and
 * resource-ID overloads all funnel into Toast.makeText, defaulting to the short duration.
 */
package com.pelsavel.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.pelsavel.ksts.R;

/**
 * 基础 Activity
 */

public class BaseActivity extends AppCompatActivity {

    /**
     * Taken from the runtime class, so each subclass gets its own simple name.
     */
    protected String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showToast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public void showToast(String msg, int duration) {
        Toast.makeText(this, msg, duration).show();
    }

    public void showToast(int resId) {
        showToast(resId, Toast.LENGTH_SHORT);
    }

    public void showToast(int resId, int duration) {
        Toast.makeText(this, resId, duration).show();
    }

    public void showError(Throwable e) {
        // Only VException messages reach the user as written; any other throwable shows the
        // generic system_error string.
        if (e instanceof VException) {
            showToast(e.getMessage());
        } else {
            showToast(R.string.system_error);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
