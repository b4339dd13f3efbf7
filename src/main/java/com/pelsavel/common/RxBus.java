/*
 * A process-wide event bus built on a single PublishSubject. The subject is serialized, so events
 * posted from any thread reach subscribers one at a time. Subscribers filter events by class and
 * see only events posted after they subscribe.
 */
package com.pelsavel.common;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * 进程内的事件总线, 任何线程都可以发送
 */

public class RxBus {

    private static final RxBus BUS = new RxBus();

    private final Subject<Object> subject = PublishSubject.create().toSerialized();

    public static RxBus get() {
        return BUS;
    }

    public void post(Object event) {
        subject.onNext(event);
    }

    /**
     * 只接收指定类型的事件
     */
    public <T> Observable<T> toObservable(Class<T> type) {
        return subject.ofType(type);
    }
}
