/*
 * Contract for receivers that collect RxJava Disposable handles through addSubscribe.
 */
package com.pelsavel.common;

import io.reactivex.disposables.Disposable;

public interface ISubscriptionLife {
    void addSubscribe(Disposable d);
}
