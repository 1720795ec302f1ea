/*
 * Supplies the RxJava schedulers for computation, I/O and UI work. Each result is marked non-null.
 */
package gov.zj.leadingfigure.util.schedulers;

import android.support.annotation.NonNull;

import io.reactivex.Scheduler;

/**
 * 功能：线程切换的接口定义
 */
public interface BaseSchedulerProvider {
    @NonNull
    Scheduler computation();

    @NonNull
    Scheduler io();

    @NonNull
    Scheduler ui();
}
