/*
 * Base Service that collects Rx subscriptions through addSubscribe and disposes all of them in
 * onDestroy, before the superclass teardown runs.
 */
package com.pelsavel.common;

import android.app.Service;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * 基础 Service, 销毁时取消所有订阅
 */

public abstract class VBaseService extends Service implements ISubscriptionLife {

    private final CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    public void addSubscribe(Disposable d) {
        subscriptions.add(d);
    }

    @Override
    public void onDestroy() {
        subscriptions.clear();
        super.onDestroy();
    }
}
