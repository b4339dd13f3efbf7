/*
 * Fragment base for the app; its TAG is a fixed constant, so every subclass shares the same tag.
 */
package com.pelsavel.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 基础 Fragment 类对象
 */

public class BaseFragment extends Fragment {
    protected static final String TAG = "BaseFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
