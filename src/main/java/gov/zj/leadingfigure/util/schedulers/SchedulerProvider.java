/*
 * Scheduler provider that maps computation and io to RxJava's shared pools and ui to the Android
 * main thread.
 */
package gov.zj.leadingfigure.util.schedulers;

import android.support.annotation.NonNull;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 功能：网络在 io 线程，回调在主线程
 */
public class SchedulerProvider implements BaseSchedulerProvider {

    @NonNull
    @Override
    public Scheduler computation() {
        return Schedulers.computation();
    }

    @NonNull
    @Override
    public Scheduler io() {
        // RxJava's io pool grows as needed and suits blocking work such as network calls.
        return Schedulers.io();
    }

    @NonNull
    @Override
    public Scheduler ui() {
        return AndroidSchedulers.mainThread();
    }
}
